/*
 * Runs one recurring card payment through the payment controller and animates its progress on
 * screen. onCreate checks the saved credentials, builds a monthly RegularPaymentContext from the
 * intent extras, registers the activity as the controller's listener, enables the controller and
 * starts the payment. From then on the controller's callbacks drive the screen, and they post
 * their view changes through runOnUiThread. A message view, a hint view, an image, a progress bar
 * and three button panels are swapped with fade and slide animations, and the panel buttons end
 * the screen with a result intent that hands back selected extras. The controller is disabled when
 * the payment finishes, when it fails and when the activity is destroyed.
 */
package info.ralteria.ibox_profsouz.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentException;
import ibox.pro.sdk.external.PaymentResultContext;
import ibox.pro.sdk.external.RegularPaymentContext;

import info.ralteria.ibox_profsouz.PasswordCipher;
import info.ralteria.ibox_profsouz.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class PayActivity extends AppCompatActivity implements PaymentControllerListener {
    /**
     * Keys for the extras this screen reads from its starting intent; the panel buttons copy some
     * of them back into the result intent under the same keys.
     */
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_END_DATE = "end_date";
    public static final String EXTRA_DAY = "day";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_DESCRIPTION = "description";

    /**
     * Set in preparePayment to true when no auto-config has been saved, and cleared once
     * auto-config succeeds; being static, it is shared by every instance, including the one that
     * recreate() builds on retry.
     */
    private static volatile boolean _isNeedAutoConfig = true;
    /**
     * Built from the intent extras in onCreate and set to null in onFinished, so any later
     * startPayment call, such as the delayed one after auto-config, does nothing once the payment
     * has completed.
     */
    private RegularPaymentContext _paymentContext;

    /**
     * Views looked up in onCreate. The three RelativeLayouts are the button panels, shown one at a
     * time by showErrorButtons, showSuccessButtons and showYesNoButtons, each of which hides the
     * others first through hideButtons.
     */
    private ImageView _imageView;
    private TextView _textMessageView;
    private TextView _textHintView;
    private ProgressBar _progressBar;
    private RelativeLayout _layErrorButtons;
    private Button _btnRetryPay;
    private Button _btnEditPay;
    private Button _btnNewPay;
    private RelativeLayout _laySuccessButtons;
    private Button _btnSuccessNew;
    private Button _btnSuccessAdded;
    private RelativeLayout _layYesNoButtons;
    private Button _btnYes;
    private Button _btnNo;

    /**
     * Whether a message or hint animation is running. showMessage and showHint set it before
     * starting one and clear it when the fade-in ends.
     */
    private volatile boolean _textAnimationInProgress = false;

    /**
     * Credentials are checked before any view is looked up; when they are missing,
     * checkAndPrepareCredentials has already called finish(), so the early return keeps the
     * controller from being enabled or started. The remaining steps depend on their order: the
     * views must exist before prepareButtons attaches listeners, the payment context must be built
     * before startPayment, which skips a null context, and preparePayment registers the listener
     * and enables the controller before the payment starts.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        checkAndPrepareCredentials();
        if (isFinishing()) {
            return;
        }

        _progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Indeterminate because no callback here reports progress as a fraction the bar could
        // show; auto-config percentages go into the hint text instead.
        _progressBar.setIndeterminate(true);
        _imageView = (ImageView) findViewById(R.id.img);
        _textMessageView = (TextView) findViewById(R.id.text_message);
        _textHintView = (TextView) findViewById(R.id.text_hint);
        _layErrorButtons = (RelativeLayout) findViewById(R.id.lay_error_buttons);
        _btnRetryPay = (Button) findViewById(R.id.btn_retry_pay);
        _btnNewPay = (Button) findViewById(R.id.btn_new_pay);
        _btnEditPay = (Button) findViewById(R.id.btn_edit_pay);
        _laySuccessButtons = (RelativeLayout) findViewById(R.id.lay_success_buttons);
        _btnSuccessNew = (Button) findViewById(R.id.btn_success_new);
        _btnSuccessAdded = (Button) findViewById(R.id.btn_success_added);
        _layYesNoButtons = (RelativeLayout) findViewById(R.id.lay_yes_no_buttons);
        _btnYes = (Button) findViewById(R.id.btn_yes);
        _btnNo = (Button) findViewById(R.id.btn_no);

        // Keeps the display on so the screen does not time out while the user waits on a reader
        // prompt such as the card request.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prepareButtons();
        preparePaymentContext(getIntent().getExtras());
        preparePayment();
        startPayment();
    }

    /**
     * onStart, onResume, onPause and onStop only call through to the base class; the controller
     * stays enabled across them and is turned off only in onDestroy, onFinished or onError.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs on every destroy, including the one recreate() triggers on retry, after which the new
     * instance enables the controller again in its onCreate; it may follow a disable already done
     * by onFinished or onError.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("IBOX", "disable");
        PaymentController.getInstance().disable();
    }

    /**
     * A login and a password that decrypts must both be non-empty in the default preferences.
     * Otherwise the screen finishes, the login screen opens, and the controller's credentials are
     * set to null. Retry calls this again before recreating, so changed credentials are picked up.
     */
    private void checkAndPrepareCredentials() {
        // The stored password value goes through PasswordCipher.decrypt, and the check below
        // treats a null or empty login or decrypted password as missing.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String login = defaultSharedPreferences.getString(LoginActivity.LOGIN_KEY, null);
        String password = PasswordCipher.decrypt(defaultSharedPreferences.getString(LoginActivity.PASSWORD_KEY, null));

        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            PaymentController.getInstance().setCredentials(login, password);
        } else {
            // Calling finish() here makes isFinishing() true, which onCreate checks so that it
            // stops setup before touching views or the controller.
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            PaymentController.getInstance().setCredentials(null, null);
        }
    }

    /**
     * Wires the panel buttons. Each one except Retry ends the screen with RESULT_OK and an intent
     * naming MainActivity that carries part of the starting extras: both "new" buttons return day
     * and amount, the "added" button returns phone number and end date, and the edit button
     * returns all four. Retry instead rebuilds this screen in place. Yes and No are not wired
     * here; onCancellationTimeout attaches their listeners each time it prompts.
     */
    private void prepareButtons() {
        _btnSuccessNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras are read again from the starting intent at click time; a recreated
                // activity keeps the same intent, so these match the values the payment was built
                // from.
                Bundle extras = getIntent().getExtras();
                int day = extras.getInt(EXTRA_DAY);
                double amount = extras.getDouble(EXTRA_AMOUNT);

                Intent intent = new Intent(PayActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_DAY, day);
                intent.putExtra(EXTRA_AMOUNT, amount);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        _btnSuccessAdded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = getIntent().getExtras();
                String phoneNumber = extras.getString(EXTRA_PHONE_NUMBER);
                Calendar endDate = (Calendar) extras.getSerializable(EXTRA_END_DATE);

                Intent intent = new Intent(PayActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
                intent.putExtra(EXTRA_END_DATE, endDate);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Retry re-reads credentials, fades out the error panel, then clears every view without
        // animation and recreates the activity after 500 ms. recreate() destroys this instance,
        // which disables the controller, and runs onCreate again with the same intent, so the
        // whole payment flow restarts from the credential check.
        _btnRetryPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndPrepareCredentials();
                hideButtons(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        hideAllImmediate();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recreate();
                            }
                        }, 500);

                        return null;
                    }
                });
            }
        });

        _btnEditPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = getIntent().getExtras();
                String phoneNumber = extras.getString(EXTRA_PHONE_NUMBER);
                Calendar endDate = (Calendar) extras.getSerializable(EXTRA_END_DATE);
                int day = extras.getInt(EXTRA_DAY);
                double amount = extras.getDouble(EXTRA_AMOUNT);

                Intent intent = new Intent(PayActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
                intent.putExtra(EXTRA_END_DATE, endDate);
                intent.putExtra(EXTRA_DAY, day);
                intent.putExtra(EXTRA_AMOUNT, amount);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        _btnNewPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = getIntent().getExtras();
                int day = extras.getInt(EXTRA_DAY);
                double amount = extras.getDouble(EXTRA_AMOUNT);

                Intent intent = new Intent(PayActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(EXTRA_DAY, day);
                intent.putExtra(EXTRA_AMOUNT, amount);

                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Builds a monthly card charge in rubles that starts now and ends at the instant held by
     * EXTRA_END_DATE, with amount, description, receipt phone and day copied from the extras. Both
     * the bundle and the end-date Calendar must be present, or the reads below fail with a
     * NullPointerException; a missing int or double extra reads as 0 and a missing string as null.
     */
    private void preparePaymentContext(Bundle extras) {
        Log.d("IBOX", "preparePaymentContext");
        String phoneNumber = extras.getString(EXTRA_PHONE_NUMBER);
        Calendar endDate = (Calendar) extras.getSerializable(EXTRA_END_DATE);
        int day = extras.getInt(EXTRA_DAY);
        double amount = extras.getDouble(EXTRA_AMOUNT);
        String description = extras.getString(EXTRA_DESCRIPTION);

        _paymentContext = new RegularPaymentContext();
        _paymentContext.setMethod(PaymentController.PaymentMethod.CARD);
        _paymentContext.setAmount(amount);
        _paymentContext.setCurrency(PaymentController.Currency.RUB);
        _paymentContext.setDescription(description);
        _paymentContext.setReceiptPhone(phoneNumber);
        _paymentContext.setRepeatType(PaymentController.RegularRepeatType.Monthly);
        // The schedule starts at the moment the context is built, so a retry through recreate()
        // builds a fresh context with a new start time.
        _paymentContext.setStartDate(new Date());
        _paymentContext.setEndType(PaymentController.RegularEndType.AT_DAY);
        _paymentContext.setEndDate(endDate.getTime());
        _paymentContext.setDay(day);
    }

    /**
     * Records whether an auto-config still has to be fetched, then registers this activity for
     * controller callbacks before enabling the controller, so the listener is in place before the
     * controller starts working.
     */
    private void preparePayment() {
        _isNeedAutoConfig = !hasAutoConfig();
        PaymentController.getInstance().setPaymentControllerListener(this);

        Log.d("IBOX", "enable");
        PaymentController.getInstance().enable();
    }

    /**
     * Called once from onCreate and again one second after a successful auto-config. A
     * PaymentException is routed through onError with a null error, so its message is shown
     * unmapped and the controller is disabled, just as for an error the controller reports itself.
     */
    private void startPayment() {
        if (_paymentContext != null) {
            try {
                Log.d("IBOX", "startPayment");
                PaymentController.getInstance().startPayment(this, _paymentContext);
            } catch (PaymentException e) {
                onError(null, e.getMessage());
            }
        }
    }

    /**
     * The visibility check makes repeated calls, such as one per auto-config progress update, do
     * nothing once the bar is shown. The bar becomes visible when the animation starts so the
     * fade-in is seen, and fill before and after keep the animation's start and end alpha applied
     * outside its running time.
     */
    private void showProgress() {
        if (_progressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // NOP
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NOP
            }
        });

        _progressBar.startAnimation(animation);
    }

    /**
     * Mirror of showProgress: it returns if the bar is already INVISIBLE, otherwise fades it out
     * and sets INVISIBLE only when the fade ends, so a second call during the fade still sees
     * VISIBLE and starts another fade-out.
     */
    private void hideProgress() {
        if (_progressBar.getVisibility() == View.INVISIBLE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                _progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NOP
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // NOP
            }
        });

        _progressBar.startAnimation(animation);
    }

    /**
     * Fades the hint out and marks it INVISIBLE when the fade ends; used when the reader reports
     * successful initialization. Unlike showHint and showMessage it does not touch
     * _textAnimationInProgress.
     */
    private void hideHint() {
        if (_textHintView.getVisibility() == View.INVISIBLE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                _textHintView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NOP
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // NOP
            }
        });

        _textHintView.startAnimation(animation);
    }

    /**
     * Shows text in the message view with one of three transitions, chosen by what is on screen.
     * If the hint is visible and hideHint is true, the hint slides out and the message fades in
     * afterwards; else if a message is already visible, it fades out and back in with the new
     * text; otherwise the message simply fades in. In every branch the text is set when the
     * fade-in starts, so it changes only once the old content is gone.
     */
    private void showMessage(final String text, final boolean hideHint) {
        // Asking for the text already on screen does nothing, so repeated identical events cause
        // no flicker.
        if (_textMessageView.getVisibility() == View.VISIBLE && _textMessageView.getText().toString().equals(text)) {
            return;
        }

        // While another text animation runs, a second attempt is posted one second later that
        // clears the flag and calls again; the current call still continues below, and the delayed
        // call returns at the check above if the same text is on screen by then.
        if (_textAnimationInProgress) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _textAnimationInProgress = false;
                    showMessage(text, hideHint);
                }
            }, 1000);
        }

        // The hint slide-out is chained to the message fade-in through the slide-out's end
        // callback, and the flag stays set from before the slide-out until the fade-in ends,
        // covering both steps.
        if (_textHintView.getVisibility() == View.VISIBLE && hideHint) {
            final Animation messageInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            messageInAnimation.setFillBefore(true);
            messageInAnimation.setFillAfter(true);
            messageInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _textMessageView.setText(text);
                    _textMessageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _textAnimationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            Animation hintOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            hintOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // NOP
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The hint is hidden before the message fades in, so the two are never shown
                    // together in this branch.
                    _textHintView.setVisibility(View.INVISIBLE);
                    _textMessageView.clearAnimation();
                    _textMessageView.startAnimation(messageInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            _textHintView.clearAnimation();
            _textMessageView.clearAnimation();
            _textAnimationInProgress = true;
            _textHintView.startAnimation(hintOutAnimation);

        } else if (_textMessageView.getVisibility() == View.VISIBLE) {
            final Animation messageInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            messageInAnimation.setFillBefore(true);
            messageInAnimation.setFillAfter(true);
            messageInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _textMessageView.setText(text);
                    _textMessageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _textAnimationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            Animation messageOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            messageOutAnimation.setFillBefore(true);
            messageOutAnimation.setFillAfter(true);
            messageOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // NOP
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _textMessageView.clearAnimation();
                    _textMessageView.startAnimation(messageInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            _textMessageView.clearAnimation();
            _textMessageView.startAnimation(messageOutAnimation);

        } else {
            // Reached when no message is visible, or when a hint is visible but hideHint is false;
            // the message fades in and any hint stays where it is.
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            animation.setFillBefore(true);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _textMessageView.setText(text);
                    _textMessageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _textAnimationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            _textMessageView.clearAnimation();
            _textAnimationInProgress = true;
            _textMessageView.startAnimation(animation);
        }
    }

    /**
     * Counterpart of showMessage for the hint view, using slide animations for the hint. If a
     * message is visible and hideMessage is true, the message fades out and is emptied before the
     * hint slides in; else if a hint is visible, it slides out, takes the new text and slides back
     * in; otherwise it slides in. Same-text calls return early, and a call made during another
     * text animation also posts a retry one second later.
     */
    private void showHint(final String text, final boolean hideMessage) {
        if (_textHintView.getVisibility() == View.VISIBLE && _textHintView.getText().toString().equals(text)) {
            return;
        }

        if (_textAnimationInProgress) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _textAnimationInProgress = false;
                    showHint(text, hideMessage);
                }
            }, 1000);
        }

        if (_textMessageView.getVisibility() == View.VISIBLE && hideMessage) {
            final Animation hintInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
            hintInAnimation.setFillBefore(true);
            hintInAnimation.setFillAfter(true);
            hintInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _textHintView.setText(text);
                    _textHintView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _textAnimationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            Animation messageOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            messageOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // NOP
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The message view is emptied as well as hidden, so it holds no earlier text
                    // while the hint takes its place.
                    _textMessageView.setVisibility(View.INVISIBLE);
                    _textMessageView.setText(null);
                    _textHintView.clearAnimation();
                    _textHintView.startAnimation(hintInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            _textHintView.clearAnimation();
            _textMessageView.clearAnimation();
            _textAnimationInProgress = true;
            _textMessageView.startAnimation(messageOutAnimation);

        } else if (_textHintView.getVisibility() == View.VISIBLE) {
            final Animation hintInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
            hintInAnimation.setFillBefore(true);
            hintInAnimation.setFillAfter(true);
            hintInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // NOP
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _textAnimationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            Animation hintOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            hintOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // NOP
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // In this branch the text changes while the hint is out of view, between the
                    // slide-out and the slide-in, whereas the other branches set it when the
                    // slide-in starts.
                    _textHintView.setText(text);
                    _textHintView.clearAnimation();
                    _textHintView.startAnimation(hintInAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            _textHintView.clearAnimation();
            _textAnimationInProgress = true;
            _textHintView.startAnimation(hintOutAnimation);

        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
            animation.setFillBefore(true);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _textHintView.setText(text);
                    _textHintView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _textAnimationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });

            _textHintView.clearAnimation();
            _textAnimationInProgress = true;
            _textHintView.startAnimation(animation);
        }
    }

    /**
     * Returns if the Yes/No panel is already up; otherwise any other visible panel fades out first
     * and this panel fades in from the hideButtons callback. The panel is made VISIBLE when its
     * fade-in starts, so it appears from transparent.
     */
    private void showYesNoButtons() {
        if (_layYesNoButtons.getVisibility() == View.VISIBLE) {
            return;
        }

        hideButtons(new Callable() {
            @Override
            public Object call() throws Exception {
                Animation animation = AnimationUtils.loadAnimation(PayActivity.this, android.R.anim.fade_in);
                animation.setFillBefore(true);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        _layYesNoButtons.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // NOP
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // NOP
                    }
                });
                _layYesNoButtons.clearAnimation();
                _layYesNoButtons.startAnimation(animation);

                return null;
            }
        });
    }

    /**
     * Same sequence for the error panel holding Retry, Edit and New; it is reached from onError,
     * onScheduleCreationFailed, a failed auto-config and the No answer to the cancellation prompt.
     */
    private void showErrorButtons() {
        if (_layErrorButtons.getVisibility() == View.VISIBLE) {
            return;
        }

        hideButtons(new Callable() {
            @Override
            public Object call() throws Exception {
                Animation animation = AnimationUtils.loadAnimation(PayActivity.this, android.R.anim.fade_in);
                animation.setFillBefore(true);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        _layErrorButtons.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // NOP
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // NOP
                    }
                });
                _layErrorButtons.clearAnimation();
                _layErrorButtons.startAnimation(animation);

                return null;
            }
        });
    }

    /**
     * Same sequence for the success panel; only onFinished shows it.
     */
    private void showSuccessButtons() {
        if (_laySuccessButtons.getVisibility() == View.VISIBLE) {
            return;
        }

        hideButtons(new Callable() {
            @Override
            public Object call() throws Exception {
                Animation animation = AnimationUtils.loadAnimation(PayActivity.this, android.R.anim.fade_in);
                animation.setFillBefore(true);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        _laySuccessButtons.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // NOP
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // NOP
                    }
                });
                _laySuccessButtons.clearAnimation();
                _laySuccessButtons.startAnimation(animation);

                return null;
            }
        });
    }

    /**
     * Fades out every visible panel with one shared animation, sets them GONE when it ends and
     * then runs callable, so a panel shown from the callable does not overlap the one being
     * removed. A null callable just hides, and exceptions thrown by the callable are swallowed.
     */
    private void hideButtons(final Callable callable) {
        // Clearing the Yes/No listeners at once means a click during the fade-out cannot answer a
        // pending cancellation prompt.
        _btnYes.setOnClickListener(null);
        _btnNo.setOnClickListener(null);

        boolean hasButtonHided = false;
        Animation animation = AnimationUtils.loadAnimation(PayActivity.this, android.R.anim.fade_out);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // NOP
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is rechecked inside the end callback, and panels are set GONE rather
                // than INVISIBLE so they stop taking layout space.
                if (_layYesNoButtons.getVisibility() == View.VISIBLE) {
                    _layYesNoButtons.setVisibility(View.GONE);
                }

                if (_layErrorButtons.getVisibility() == View.VISIBLE) {
                    _layErrorButtons.setVisibility(View.GONE);
                }

                if (_laySuccessButtons.getVisibility() == View.VISIBLE) {
                    _laySuccessButtons.setVisibility(View.GONE);
                }

                if (callable != null) {
                    try {
                        callable.call();
                    } catch (Exception ignored) {
                        // NOP
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NOP
            }
        });

        if (_layYesNoButtons.getVisibility() == View.VISIBLE) {
            _layYesNoButtons.clearAnimation();
            _layYesNoButtons.startAnimation(animation);
            hasButtonHided = true;
        }

        if (_layErrorButtons.getVisibility() == View.VISIBLE) {
            _layErrorButtons.clearAnimation();
            _layErrorButtons.startAnimation(animation);
            hasButtonHided = true;
        }

        if (_laySuccessButtons.getVisibility() == View.VISIBLE) {
            _laySuccessButtons.clearAnimation();
            _laySuccessButtons.startAnimation(animation);
            hasButtonHided = true;
        }

        // With nothing to fade out no end callback would fire, so the callable is run directly
        // here and the follow-up step is not lost.
        if (!hasButtonHided && callable != null) {
            try {
                callable.call();
            } catch (Exception ignored) {
                // NOP
            }
        }
    }

    /**
     * Unlike the thumbs-up and sad images there is no hideImage step or visibility check; each
     * call swaps in the card-inserting drawable and restarts the fade-in.
     */
    private void showCardInsertImage() {
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _imageView.setVisibility(View.VISIBLE);
                _imageView.setImageDrawable(ContextCompat.getDrawable(PayActivity.this, R.drawable.img_card_inserting));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // NOP
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NOP
            }
        });
        _imageView.clearAnimation();
        _imageView.startAnimation(animation);
    }

    /**
     * Fades the image out only when it is visible and marks it INVISIBLE when the fade ends;
     * called at the start of every reader event and before each result image.
     */
    private void hideImage() {
        if (_imageView.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            animation.setFillBefore(true);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // NOP
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _imageView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NOP
                }
            });
            _imageView.clearAnimation();
            _imageView.startAnimation(animation);
        }
    }

    /**
     * hideImage runs first, then the image's animation is cleared and a fade-in with the thumbs-up
     * drawable is started, which replaces the fade-out just begun.
     */
    private void showThumbsUpImage() {
        hideImage();
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _imageView.setVisibility(View.VISIBLE);
                _imageView.setImageDrawable(ContextCompat.getDrawable(PayActivity.this, R.drawable.img_thumbs_up));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // NOP
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NOP
            }
        });
        _imageView.clearAnimation();
        _imageView.startAnimation(animation);
    }

    /**
     * Same sequence as showThumbsUpImage with the sad drawable; used on payment errors and on a
     * failed auto-config.
     */
    private void showSadImage() {
        hideImage();
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _imageView.setVisibility(View.VISIBLE);
                _imageView.setImageDrawable(ContextCompat.getDrawable(PayActivity.this, R.drawable.img_sad));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // NOP
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // NOP
            }
        });
        _imageView.clearAnimation();
        _imageView.startAnimation(animation);
    }

    /**
     * Resets the screen without animation before recreate() on retry. Each view's animation is
     * cleared before its visibility changes, because fill-after would otherwise keep the last
     * frame of a finished animation applied; panels become GONE, the other views INVISIBLE, and
     * the Yes/No listeners are removed.
     */
    private void hideAllImmediate() {
        _btnYes.setOnClickListener(null);
        _btnNo.setOnClickListener(null);

        if (_layYesNoButtons.getVisibility() == View.VISIBLE) {
            _layYesNoButtons.clearAnimation();
            _layYesNoButtons.setVisibility(View.GONE);
        }

        if (_layErrorButtons.getVisibility() == View.VISIBLE) {
            _layErrorButtons.clearAnimation();
            _layErrorButtons.setVisibility(View.GONE);
        }

        if (_laySuccessButtons.getVisibility() == View.VISIBLE) {
            _laySuccessButtons.clearAnimation();
            _laySuccessButtons.setVisibility(View.GONE);
        }

        _imageView.clearAnimation();
        _imageView.setVisibility(View.INVISIBLE);

        _progressBar.clearAnimation();
        _progressBar.setVisibility(View.INVISIBLE);

        _textHintView.clearAnimation();
        _textHintView.setVisibility(View.INVISIBLE);

        _textMessageView.clearAnimation();
        _textMessageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the transaction ID in the hint, replacing any message, with the progress bar up and
     * any image and panel removed; payment_started is used as a format string with the ID as its
     * argument.
     */
    @Override
    public void onTransactionStarted(final String transactionID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideImage();
                showProgress();
                showHint(String.format(getString(R.string.payment_started), transactionID), true);
                hideButtons(null);
            }
        });
    }

    /**
     * The context is nulled and the controller disabled on the calling thread before any UI work,
     * so a pending delayed startPayment does nothing. The number shown comes from the result's
     * schedule item ID, for example an ID of 42 is formatted as the string "42" into
     * payment_number, and the hint call passes false so the success message stays on screen beside
     * it.
     */
    @Override
    public void onFinished(PaymentResultContext paymentResultContext) {
        _paymentContext = null;
        PaymentController.getInstance().disable();

        final int regularNumber = paymentResultContext.getScheduleItem().getID();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showThumbsUpImage();
                showMessage(getString(R.string.payment_finished), false);
                showHint(String.format(getString(R.string.payment_number), String.valueOf(regularNumber)), false);
                showSuccessButtons();
            }
        });
    }

    /**
     * Maps the controller's error to a text. A null error, which is how startPayment reports a
     * PaymentException, keeps the raw message, turned into the string "null" when the message
     * itself is null; SERVER_ERROR also keeps it; each other listed error uses its own string
     * resource and any unlisted one the generic EMV_ERROR text. The controller is then disabled
     * and the screen shows the failure prefix and the text on separate lines, the sad image and
     * the error panel.
     */
    @Override
    public void onError(PaymentController.PaymentError paymentError, String message) {
        Log.d("IBOX", "onError: " + paymentError + " " + message);
        if (paymentError == null)
            message = String.valueOf(message);
        else
            switch (paymentError) {
                case CONNECTION_ERROR:
                    message = getString(R.string.error_no_response);
                    break;
                case SERVER_ERROR:
                    // server message is shown as is
                    break;
                case EMV_NOT_ALLOWED:
                    message = getString(R.string.EMV_NOT_ALLOWED);
                    break;
                case EMV_CANCEL:
                    message = getString(R.string.EMV_TRANSACTION_CANCELED);
                    break;
                case EMV_DECLINED:
                    message = getString(R.string.EMV_TRANSACTION_DECLINED);
                    break;
                case EMV_TERMINATED:
                    message = getString(R.string.EMV_TRANSACTION_TERMINATED);
                    break;
                case EMV_CARD_ERROR:
                    message = getString(R.string.EMV_CARD_ERROR);
                    break;
                case EMV_DEVICE_ERROR:
                    message = getString(R.string.EMV_READER_ERROR);
                    break;
                case EMV_CARD_BLOCKED:
                    message = getString(R.string.EMV_CARD_BLOCKED);
                    break;
                case EMV_CARD_NOT_SUPPORTED:
                    message = getString(R.string.EMV_CARD_NOT_SUPPORTED);
                    break;
                case NO_SUCH_TRANSACTION:
                    message = getString(R.string.error_no_such_transaction);
                    break;
                default:
                    message = getString(R.string.EMV_ERROR);
                    break;
            }
        Log.d("IBOX", "disable");
        PaymentController.getInstance().disable();

        // A final copy is needed because message is reassigned above and the Runnable can capture
        // only effectively final locals.
        final String messageFinal = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                showHint(getString(R.string.payment_failed) + '\n' + messageFinal, false);
                showSadImage();
                showErrorButtons();
            }
        });
    }

    /**
     * Turns reader events into screen states, starting each by hiding the image. Connection and
     * initialization states show progress and a hint that replaces any message, card-reading
     * states keep progress up, WAITING_FOR_CARD removes any panel and then shows the card image
     * with a prompt, and bad swipes and low battery also raise a long toast. Events not listed
     * change nothing beyond hiding the image.
     */
    @Override
    public void onReaderEvent(final PaymentController.ReaderEvent readerEvent) {
        Log.d("IBOX", "onReaderEvent: " + readerEvent);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideImage();
                switch (readerEvent) {
                    case DISCONNECTED:
                        hideProgress();
                        showHint(getString(R.string.reader_state_disconnected), true);
                        break;
                    case CONNECTED:
                    case START_INIT:
                        showProgress();
                        showHint(getString(R.string.reader_state_init), true);
                        break;
                    case INIT_SUCCESSFULLY:
                        hideHint();
                        break;
                    case SWIPE_CARD:
                    case EMV_TRANSACTION_STARTED:
                    case NFC_TRANSACTION_STARTED:
                        showProgress();
                        showHint(getString(R.string.reader_state_inprogress), true);
                        break;
                    case WAITING_FOR_CARD:
                        // Progress, image and prompt are chained to the end of the panel fade-out
                        // so the prompt never appears beside a panel; with no panel up they run at
                        // once.
                        hideButtons(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                hideProgress();
                                showCardInsertImage();
                                showMessage(getString(R.string.reader_state_ready_swipeonly), false);

                                return null;
                            }
                        });
                        break;
                    case INIT_FAILED:
                        hideProgress();
                        showHint(getString(R.string.reader_state_init_error), true);
                        break;
                    case EJECT_CARD:
                        hideProgress();
                        showMessage(getString(R.string.reader_state_eject), true);
                        break;
                    case BAD_SWIPE:
                        // hideMessage is false, so the bad-swipe hint appears next to the current
                        // message, such as the card prompt, instead of replacing it.
                        showHint(getString(R.string.reader_bad_swipe), false);
                        Toast.makeText(PayActivity.this, R.string.reader_bad_swipe, Toast.LENGTH_LONG).show();
                        break;
                    case LOW_BATTERY:
                        Toast.makeText(PayActivity.this, R.string.reader_low_battery, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Accepts the proposed schedule of dates and amounts without showing it to the user.
     */
    @Override
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> list, double v) {
        return true;
    }

    @Override
    public boolean onScheduleCreationFailed(PaymentController.PaymentError paymentError, String message) {
        // Fills error_schedule_creation with the no-response text for CONNECTION_ERROR and with
        // the raw message otherwise, a null message becoming "null"; the text is then shown with
        // the error panel and false is returned to the controller.
        final String messageFinal = String.format(
                getString(R.string.error_schedule_creation),
                paymentError == PaymentController.PaymentError.CONNECTION_ERROR
                        ? getString(R.string.error_no_response)
                        : String.valueOf(message)
        );
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                showHint(messageFinal, false);
                showErrorButtons();
            }
        });
        return false;
    }

    /**
     * Blocks the calling thread until the user answers the prompt or 30 seconds pass, and returns
     * true only for Yes. The wait relies on this callback running off the UI thread, because the
     * button clicks that notify the lock are delivered on the UI thread. With no answer the result
     * is false; No also switches to the error panel, and an interrupt ends the wait early with the
     * current value.
     */
    @Override
    public boolean onCancellationTimeout() {
        // doReturn is written on the UI thread and read here after the wait; AtomicBoolean makes
        // that write visible across the two threads.
        final AtomicBoolean doReturn = new AtomicBoolean(false);
        final Object lock = new Object();

        final String message = getString(R.string.error_cancellation_timeout);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message, false);
                showYesNoButtons();

                _btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doReturn.set(true);
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });

                _btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showErrorButtons();
                        doReturn.set(false);
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });
            }
        });

        synchronized (lock) {
            try {
                // 30 * 1000 is 30,000 ms, the limit after which the prompt counts as unanswered
                // and false is returned.
                lock.wait(30 * 1000);
            } catch (InterruptedException ignored) {
                // NOP
            }
        }

        // Hides the prompt when the wait ended by Yes or timeout. No, like any panel shown meanwhile,
        // has already swapped it out and dropped its listeners.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_btnNo.hasOnClickListeners()) {
                    hideButtons(null);
                }
            }
        });

        return doReturn.get();
    }

    @Override
    public void onSwitchedToCNP() {
        // NOP
    }

    /**
     * Formats progress with no decimals and a percent sign, for example 42.6 becomes "43%", and
     * shows it as a hint that replaces any message; repeated identical percentages are absorbed by
     * showHint's same-text check.
     */
    @Override
    public void onAutoConfigUpdate(final double progress) {
        Log.d("IBOX", "onAutoConfigUpdate: " + progress);

        final String percentString = String.format("%.0f%%", progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
                showHint(percentString, true);
            }
        });
    }

    /**
     * On success the config is saved, the flag cleared and "100%" shown, and a long toast gives
     * the config string, or the auto_config_default text when isDefault is set or the string is
     * empty; startPayment then runs again one second later with the context built in onCreate. On
     * failure the screen shows the sad image, the failure hint and the error panel, and the
     * payment is not retried until Retry is pressed.
     */
    @Override
    public void onAutoConfigFinished(boolean success, final String config, final boolean isDefault) {
        Log.d("IBOX", "onAutoConfigFinished: " + success + " " + config + " " + isDefault);

        if (success) {
            saveAutoConfig(config);
            _isNeedAutoConfig = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHint("100%", true);
                }
            });

            Toast.makeText(
                    this,
                    isDefault || TextUtils.isEmpty(config) ? getString(R.string.auto_config_default) : config,
                    Toast.LENGTH_LONG
            ).show();
            // The one-second delay leaves the "100%" hint and the toast on screen before the
            // payment flow replaces them.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPayment();
                }
            }, 1000);

        } else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showSadImage();
                    showHint(getString(R.string.auto_config_failed), false);
                    showErrorButtons();
                }
            });
    }

    /**
     * Stores the config under the key "config" in a private preferences file also named "config";
     * apply() writes to disk asynchronously but updates the in-memory copy at once, so the next
     * hasAutoConfig call already sees it.
     */
    private void saveAutoConfig(String config) {
        getSharedPreferences("config", MODE_PRIVATE)
                .edit()
                .putString("config", config)
                .apply();
    }

    /**
     * Only the presence of the key matters, so any saved string, an empty one included, means no
     * auto-config is needed.
     */
    private boolean hasAutoConfig() {
        SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);

        return prefs.contains("config");
    }

    /**
     * Answers null, choosing none of the offered input types.
     */
    @Override
    public PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> list) {
        return null;
    }

    @Override
    public void onPinRequest() {
        // NOP
    }

    @Override
    public void onPinEntered() {
        // NOP
    }

    /**
     * Answers 0 without presenting the list to the user.
     */
    @Override
    public int onSelectApplication(List<String> list) {
        return 0;
    }

    /**
     * percent is passed to payment_toast_battery_format as a double, so that format string needs a
     * floating-point conversion or String.format throws; the toast is made on the calling thread.
     */
    @Override
    public void onBatteryState(double percent) {
        Toast.makeText(this, String.format(getString(R.string.payment_toast_battery_format), percent), Toast.LENGTH_SHORT).show();
    }

    /**
     * Back leaves without setting a result, so the caller receives the default canceled result;
     * the controller is disabled afterwards in onDestroy.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}

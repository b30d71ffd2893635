/*
 * Sign-in screen that skips straight to the main screen when a login and password are already
 * saved, and otherwise collects and checks both fields. Pressing the button runs a LoginTask with
 * the typed values. On success, the login and the encrypted password are stored in the default
 * shared preferences and the main screen opens. On failure, the password is cleared, a toast
 * explains why, and the button returns. showProgressBar and hideProgressBar swap the button and
 * the progress bar with fades, and they share a flag so a late fade-out cannot hide a button that
 * has already been restored.
 */
package info.ralteria.ibox_profsouz.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import ibox.pro.sdk.external.entities.APIAuthResult;

import info.ralteria.ibox_profsouz.PasswordCipher;
import info.ralteria.ibox_profsouz.R;
import info.ralteria.ibox_profsouz.task.LoginTask;

public class LoginActivity extends AppCompatActivity {

    /**
     * Keys under which the login and the encrypted password are kept in the default shared
     * preferences; they are written after a valid sign-in and read by isLogged.
     */
    public static final String
        LOGIN_KEY = "login",
        PASSWORD_KEY = "password";

    private TextInputLayout _layLogin, _layPassword;
    private EditText _inpLogin, _inpPassw;
    private Button _btnLogin;
    private ProgressBar _progressBar;
    /**
     * True from the start of showProgressBar until hideProgressBar runs; the button's fade-out
     * listener reads it to decide whether to swap in the progress bar.
     */
    private volatile boolean _progressBarAnimationInProgress = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // finish() only schedules closing, so the view lookups and listener setup below still run
        // in this case.
        if(isLogged()){
            startMainActivity();
        }

        _layLogin = (TextInputLayout) findViewById(R.id.lay_login);
        _inpLogin = (EditText) findViewById(R.id.inp_login);
        _layPassword = (TextInputLayout) findViewById(R.id.lay_password);
        _inpPassw = (EditText) findViewById(R.id.inp_password);
        _btnLogin = (Button) findViewById(R.id.btn_login);
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        prepareControls();
    }

    private void prepareControls() {
        prepareLoginInput();
        preparePasswordInput();
        prepareLoginButton();
    }

    private void prepareLoginInput() {
        _inpLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current text rather than s; the error appears as soon as the
                // last character is deleted. An untouched empty field shows no error until
                // validate runs.
                if(TextUtils.isEmpty(_inpLogin.getText())){
                    _layLogin.setErrorEnabled(true);
                    _layLogin.setError(getString(R.string.login_error));
                }else{
                    _layLogin.setErrorEnabled(false);
                    _layLogin.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void preparePasswordInput() {
        _inpPassw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(_inpPassw.getText())){
                    _layPassword.setErrorEnabled(true);
                    _layPassword.setError(getString(R.string.password_error));
                }else{
                    _layPassword.setErrorEnabled(false);
                    _layPassword.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void prepareLoginButton() {
        _btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!validate()){
                    return;
                }

                // Captured as finals so the task callback saves exactly the values that were sent.
                final String login = _inpLogin.getText().toString(),
                    password = _inpPassw.getText().toString();

                showProgressBar();

                LoginTask task = new LoginTask(){
                    @Override
                    protected void onPostExecute(APIAuthResult authResult) {
                        // A null result counts as a failed sign-in. The server's message is
                        // appended on its own line only when it is non-empty, e.g. the
                        // login_invalid text, then a newline, then the message.
                        if(authResult == null || !authResult.isValid()) {
                            // Clearing the password fires the password watcher, which then shows
                            // the empty-password error under the field.
                            _inpPassw.setText(null);
                            String errorText =  getString(R.string.login_invalid) +
                                (authResult != null && !TextUtils.isEmpty(authResult.getErrorMessage()) ?
                                    ("\n" + authResult.getErrorMessage())
                                    : ""
                                );
                            Toast.makeText(LoginActivity.this, errorText, Toast.LENGTH_LONG).show();

                            hideProgressBar();
                        }else{ // valid authResult
                            // commit() writes synchronously, so the credentials are stored before
                            // the main screen starts and before isLogged can read them.
                            PreferenceManager
                                .getDefaultSharedPreferences(LoginActivity.this)
                                        .edit()
                                 .putString(LOGIN_KEY, login)
                                 .putString(PASSWORD_KEY, PasswordCipher.encrypt(password))
                                .commit();
                            startMainActivity();
                        }
                    }
                };
                task.execute(new LoginTask.Parameters(login, password, LoginActivity.this));
            }
        });
    }

    /**
     * Both checks always run, with no early return, so an empty login and an empty password are
     * flagged together; the result is false if either field is empty.
     */
    private boolean validate(){
        boolean result = true;

        if(TextUtils.isEmpty(_inpPassw.getText())){
            _layPassword.setErrorEnabled(true);
            _layPassword.setError(getString(R.string.password_error));
            result = false;
        }
        if(TextUtils.isEmpty(_inpLogin.getText())){
            _layLogin.setErrorEnabled(true);
            _layLogin.setError(getString(R.string.login_error));
            result = false;
        }

        return result;
    }

    /**
     * Fades the button out, then hides it and fades the progress bar in; both inputs are disabled
     * so the values cannot change while the request is pending.
     */
    private void showProgressBar(){
        final Animation
            fadeOutAnimation = AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_out),
            fadeInAnimation;



        // Fill before and after keep each animation's first and last frame applied, so the button
        // stays invisible after fading out and the progress bar starts fully transparent.
        fadeOutAnimation.setFillBefore(true);
        fadeOutAnimation.setFillAfter(true);
        fadeInAnimation = AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_in);
        fadeInAnimation.setFillBefore(true);
        fadeInAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A sign-in that failed before the fade-out ended has already kept the button.
                if (!_progressBarAnimationInProgress) {
                    return;
                }
                _btnLogin.setVisibility(View.GONE);
                _progressBar.setVisibility(View.VISIBLE);
                _progressBar.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _inpLogin.setEnabled(false);
        _inpPassw.setEnabled(false);
        // Set before the fade starts so onAnimationEnd sees true unless hideProgressBar has run in
        // between.
        _progressBarAnimationInProgress = true;

        _btnLogin.startAnimation(fadeOutAnimation);
    }


    /**
     * Mirrors showProgressBar: fades the progress bar out, then shows the button and fades it in,
     * and re-enables both inputs.
     */
    private void hideProgressBar(){
        // Cleared first so any fade-out from showProgressBar that still ends returns without
        // hiding the button.
        _progressBarAnimationInProgress = false;
        // Drops the button's fade-out if it has not ended, so the button stays as it is.
        _btnLogin.clearAnimation();
        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_out);

        fadeOutAnimation.setFillBefore(true);
        fadeOutAnimation.setFillAfter(true);
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_in);
        fadeInAnimation.setFillBefore(true);
        fadeInAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _progressBar.setVisibility(View.GONE);
                _btnLogin.setVisibility(View.VISIBLE);
                _btnLogin.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _inpLogin.setEnabled(true);
        _inpPassw.setEnabled(true);


        _progressBar.startAnimation(fadeOutAnimation);
    }

    /**
     * True only when the stored login and the decrypted stored password are both non-empty. A
     * missing login read as null fails the check.
     */
    public boolean isLogged() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String
            login = prefs.getString(LoginActivity.LOGIN_KEY, null),
            password = PasswordCipher.decrypt(prefs.getString(LoginActivity.PASSWORD_KEY, null));
        return !(TextUtils.isEmpty(login) || TextUtils.isEmpty(password));
    }

    private void startMainActivity() {
        // Finishing this activity before starting MainActivity removes the sign-in screen from the
        // back stack, so going back from the main screen does not return here.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }
}

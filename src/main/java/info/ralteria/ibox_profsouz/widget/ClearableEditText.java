/*
 * An edit text that shows a clear icon at its right edge while it has focus and non-empty text,
 * and empties itself when that icon is tapped. The view registers itself as its own touch, focus
 * and text listener. The public listener setters are redirected to fields, and its own handlers
 * forward each event to those listeners afterwards.
 */
package info.ralteria.ibox_profsouz.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import info.ralteria.ibox_profsouz.R;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

	private Drawable _clearTextIcon;
	private View.OnTouchListener _onTouchListener;
	private View.OnFocusChangeListener _onFocusChangeListener;

	public ClearableEditText(Context context) {
		super(context);
		init(context);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		Drawable d = ContextCompat.getDrawable(context, R.drawable.abc_ic_clear_mtrl_alpha);
		_clearTextIcon = DrawableCompat.wrap(d);
		DrawableCompat.setTint(_clearTextIcon, getCurrentHintTextColor());

		// Bounds must be set here because setCompoundDrawables, unlike the intrinsic-bounds
		// variant, draws with whatever bounds the drawable already has.
		_clearTextIcon.setBounds(0, 0, _clearTextIcon.getIntrinsicWidth(), _clearTextIcon.getIntrinsicHeight());

		setClearIconVisible(false);
		// Registering through super bypasses the overrides below, which would otherwise only store
		// this view as the outside listener.
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	private void setClearIconVisible(boolean visible) {
		// The drawable's visible flag is the state onTouch tests, so it must match whether the
		// icon is attached.
		_clearTextIcon.setVisible(visible, false);
		Drawable[] current = getCompoundDrawables();
		setCompoundDrawables(current[0], current[1], visible ? _clearTextIcon : null, current[3]);
	}

	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
		_onFocusChangeListener = l;
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		_onTouchListener = l;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
		if (_onFocusChangeListener != null) {
			_onFocusChangeListener.onFocusChange(v, hasFocus);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int x = (int) event.getX();
		// A touch counts as on the icon when it falls in the icon-wide strip inside the right
		// padding: width 600, padding 20 and icon 48 give x above 532. Every event in that strip
		// is consumed. Only the release clears the text, and while the view is focused
		// onTextChanged then hides the icon.
		if (_clearTextIcon.isVisible() && x > getWidth() - getPaddingRight() - _clearTextIcon.getIntrinsicWidth()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setText("");
			}
			return true;
		} else {
			return _onTouchListener != null && _onTouchListener.onTouch(v, event);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (isFocused()) {
			setClearIconVisible(s.length() > 0);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}

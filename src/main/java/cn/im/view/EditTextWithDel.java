/*
 * EditText that puts a clear icon in its right compound-drawable slot. init sizes the system clear
 * icon to one line of text and updates its visibility after every text change. onFocusChanged does
 * the same when focus moves, and onTouchEvent empties the field when a touch ends over the icon.
 * All three constructors call init, so views inflated from XML behave the same way.
 */
package cn.im.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear control: the right compound drawable shows while the field has text and
 * focus, and touching it empties the field.
 */
public class EditTextWithDel extends EditText {

	private Drawable m_imageDel;

	public EditTextWithDel(Context context) {
		super(context);
		init();
	}

	public EditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		m_imageDel = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// 删除图标与一行文字同高
		int nSize = getLineHeight();
		// setCompoundDrawables draws with the bounds already set, so they must be set here before
		// the icon is first shown.
		m_imageDel.setBounds(0, 0, nSize, nSize);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDrawable();
			}
		});
		// Sets the starting state, so pre-filled text without focus shows no icon.
		setDrawable();
	}

	/**
	 * Shows the clear control only while there is text and the field has focus. The left, top and
	 * bottom drawables set in the layout are kept.
	 */
	private void setDrawable() {
		// The order is left, top, right, bottom, so index 2 is the slot this view uses.
		Drawable[] drawables = getCompoundDrawables();
		if (length() > 0 && hasFocus()) {
			setCompoundDrawables(drawables[0], drawables[1], m_imageDel, drawables[3]);
		} else {
			setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setDrawable();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 抬起的位置落在删除图标上时清空内容
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == m_imageDel) {
			// The hit zone runs from the icon's left edge to the view's edge, padding included:
			// width 600, right padding 20 and icon 40 give x from 540 to 600.
			int nLeft = getWidth() - getPaddingRight() - m_imageDel.getBounds().width();
			if (event.getX() >= nLeft && event.getX() <= getWidth()) {
				setText("");
			}
		}
		// The event still reaches EditText, so focus and cursor placement work as usual.
		return super.onTouchEvent(event);
	}
}

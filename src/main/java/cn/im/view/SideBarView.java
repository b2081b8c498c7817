/*
 * Vertical letter index. onDraw splits the height into 27 equal cells, draws one letter per cell
 * and highlights m_nChoose. dispatchTouchEvent maps the touch's y to a cell, reports a newly
 * entered letter to the listener and the popup TextView, and on release clears the choice through
 * HideTextView. Touches are handled in dispatchTouchEvent itself, which always returns true, so
 * the view takes the whole gesture.
 */
package cn.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A-Z and "#" index drawn top to bottom. Touching or sliding over a letter reports it to the
 * listener and shows it in the TextView given by setTextView.
 */
public class SideBarView extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener m_listener;
	/** 当前按下的字母, -1 表示没有 */
	private int m_nChoose = -1;
	private Paint m_paint = new Paint();
	/** 显示当前字母的浮窗 */
	private TextView m_textDialog;

	public SideBarView(Context context) {
		super(context);
	}

	public SideBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textDialog) {
		m_textDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		m_listener = listener;
	}

	/**
	 * Hides the letter shown in the dialog TextView and clears the pressed state.
	 */
	public void HideTextView() {
		m_nChoose = -1;
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (m_textDialog != null) {
			m_textDialog.setVisibility(View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int nHeight = getHeight();
		int nWidth = getWidth();
		// 每个字母占的高度
		int nSingleHeight = nHeight / LETTERS.length;
		float fDensity = getResources().getDisplayMetrics().density;
		for (int i = 0; i < LETTERS.length; i++) {
			m_paint.setColor(Color.parseColor("#666666"));
			m_paint.setTypeface(Typeface.DEFAULT_BOLD);
			m_paint.setAntiAlias(true);
			// Capped at the cell height, so letters do not overlap on a short bar.
			m_paint.setTextSize(Math.min(12 * fDensity, nSingleHeight));
			if (i == m_nChoose) {
				m_paint.setColor(Color.parseColor("#3399FF"));
				m_paint.setFakeBoldText(true);
			}
			// 字母水平居中
			float fX = nWidth / 2 - m_paint.measureText(LETTERS[i]) / 2;
			// Each letter's baseline sits at the bottom of its cell: letter 0 at nSingleHeight,
			// letter 1 at twice that.
			float fY = nSingleHeight * i + nSingleHeight;
			canvas.drawText(LETTERS[i], fX, fY, m_paint);
			// Resetting drops the highlight colour and fake bold, so the next letter starts from
			// defaults.
			m_paint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int nAction = event.getAction();
		final float fY = event.getY();
		final int nOldChoose = m_nChoose;
		// 按点击位置占总高度的比例算出字母
		final int nIndex = (int) (fY / getHeight() * LETTERS.length);

		switch (nAction) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			HideTextView();
			break;

		default:
			setBackgroundDrawable(new ColorDrawable(0x22000000));
			// Only a change of cell fires the listener, so sliding within one letter does not
			// repeat the callback.
			if (nOldChoose != nIndex && nIndex >= 0 && nIndex < LETTERS.length) {
				if (m_listener != null) {
					m_listener.onTouchingLetterChanged(LETTERS[nIndex]);
				}
				if (m_textDialog != null) {
					m_textDialog.setText(LETTERS[nIndex]);
					m_textDialog.setVisibility(View.VISIBLE);
				}
				m_nChoose = nIndex;
				invalidate();
			}
			break;
		}
		// Returning true keeps the following move and up events coming to this view.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}

/*
 * Bottom-anchored action sheet built entirely in code. builder creates the Dialog, a scrollable
 * column for the items and a separate cancel row. addSheetItem only records a name, colour and
 * listener, and show turns the recorded items into rows and displays the dialog. builder must be
 * called before setCancelable, setCanceledOnTouchOutside or show, because all of them use m_dialog
 * and the layouts builder creates.
 */
package cn.im.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet: one row per added item and a "取消" row under them. Used builder style:
 * new ActionSheetDialog(ctx).builder().setCancelable(..).addSheetItem(..).show().
 */
public class ActionSheetDialog {

	/** 超过这么多项时列表限高并可滚动 */
	private static final int MAX_ITEMS_SHOWN = 7;

	private Context m_context;
	private Dialog m_dialog;
	/**
	 * Wraps m_layoutContent; its height is capped only when there are more than MAX_ITEMS_SHOWN
	 * items.
	 */
	private ScrollView m_scrollContent;
	private LinearLayout m_layoutContent;
	/**
	 * Created by the first addSheetItem, so it stays null on a sheet with no items.
	 */
	private List<SheetItem> m_listSheetItem;

	public ActionSheetDialog(Context context) {
		m_context = context;
	}

	/**
	 * Builds the dialog and its views in code; items are added to it later by addSheetItem.
	 */
	public ActionSheetDialog builder() {
		LinearLayout layoutRoot = new LinearLayout(m_context);
		layoutRoot.setOrientation(LinearLayout.VERTICAL);
		layoutRoot.setBackgroundColor(Color.parseColor("#EEEEEE"));

		m_scrollContent = new ScrollView(m_context);
		m_layoutContent = new LinearLayout(m_context);
		m_layoutContent.setOrientation(LinearLayout.VERTICAL);
		m_scrollContent.addView(m_layoutContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// LinearLayout.LayoutParams are used here because SetSheetItems later casts the scroll
		// view's params to that type.
		layoutRoot.addView(m_scrollContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 取消按钮与上面的选项隔开一段
		TextView textCancel = CreateItemView("取消", Color.BLACK);
		// dip2px keeps the row 48 dp high at any screen density.
		LinearLayout.LayoutParams paramsCancel = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(48));
		paramsCancel.topMargin = dip2px(8);
		layoutRoot.addView(textCancel, paramsCancel);
		textCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_dialog.dismiss();
			}
		});

		m_dialog = new Dialog(m_context);
		// The title has to be removed before setContentView, or Android throws.
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialog.setContentView(layoutRoot);
		Window window = m_dialog.getWindow();
		// The transparent window background and the match_parent width let the grey root fill the
		// screen width at the bottom with no dialog frame around it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean bCancel) {
		m_dialog.setCancelable(bCancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean bCancel) {
		m_dialog.setCanceledOnTouchOutside(bCancel);
		return this;
	}

	/**
	 * Adds one row; touching it closes the sheet and calls listener.onClick with the row's index
	 * (0 for the first row added).
	 */
	public ActionSheetDialog addSheetItem(String strItemName, SheetItemColor color, OnSheetItemClickListener listener) {
		if (m_listSheetItem == null) {
			m_listSheetItem = new ArrayList<SheetItem>();
		}
		m_listSheetItem.add(new SheetItem(strItemName, color, listener));
		return this;
	}

	public void show() {
		// Rows are rebuilt on each show, so items added after an earlier show appear and none are
		// repeated.
		SetSheetItems();
		m_dialog.show();
	}

	private void SetSheetItems() {
		m_layoutContent.removeAllViews();
		if (m_listSheetItem == null || m_listSheetItem.size() == 0) {
			return;
		}
		int nSize = m_listSheetItem.size();
		// 选项太多时列表只占半屏
		if (nSize > MAX_ITEMS_SHOWN) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_scrollContent.getLayoutParams();
			// On a screen 1920 pixels high, 8 items get a 960 px list that scrolls. The cap is
			// never reset, even if items are removed.
			params.height = m_context.getResources().getDisplayMetrics().heightPixels / 2;
			m_scrollContent.setLayoutParams(params);
		}
		for (int i = 0; i < nSize; i++) {
			// Copied to final locals so each click listener captures its own row's index and item.
			final int nIndex = i;
			final SheetItem sheetItem = m_listSheetItem.get(i);
			// A 1-pixel divider goes before every row except the first, so n rows get n-1
			// dividers.
			if (i > 0) {
				View viewLine = new View(m_context);
				viewLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
				m_layoutContent.addView(viewLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			}
			// The colour string of the enum constant is parsed for each row.
			TextView textItem = CreateItemView(sheetItem.m_strName, Color.parseColor(sheetItem.m_color.getName()));
			textItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet closes before the listener runs; a null listener just closes it.
					m_dialog.dismiss();
					if (sheetItem.m_itemClickListener != null) {
						sheetItem.m_itemClickListener.onClick(nIndex);
					}
				}
			});
			m_layoutContent.addView(textItem, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(48)));
		}
	}

	private TextView CreateItemView(String strText, int nColor) {
		TextView textView = new TextView(m_context);
		textView.setText(strText);
		textView.setTextColor(nColor);
		textView.setTextSize(18);
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundColor(Color.WHITE);
		return textView;
	}

	private int dip2px(float fDip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 8 dp at density 1.33 is 10.64,
		// plus 0.5 gives 11.14, which becomes 11 rather than 10.
		return (int) (fDip * m_context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	/**
	 * Holds one added row until show builds its view.
	 */
	private class SheetItem {
		String m_strName;
		OnSheetItemClickListener m_itemClickListener;
		SheetItemColor m_color;

		SheetItem(String strName, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			m_strName = strName;
			m_color = color;
			m_itemClickListener = itemClickListener;
		}
	}

	/**
	 * Each constant carries a colour string that SetSheetItems parses.
	 */
	public enum SheetItemColor {
		Blue("#037BFF");

		private String m_strName;

		private SheetItemColor(String strName) {
			m_strName = strName;
		}

		public String getName() {
			return m_strName;
		}
	}
}

/*
 * Fixes a ListView's height to the sum of every adapter row's measured height plus the dividers,
 * so the list needs no scrolling of its own. Call it after the adapter is set and again when the
 * data changes, because the height is worked out only when called.
 */
package cn.im.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * For lists placed inside a ScrollView: gives the list the full height of all its rows, so it
 * shows every row and the outer view does the scrolling.
 */
public class ListViewUtil {

	/**
	 * Measures each row the adapter makes and sets the list's height to their sum plus the
	 * dividers between them. A list without adapter is left as it is.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		// 已布局时按列表宽度测量, 让换行的文字算上实际的行数
		int nWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		if (listView.getWidth() > 0) {
			nWidthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		}
		int nHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		int nTotalHeight = 0;
		int nCount = listAdapter.getCount();
		for (int i = 0; i < nCount; i++) {
			// Each row is made anew with no convertView, so the cost grows with the number of
			// rows.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(nWidthSpec, nHeightSpec);
			nTotalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n 行之间有 n-1 条分割线
		params.height = nTotalHeight + listView.getDividerHeight() * Math.max(nCount - 1, 0);
		listView.setLayoutParams(params);
	}
}

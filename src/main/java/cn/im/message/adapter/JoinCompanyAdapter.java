/*
 * Fills the company search results: each row shows the company's m_strDepartmentName and its
 * creation time. Rows are reused through a ViewHold kept as the view's tag.
 */
package cn.im.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.im.R;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.util.CMTool;

import java.util.List;

/**
 * Companies found by JoinCompanyActivity's search: name and creation time of each.
 */
public class JoinCompanyAdapter extends BaseAdapter
{
	private Context m_context;
	/**
	 * The activity's own list; it fills it and calls notifyDataSetChanged.
	 */
	private List<ImsDepartmentData> m_data;

	/**
	 * The adapter never copies or edits the list; only the activity changes it.
	 */
	public JoinCompanyAdapter(Context context, List<ImsDepartmentData> data)
	{
		m_context = context;
		m_data = data;
	}

	@Override
	public int getCount()
	{
		return m_data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHold viewHold = null;
		if (convertView == null)
		{
			viewHold = new ViewHold();
			// Inflated only when no recycled row is given; otherwise the saved holder is reused.
			convertView = LayoutInflater.from(m_context).inflate(R.layout.item_join_company, null);
			viewHold.m_textName = (TextView)convertView.findViewById(R.id.text_name);
			viewHold.m_textTime = (TextView)convertView.findViewById(R.id.text_time);
			convertView.setTag(viewHold);
		}
		else
		{
			viewHold = (ViewHold)convertView.getTag();
		}

		ImsDepartmentData imsDepartmentData = m_data.get(position);
		viewHold.m_textName.setText(imsDepartmentData.m_strDepartmentName);
		// m_ulDepartmentCreateTime is formatted by CMTool.getFormatedTime and prefixed with a
		// fixed label.
		viewHold.m_textTime.setText("创建时间：" + CMTool.getFormatedTime(imsDepartmentData.m_ulDepartmentCreateTime));

		return convertView;
	}

	public class ViewHold
	{
		public TextView m_textName;
		public TextView m_textTime;
	}
}

/*
 * Feeds a contact ListView from ImsUserModel rows, showing each row's letter header, head image,
 * real name and theme, plus a check box in select mode. getView calls getPositionForSection to
 * decide whether a row opens its letter group, so the list must already be sorted by sort letter.
 * In select mode the row click toggles the user's ID in m_listSelectMemberID, hands the whole list
 * to the hosting activity and redraws, so every check box follows the list.
 */
package cn.im.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;
import cn.im.contact.control.AddDepartmentMemberActivity;
import cn.im.data.ImsUserModel;
import cn.im.net.ResponseSuccess;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Members sorted A-Z; the first row of each letter shows that letter. With bSelect true (the
 * AddDepartmentMemberActivity picker) a touch on a row checks or unchecks it and the activity gets
 * the list of checked user IDs through SetMemberIDList.
 */
public class UserContactAdapter extends BaseAdapter
{
	private Context m_context;
	private List<ImsUserModel> m_data;
	/**
	 * Fixed at construction; decides whether rows show check boxes and respond to clicks.
	 */
	private boolean m_bSelect;
	/** 已选择的成员ID */
	private ArrayList<Long> m_listSelectMemberID;

	public UserContactAdapter(Context context, List<ImsUserModel> data, boolean bSelect)
	{
		m_context = context;
		m_data = data;
		m_bSelect = bSelect;
		// Starts empty, so nothing is checked until UpdateListSelectMemberID supplies a list.
		m_listSelectMemberID = new ArrayList<Long>();
	}

	/**
	 * Replaces the list and redraws.
	 */
	public void updateListView(List<ImsUserModel> list)
	{
		// Keeps the caller's list object itself, so later changes the caller makes to it show up
		// on the next redraw.
		m_data = list;
		notifyDataSetChanged();
	}

	/**
	 * Sets the IDs shown as already selected; later touches change this same list.
	 */
	public void UpdateListSelectMemberID(ArrayList<Long> list)
	{
		m_listSelectMemberID = list;
		notifyDataSetChanged();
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

	/**
	 * Position of the first row whose sort letter is section (e.g. 'Z' or '#'), or -1 when no
	 * row has it.
	 */
	public int getPositionForSection(int section)
	{
		// A linear scan on every call. Because getView calls this for each row, drawing a row
		// costs time proportional to the list size.
		for (int i = 0; i < getCount(); i++)
		{
			String strSortLetters = m_data.get(i).getSortLetters();
			// The sort letter is upper-cased before comparing, so a row with "z" matches section
			// 'Z'. Rows with a null or empty sort letter never match.
			if (strSortLetters != null && strSortLetters.length() > 0
					&& strSortLetters.toUpperCase().charAt(0) == section)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ImsUserModel imsUserModel = m_data.get(position);
		ViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(R.layout.item_user_contact, null);
			viewHolder.m_textCatalog = (TextView)convertView.findViewById(R.id.text_catalog);
			viewHolder.m_textName = (TextView)convertView.findViewById(R.id.text_department);
			viewHolder.m_textDescription = (TextView)convertView.findViewById(R.id.text_description);
			viewHolder.m_imageHead = (ImageView)convertView.findViewById(R.id.view_header);
			viewHolder.m_checkSelect = (CheckBox)convertView.findViewById(R.id.check_select);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// 每个字母的第一行显示该字母
		String strSortLetters = imsUserModel.getSortLetters();
		// Example: with sort letters A, A, B, only rows 0 and 2 show the catalog text. Rows with
		// no sort letter never show it.
		if (strSortLetters != null && strSortLetters.length() > 0
				&& position == getPositionForSection(strSortLetters.toUpperCase().charAt(0)))
		{
			viewHolder.m_textCatalog.setVisibility(View.VISIBLE);
			viewHolder.m_textCatalog.setText(strSortLetters);
		}
		else
		{
			viewHolder.m_textCatalog.setVisibility(View.GONE);
		}

		// Same head-image URL as DepartmentMemberAdapter: user ID and edit time.
		String szSrcPic = ResponseSuccess.HTTPURL + "user/headericon/" + imsUserModel.m_ulUserID + "/" + imsUserModel.m_ulEdittime;
		// Stores the URL on the image view as its tag.
		viewHolder.m_imageHead.setTag(szSrcPic);
		ImageLoader.getInstance().displayImage(szSrcPic, viewHolder.m_imageHead);

		viewHolder.m_textName.setText(imsUserModel.m_strRealName);
		viewHolder.m_textDescription.setText(imsUserModel.m_strTheme);

		if (m_bSelect)
		{
			viewHolder.m_checkSelect.setVisibility(View.VISIBLE);
			// Check state is recomputed from the list on every draw, so a recycled row never keeps
			// an old check.
			viewHolder.m_checkSelect.setChecked(m_listSelectMemberID.contains(imsUserModel.m_ulUserID));
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 再点一次取消选择
					Long ulUserID = imsUserModel.m_ulUserID;
					if (m_listSelectMemberID.contains(ulUserID))
					{
						m_listSelectMemberID.remove(ulUserID);
					}
					else
					{
						m_listSelectMemberID.add(ulUserID);
					}
					((AddDepartmentMemberActivity)m_context).SetMemberIDList(m_listSelectMemberID);
					notifyDataSetChanged();
				}
			});
		}
		else
		{
			viewHolder.m_checkSelect.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class ViewHolder
	{
		public TextView m_textCatalog;
		public TextView m_textName;
		public TextView m_textDescription;
		public ImageView m_imageHead;
		public CheckBox m_checkSelect;
	}

}

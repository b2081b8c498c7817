/*
 * getView builds each row from m_data, decides through getPositionForSection whether the row
 * starts a letter group, and wires a tap handler. The handler edits m_listSelect and reports it to
 * the hosting AddMemberActivity. The context must be an AddMemberActivity, because the handler
 * casts it. m_data is used in the order given, so it has to be sorted by sort letter for each
 * header to mark one group.
 */
package cn.im.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;
import cn.im.data.ImsPeopleData;
import cn.im.data.ImsUserModel;
import cn.im.net.ResponseSuccess;
import cn.im.personal.control.AddMemberActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Members sorted A-Z for AddMemberActivity; the first row of each letter shows that letter. A
 * touch on a row checks or unchecks that member, and the activity gets the checked members through
 * SetMember. Members are matched by user ID, since the preselected ones arrive as copies.
 */
public class AddMemberAdapter extends BaseAdapter {

	private Context m_context;
	/**
	 * The caller's list is kept as it is. After changing it, the caller must call
	 * notifyDataSetChanged.
	 */
	private List<ImsUserModel> m_data;
	/** 已选择的成员 */
	private List<ImsUserModel> m_listSelect;

	public AddMemberAdapter(Context context, List<ImsUserModel> data) {
		m_context = context;
		m_data = data;
		m_listSelect = new ArrayList<ImsUserModel>();
	}

	/**
	 * Sets the members shown as already selected; later touches change this same list.
	 */
	public void UpdateListSelectMember(List<ImsUserModel> list) {
		// The caller's list object is stored, not a copy, and SetMember later receives this same
		// object.
		m_listSelect = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return m_data.size();
	}

	/**
	 * The member as AddMemberActivity reads a tapped row: an ImsPeopleData with its name.
	 */
	@Override
	public Object getItem(int position) {
		// A new object is built on every call. Only the ID and the real name are carried over from
		// the ImsUserModel.
		ImsPeopleData peopleData = new ImsPeopleData();
		peopleData.m_ulUserID = m_data.get(position).m_ulUserID;
		peopleData.m_strName = m_data.get(position).m_strRealName;
		return peopleData;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Position of the first row whose sort letter is section (e.g. 'Z' or '#'), or -1 when no
	 * row has it.
	 */
	public int getPositionForSection(int section) {
		// Each call is a linear scan. The first letter is upper-cased before comparing, so sort
		// letters "z" match section 'Z'.
		for (int i = 0; i < getCount(); i++) {
			String strSortLetters = m_data.get(i).getSortLetters();
			if (strSortLetters != null && strSortLetters.length() > 0
					&& strSortLetters.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index in m_listSelect of the member with this user ID, or -1.
	 */
	private int IndexOfSelect(long ulUserID) {
		for (int i = 0; i < m_listSelect.size(); i++) {
			// Matching is by ID, so a preselected copy with ID 42 still checks the row of member
			// 42.
			if (m_listSelect.get(i).m_ulUserID == ulUserID) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImsUserModel imsUserModel = m_data.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(R.layout.item_user_contact, null);
			viewHolder.m_textCatalog = (TextView)convertView.findViewById(R.id.text_catalog);
			viewHolder.m_textName = (TextView)convertView.findViewById(R.id.text_department);
			viewHolder.m_textDescription = (TextView)convertView.findViewById(R.id.text_description);
			viewHolder.m_imageHead = (ImageView)convertView.findViewById(R.id.view_header);
			viewHolder.m_checkSelect = (CheckBox)convertView.findViewById(R.id.check_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// 每个字母的第一行显示该字母
		String strSortLetters = imsUserModel.getSortLetters();
		// For rows with letters A, A, B, positions 0 and 2 show a header. Position 1 hides it,
		// because getPositionForSection('A') returns 0.
		if (strSortLetters != null && strSortLetters.length() > 0
				&& position == getPositionForSection(strSortLetters.toUpperCase().charAt(0))) {
			viewHolder.m_textCatalog.setVisibility(View.VISIBLE);
			viewHolder.m_textCatalog.setText(strSortLetters);
		} else {
			viewHolder.m_textCatalog.setVisibility(View.GONE);
		}

		// m_ulEdittime is part of the URL, so an edited head icon gets a new URL and is not served
		// from the cache under the old one.
		String szSrcPic = ResponseSuccess.HTTPURL + "user/headericon/" + imsUserModel.m_ulUserID + "/" + imsUserModel.m_ulEdittime;
		viewHolder.m_imageHead.setTag(szSrcPic);
		ImageLoader.getInstance().displayImage(szSrcPic, viewHolder.m_imageHead);

		viewHolder.m_textName.setText(imsUserModel.m_strRealName);
		viewHolder.m_textDescription.setText(imsUserModel.m_strTheme);

		// The check state is set on every bind because views are recycled. A reused row would
		// otherwise keep the previous member's check.
		viewHolder.m_checkSelect.setVisibility(View.VISIBLE);
		viewHolder.m_checkSelect.setChecked(IndexOfSelect(imsUserModel.m_ulUserID) != -1);
		// The listener is replaced on every bind and captures this row's member, so a recycled
		// view always acts on the member it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 再点一次取消选择
				int nIndex = IndexOfSelect(imsUserModel.m_ulUserID);
				// The entry is removed by the index found through the ID, since the stored object
				// may be a different copy from the one in m_data.
				if (nIndex != -1) {
					m_listSelect.remove(nIndex);
				} else {
					m_listSelect.add(imsUserModel);
				}
				((AddMemberActivity)m_context).SetMember(m_listSelect);
				// The list is redrawn so every check box follows the updated m_listSelect.
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	private class ViewHolder {
		public TextView m_textCatalog;
		public TextView m_textName;
		public TextView m_textDescription;
		public ImageView m_imageHead;
		public CheckBox m_checkSelect;
	}
}

/*
 * Fills the join-record list from CmdPacket elements. Each row shows the attributes realname and
 * mobile, the formatted jointime, and a label chosen from state.
 */
package cn.im.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.im.R;
import cn.im.net.CmdPacket;
import cn.im.util.CMTool;

import java.util.List;

/**
 * Join records of the company: applicant, phone, time and state of each request.
 */
public class InviteRecordAdapter extends BaseAdapter
{
	private Context m_context;
	/**
	 * Every element must be a FETCH_USER_JOINED_LIST CmdPacket; the activity fills this list and
	 * calls notifyDataSetChanged.
	 */
	private List<Object> m_data;

	public InviteRecordAdapter(Context context, List<Object> data)
	{
		m_context = context;
		// Keeps the caller's list, so items the activity adds appear after notifyDataSetChanged.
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
			convertView = LayoutInflater.from(m_context).inflate(R.layout.item_invite_record, null);
			viewHold.m_textName  = (TextView)convertView.findViewById(R.id.text_name);
			viewHold.m_textPhone = (TextView)convertView.findViewById(R.id.text_phone);
			viewHold.m_textTime  = (TextView)convertView.findViewById(R.id.text_time);
			viewHold.m_textState = (TextView)convertView.findViewById(R.id.text_state);
			convertView.setTag(viewHold);
		}
		else
		{
			// Recycled rows reuse their stored views, so each draw only sets text.
			viewHold = (ViewHold)convertView.getTag();
		}

		// Any element that is not a CmdPacket makes this cast throw ClassCastException.
		CmdPacket cmdPacket = (CmdPacket)m_data.get(position);
		viewHold.m_textName.setText(cmdPacket.GetAttrib("realname"));
		viewHold.m_textPhone.setText(cmdPacket.GetAttrib("mobile"));
		// jointime goes through GetAttribUL to CMTool.getFormatedTime.
		viewHold.m_textTime.setText(CMTool.getFormatedTime(cmdPacket.GetAttribUL("jointime")));

		// state: 0 待审核, 1 同意, 2 拒绝
		String strState = cmdPacket.GetAttrib("state");
		// Compared with the literal first, so a missing state is safe here.
		if ("1".equals(strState))
		{
			viewHold.m_textState.setText("已同意");
		}
		else if ("2".equals(strState))
		{
			viewHold.m_textState.setText("已拒绝");
		}
		else
		{
			// Any value other than "1" or "2", including a missing one, shows the pending label.
			viewHold.m_textState.setText("待审核");
		}

		return convertView;
	}

	public class ViewHold
	{
		public TextView m_textName;
		public TextView m_textPhone;
		public TextView m_textTime;
		public TextView m_textState;
	}
}

/*
 * Binds a list of recent-conversation entries to ListView rows, one row per entry. getView
 * inflates the row layout only when no recycled view is offered and caches the row's four child
 * views in a ViewHolder stored as the view's tag. It then fills the avatar according to the
 * message type, an unread-count badge, a title and a message preview. SetList swaps the backing
 * list and triggers a redraw; getCount and getItem read straight from that list, so it must never
 * be null.
 */
package cn.im.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;
import cn.im.message.model.ImsRecentMessage;
import cn.im.net.ResponseSuccess;
import cn.im.util.CMTool;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MessageAdapter extends BaseAdapter
{
	private Context      m_context;
	
	private List<ImsRecentMessage> m_data;
	
	public MessageAdapter(Context context, List<ImsRecentMessage> data)
	{
		this.m_context = context;
		this.m_data    = data;
	}
	
	/**
	 * Replaces the list reference and calls notifyDataSetChanged, so the ListView re-queries
	 * getCount and getView for the new contents.
	 */
	public void SetList(List<ImsRecentMessage> list)
	{
		this.m_data = list;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ImsRecentMessage  imsMessage = m_data.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) 
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(R.layout.contact_department_member_item, null);
			viewHolder.m_textDescription = (TextView) convertView.findViewById(R.id.text_description);
			viewHolder.m_textDepartmentName = (TextView) convertView.findViewById(R.id.text_department);
			viewHolder.m_imageHead = (ImageView)convertView.findViewById(R.id.view_header);
			viewHolder.m_textCount         = (TextView)convertView.findViewById(R.id.text_messages_count);
			convertView.setTag(viewHolder);
		} 
		else 
		{
			// A recycled row already carries the holder set when it was first inflated, so
			// findViewById runs once per row view rather than on every bind.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A user entry builds the avatar URL from the user id and edit time, so a changed edit
		// time yields a different URL and the loader treats it as a new image.
		if(imsMessage.m_nMessageType == ImsRecentMessage.MessageTypeUser)
		{
			String szSrcPic = ResponseSuccess.HTTPURL + "user/headericon/"
					+ imsMessage.m_imsUserModel.m_ulUserID + "/" + imsMessage.m_imsUserModel.m_ulEdittime;
			viewHolder.m_imageHead.setTag(szSrcPic);
			ImageLoader.getInstance().displayImage(szSrcPic, viewHolder.m_imageHead);
		}
		else if(imsMessage.m_nMessageType == ImsRecentMessage.MessageTypeShare)
		{
			// A recycled user row may still be loading its avatar into this view.
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.m_imageHead);
			viewHolder.m_imageHead.setImageDrawable(m_context.getResources().getDrawable(R.drawable.notice));
		}
		else if(imsMessage.m_nMessageType == ImsRecentMessage.MessageTypeInvitation)
		{
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.m_imageHead);
			viewHolder.m_imageHead.setImageDrawable(m_context.getResources().getDrawable(R.drawable.meeting));
		}
		
		if(imsMessage.m_ulMessageCount > 0)
		{
			viewHolder.m_textCount.setVisibility(View.VISIBLE);
			// The badge caps at "99": for example, 150 unread shows 99. A count of 0 or less hides
			// the badge entirely.
			if(imsMessage.m_ulMessageCount > 99)
			{
				viewHolder.m_textCount.setText("99");
			}
			else
			{
				// Concatenating with "" turns the number into text; passing an int straight to
				// setText would be taken as a string resource id.
				viewHolder.m_textCount.setText(""+imsMessage.m_ulMessageCount);
			}
		}
		else
		{
			viewHolder.m_textCount.setVisibility(View.GONE);
		}
		
		// Both text fields are written on every bind, so a recycled row never keeps the previous
		// entry's text.
		viewHolder.m_textDepartmentName.setText(imsMessage.m_strTitle);
		viewHolder.m_textDescription.setText(CMTool.EmotionToChianReplace(imsMessage.m_strMessage));
		
		return convertView;
	}
	
	/**
	 * Holds the row's child views, looked up once when the row is inflated.
	 */
	private class ViewHolder
	{
		public TextView    m_textDepartmentName;
		public TextView    m_textDescription;
		public ImageView   m_imageHead;
		public TextView    m_textCount;
	}
}

/*
 * Shows the users matching a search, one text line per row. With a non-empty filter, a real name
 * that contains the filter and whose CharacterParser.getSelling form starts with it is shown
 * alone. Any other name is followed by the trimmed username in parentheses. updateListView swaps
 * the list and the filter together and then refreshes.
 */
package cn.im.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.im.R;
import cn.im.data.ImsUserModel;
import cn.im.util.CharacterParser;

import java.util.List;

public class SearchUserAdapter extends BaseAdapter
{
	
	private Context m_context;
	private List<ImsUserModel> m_data;
	/**
	 * A shared instance from CharacterParser.getInstance, used to turn real names into the form
	 * compared with the filter.
	 */
	private CharacterParser parser;
	/**
	 * Stays null until updateListView is called, so rows bound before that call get no text.
	 */
	private String m_strFilter;
	
	public SearchUserAdapter(Context context,List<ImsUserModel> data)
	{
		m_context = context;
		m_data = data;
		parser = CharacterParser.getInstance();
	}
	public void updateListView(List<ImsUserModel> list,String strFilter) 
	{
		m_data = list;
		m_strFilter = strFilter;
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
		// The row ID is the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImsUserModel imsUserModel = m_data.get(position);
		ViewHolder viewHolder;
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(R.layout.view_search_user_list, null);
			viewHolder.m_textTitle = (TextView)convertView.findViewById(R.id.text_news);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// With a null or empty filter the row's text is not set at all.
		if(m_strFilter != null && !m_strFilter.equals(""))
		{
			String strRealname = imsUserModel.m_strRealName;
			// Both tests must pass. For example, the name "Li" with username " li01 " and filter
			// "x" fails indexOf, so the row shows "Li(li01)".
			if(strRealname.indexOf(m_strFilter.toString()) != -1 &&
					parser.getSelling(strRealname).startsWith(m_strFilter.toString()))
			{
				viewHolder.m_textTitle.setText(strRealname);
			}
			else
			{
				viewHolder.m_textTitle.setText(strRealname + "(" + imsUserModel.m_strUsername.trim() + ")");
			}
		}
		
		return convertView;
	}
	
	private class ViewHolder
	{
		public TextView m_textTitle;
	}

}

/*
 * Shows plain label strings, one per row, and marks one row by showing its image; every other row
 * hides the image. The marked row is the one whose position equals the index given to
 * SetNSelected, and the caller has to refresh the list itself because the setter does not notify.
 */
package cn.im.contact.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;

import java.util.List;

public class ContactLabelAdapter extends BaseAdapter
{
	private Activity m_Activity;
	private List<String> m_List;
	/**
	 * Starts at 0, so the first row is marked until SetNSelected changes it.
	 */
	private int m_nSelected; //标记当前选中的项
	
	/**
	 * Only stores the index. A value outside 0..count-1, such as -1, matches no position, so no
	 * row is marked.
	 */
	public void SetNSelected(int nSelected)
	{
		this.m_nSelected = nSelected;
	}
	
	public ContactLabelAdapter(Activity activity, List<String> list)
	{
		this.m_Activity = activity;
		this.m_List = list;
	}
	
	@Override
	public int getCount()
	{
		return m_List.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_List.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(m_Activity).inflate(R.layout.contact_label_type_item,null);
			holder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
			holder.m_imageView = (ImageView) convertView.findViewById(R.id.set_male_image);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		String strTypeString =  this.m_List.get(position);
		holder.m_textType.setText(strTypeString);	
		//标记选中项
		if(m_nSelected == position)
		{
			holder.m_imageView.setVisibility(View.VISIBLE);
		}else{
			holder.m_imageView.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
	 * Holds the two child views found once per inflated row, so recycled rows skip findViewById.
	 */
	public class ViewHolder
	{
		public TextView m_textType;
		public ImageView m_imageView;
	}
}

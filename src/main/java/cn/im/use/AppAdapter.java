/*
 * Supplies a list view with exactly one row, inflated from app_item and filled with a fixed
 * colleague-circle icon, title and description. A ViewHolder kept in the row's tag spares repeated
 * view lookups when the row is recycled.
 */
package cn.im.use;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;
import cn.im.message.model.ImsRecentMessage;

import java.util.List;

public class AppAdapter extends BaseAdapter{

	
	private Context m_context;
	/**微聊列表*/
	private List<ImsRecentMessage> m_data;
	/**
	 * 构造函数
	 * @param context
	 */
	public AppAdapter(Context context){
		m_context = context;
	}
	@Override
	public int getCount() {
		// The count is fixed at one, so getView is only asked for position 0.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A fresh row is inflated and its views looked up once; a recycled row gets them back from
		// the tag set below.
		if(null == convertView){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_context).inflate(R.layout.app_item, null);
			viewHolder.m_textDescription = (TextView)convertView.findViewById(R.id.text_description);
			viewHolder.m_textDepartmentName = (TextView)convertView.findViewById(R.id.text_department);
			viewHolder.m_imageHead = (ImageView)convertView.findViewById(R.id.view_header);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// The icon and texts are set on every call, not only on inflation, so a recycled row is
		// always overwritten with the same content.
		viewHolder.m_imageHead.setImageDrawable(m_context.getResources().getDrawable(R.drawable.colleague));
		viewHolder.m_textDepartmentName.setText("同事圈");
		viewHolder.m_textDescription.setText("分享办公过程中的收获与趣事");
		return convertView;
	}

	private class ViewHolder{
		/**头像*/
		public ImageView m_imageHead;
		/**描述*/
		public TextView m_textDescription;
		/**部门名称或者联系人名称*/
		public TextView m_textDepartmentName;
	}


}

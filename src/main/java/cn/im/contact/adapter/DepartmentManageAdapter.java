/*
 * Shows department members with their real name and a head icon that Universal Image Loader
 * fetches from a URL built from user ID and edit time. Every row except the local user's has a
 * delete button. Its click passes the row position to DepartmentManageMemberActivity.DeleteMember,
 * so the adapter must be hosted by that activity or the cast fails. SetList swaps the list without
 * notifying.
 */
package cn.im.contact.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.control.DepartmentManageMemberActivity;
import cn.im.data.ImsUserModel;
import cn.im.net.ResponseSuccess;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DepartmentManageAdapter extends BaseAdapter{
	private Activity m_activity;
	private List<ImsUserModel> m_listUserInfo;
	/**
	 * Set from the activity inside each getView call, not in the constructor.
	 */
	private MyApplication m_app;
	
	public DepartmentManageAdapter(Activity activity,List<ImsUserModel> object){
		this.m_activity=activity;
		this.m_listUserInfo=object;
	}
	
	public void SetList(List<ImsUserModel> userInfos){
		this.m_listUserInfo = userInfos;
	}

	@Override
	public int getCount() {
		return m_listUserInfo.size();
	}

	@Override
	public Object getItem(int arg0) {
		return m_listUserInfo.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The row ID is the position.
		return arg0;
	}

	@Override
	public View getView(final int nPosition, View convertView, ViewGroup arg2) {
		ImsUserModel imsUserInfo = m_listUserInfo.get(nPosition);
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(m_activity).inflate(R.layout.contact_department_manage_item, null);
			viewHolder.m_textUserName = (TextView) convertView.findViewById(R.id.text_department);
            viewHolder.m_imageHead = (ImageView) convertView.findViewById(R.id.view_header);
            viewHolder.m_btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}


        // For example, user 42 with edit time 7 gives HTTPURL + "user/headericon/42/7". A new edit
        // time yields a new URL for the same user.
        String szSrcPic = ResponseSuccess.HTTPURL+"user/headericon/" + imsUserInfo.m_ulUserID + "/"+imsUserInfo.m_ulEdittime;
        viewHolder.m_imageHead.setTag(szSrcPic);
        // Called on every bind, so a recycled row gets the icon of the member now at its position.
        ImageLoader.getInstance().displayImage(szSrcPic, viewHolder.m_imageHead);
		m_app = (MyApplication)m_activity.getApplication();
		// Hides delete on the local user's own row and shows it on all others. Both states are
		// set, because a row may be recycled.
		if(m_app.m_IMCImpl.GetLocalUserModel().m_ulUserID == imsUserInfo.m_ulUserID){
			viewHolder.m_btnDelete.setVisibility(View.GONE);
		}else{
			viewHolder.m_btnDelete.setVisibility(View.VISIBLE);
		}
        // Replaced on every bind, so a recycled row deletes the member at its current position.
        viewHolder.m_btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                ((DepartmentManageMemberActivity)m_activity).DeleteMember(nPosition);
            }
        });
		viewHolder.m_textUserName.setText(imsUserInfo.m_strRealName);
		return convertView;
    }

	private class ViewHolder{
		public TextView m_textUserName;
		public ImageView m_imageHead;
        public Button m_btnDelete;
	}
}

/*
 * Read-only member list. Each row shows the member's real name, the member's m_strTheme text as a
 * description, and a head icon that Universal Image Loader loads from a URL made of user ID and
 * edit time. SetList replaces the list and refreshes it. Only a Context is needed for inflating
 * rows.
 */
package cn.im.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.im.R;
import cn.im.data.ImsUserModel;
import cn.im.net.ResponseSuccess;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
* @ClassName: DepartmentMemberAdapter
 * @Description: 成员列表的数据源
*/
public class DepartmentMemberAdapter extends BaseAdapter
{
    private Context m_context;
    private List<ImsUserModel> m_listUserInfo;

    public DepartmentMemberAdapter(Context context,
                                   List<ImsUserModel> object)
    {
        this.m_context = context;
        this.m_listUserInfo = object;
    }

    /**
     * @Title: SetList
     * @Description: 设置列表
    */
    public void SetList(List<ImsUserModel> userInfos)
    {
        // Stores the new list and notifies, so the list view asks for counts and rows again from
        // it.
        this.m_listUserInfo = userInfos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return m_listUserInfo.size();
    }

    @Override
    public Object getItem(int arg0)
    {
        return m_listUserInfo.get(arg0);
    }

    @Override
    public long getItemId(int arg0)
    {
        // The row ID is the position.
        return arg0;
    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup arg2)
    {
        ImsUserModel imsUserInfo = m_listUserInfo.get(arg0);
        ViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(m_context).inflate(
                    R.layout.contact_department_member_item, null);
            viewHolder.m_textDescription = (TextView) convertView
                    .findViewById(R.id.text_description);
            viewHolder.m_textName = (TextView) convertView
                    .findViewById(R.id.text_department);
            viewHolder.m_imageHead = (ImageView) convertView
                    .findViewById(R.id.view_header);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The URL has the form HTTPURL + "user/headericon/<userID>/<editTime>". For example, user
        // 42 with edit time 7 ends in "/42/7".
        String szSrcPic = ResponseSuccess.HTTPURL+"user/headericon/" + imsUserInfo.m_ulUserID + "/" + imsUserInfo.m_ulEdittime;
        viewHolder.m_imageHead.setTag(szSrcPic);
        // The load runs on every bind and replaces whatever icon a recycled row showed before.
        ImageLoader.getInstance().displayImage(szSrcPic, viewHolder.m_imageHead);

        viewHolder.m_textName.setText(imsUserInfo.m_strRealName);
        // The description row shows m_strTheme as stored, with no formatting.
        viewHolder.m_textDescription.setText(imsUserInfo.m_strTheme);

        return convertView;
    }

    private class ViewHolder
    {
        public TextView m_textName;
        public TextView m_textDescription;
        public ImageView m_imageHead;
    }

}

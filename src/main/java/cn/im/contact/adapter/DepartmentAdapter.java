/*
 * Shows departments in rows with the department name and its formatted creation time. Each row
 * shows either a manage button or a member-count text. The button appears only when a cache is
 * given and its current user's ID equals the department's user ID. Clicking it opens
 * DepartmentManageActivity with the department's name and ID as extras and a slide-in transition.
 * SetList swaps the backing list and refreshes the view.
 */
package cn.im.contact.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.im.R;
import cn.im.contact.control.DepartmentManageActivity;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.util.CMTool;
import cn.im.util.CacheData;

import java.util.List;

/**
* @ClassName: DepartmentAdapter
 * @Description: 部门列表的数据源
*/
public class DepartmentAdapter extends BaseAdapter
{
    private Activity m_activity;
    private List<ImsDepartmentData> m_listDepartment;
    /**
     * May be null. In that case no row shows the manage button and every row shows the member
     * count.
     */
    private CacheData m_cacheData;
    public DepartmentAdapter(Activity activity,
                             List<ImsDepartmentData> object, CacheData cacheData)
    {
        this.m_activity = activity;
        this.m_listDepartment = object;
        this.m_cacheData = cacheData;
    }

    /**
     * @Title: SetList
     * @Description: 设置列表
    */
    public void SetList(List<ImsDepartmentData> listDepartment)
    {
        // Replaces the whole list. notifyDataSetChanged makes the list view call getCount and
        // getView again against the new data.
        this.m_listDepartment = listDepartment;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return m_listDepartment.size();
    }

    @Override
    public Object getItem(int arg0)
    {
        return m_listDepartment.get(arg0);
    }

    @Override
    public long getItemId(int arg0)
    {
        // The row ID is the position, so IDs shift whenever the list changes.
        return arg0;
    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup arg2)
    {
        final ImsDepartmentData imsDepartment = m_listDepartment.get(arg0);
        ViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(m_activity).inflate(
                    R.layout.contact_department_item, null);
            viewHolder.m_textMemberCount = (TextView) convertView.findViewById(R.id.text_member_count);
            viewHolder.m_textDepartmentName = (TextView) convertView
                    .findViewById(R.id.text_department_name);
            viewHolder.m_btnManage = (Button) convertView
                    .findViewById(R.id.btn_manage);
            viewHolder.m_textDescription = (TextView) convertView.findViewById(R.id.text_description);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.m_textDepartmentName.setText(imsDepartment.m_strDepartmentName);
        // The creation time is passed unchanged to CMTool.getFormatedTime, which decides the
        // displayed text.
        viewHolder.m_textDescription.setText(CMTool.getFormatedTime(imsDepartment.m_ulDepartmentCreateTime));
        // Every branch sets both views' visibility, because a recycled row may carry the other
        // state from the department it showed before.
        if (m_cacheData == null) {
            viewHolder.m_btnManage.setVisibility(View.GONE);
            viewHolder.m_textMemberCount.setVisibility(View.VISIBLE);
        } else if (m_cacheData.getImsUserModel().m_ulUserID == imsDepartment.m_ulUserID)
        {
            viewHolder.m_btnManage.setVisibility(View.VISIBLE);
            viewHolder.m_textMemberCount.setVisibility(View.GONE);
        } else {
            viewHolder.m_btnManage.setVisibility(View.GONE);
            viewHolder.m_textMemberCount.setVisibility(View.VISIBLE);
        }

        // A new listener is set on each bind, so a click uses the department at this row's current
        // position rather than the one the recycled view first showed.
        viewHolder.m_btnManage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramView)
            {
                Intent intent=new Intent(m_activity, DepartmentManageActivity.class);
                // The keys "name" and "id" carry the department's name and ID to the manage
                // screen.
                intent.putExtra("name", imsDepartment.m_strDepartmentName);
                intent.putExtra("id", imsDepartment.m_ulDepartmentID);
                m_activity.startActivity(intent);
                m_activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
            }
        });

        return convertView;
    }

    private class ViewHolder
    {
        public TextView m_textDepartmentName;
        public TextView m_textDescription;
        public Button m_btnManage;
        public TextView m_textMemberCount;
    }

}

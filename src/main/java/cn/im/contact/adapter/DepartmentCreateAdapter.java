/*
 * Lists the members picked for a department, showing each real name and a delete button on every
 * row except the local user's. Deleting removes the entry from the backing list, refreshes, and
 * then sets the height of the list view captured on the first getView call. SetList replaces the
 * list without notifying, so the caller must refresh.
 */
package cn.im.contact.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.view.ListViewUtil;

import java.util.List;

public class DepartmentCreateAdapter extends BaseAdapter
{
    Activity m_activity;
    List<ImsUserModel> m_data;
    /**
     * A shared field that each getView call reassigns to the holder of the row being bound.
     */
    ViewHolder holder = null;
    MyApplication m_app;
    /**
     * Taken from the parent on the first getView call. The delete handler needs it to resize the
     * list after a removal.
     */
    ListView m_listView;

    public void SetList(List<ImsUserModel> data)
    {
        m_data = data;
    }

    public DepartmentCreateAdapter(Activity activity,
        List<ImsUserModel> data)
    {
        m_activity = activity;
        m_data = data;
        m_app = (MyApplication)m_activity.getApplication();
    }

    @Override
    public int getCount()
    {
        return m_data.size();
    }

    @Override
    public Object getItem(int arg0)
    {
        return m_data.get(arg0);
    }

    @Override
    public long getItemId(int arg0)
    {
        return 0;
    }

    @Override
    public View getView(final int nIndex, View convertView, ViewGroup arg2)
    {
        // The parent is cast to ListView, so this adapter must be attached to a ListView.
        if (this.m_listView == null)
            this.m_listView = (ListView)arg2;

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(m_activity).inflate(
                R.layout.contact_department_member_modify_item, null);
            holder.m_textName = (TextView)convertView
                .findViewById(R.id.text_name);
            holder.m_imageHead = (ImageView)convertView
                .findViewById(R.id.view_header);
            holder.m_btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        ImsUserModel imsPeopleData = m_data.get(nIndex);

        holder.m_textName.setText(imsPeopleData.m_strRealName);
        // The local user comes from the application's IM object. Hiding delete on that row means
        // the local user's own entry cannot be removed through this list.
        if (m_app.m_IMCImpl.GetLocalUserModel().m_ulUserID == imsPeopleData.m_ulUserID)
        {
            holder.m_btnDelete.setVisibility(View.GONE);
        }
        else
        {
            holder.m_btnDelete.setVisibility(View.VISIBLE);
        }
        holder.m_btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View paramView)
            {
                // Removes by the position captured at bind time. The refresh then rebinds the
                // rows, so the remaining buttons pick up their new positions.
                m_data.remove(nIndex);
                notifyDataSetChanged();
                // The list view's height is set again from its children after the row is gone.
                ListViewUtil.setListViewHeightBasedOnChildren(m_listView);
            }
        });

        return convertView;
    }

    public class ViewHolder
    {
        TextView m_textName;
        ImageView m_imageHead;
        Button m_btnDelete;
    }

}

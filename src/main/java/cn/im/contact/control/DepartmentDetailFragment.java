/*
 * Renders one level of the department tree: the direct sub-departments of m_ulDepartmentID above
 * its direct members, both read from CacheData when the view is created. Tapping a sub-department
 * asks the hosting DepartmentActivity to push a page for it, so the fragment must be hosted there.
 * Tapping a member opens their profile, unless it is the user stored in CacheData.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.DepartmentAdapter;
import cn.im.contact.adapter.DepartmentMemberAdapter;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.data.ImsUserModel;
import cn.im.util.CacheData;
import cn.im.view.ListViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DepartmentDetailFragment extends Fragment {
    private ListView m_listDepartment,m_listDepartmentMember;
    private List<ImsDepartmentData> m_data;
    private List<ImsUserModel> m_dataPeople;
    private DepartmentAdapter m_adapter;
    private DepartmentMemberAdapter m_adapterMember;
    private MyApplication m_application;
    private CacheData m_cacheData;
    private LinearLayout m_layoutLine;
    private long m_ulDepartmentID;
    /**
     * Only the ID is kept; strName is not stored.
     */
    public  DepartmentDetailFragment(String strName,long ulDepartmentID){
        m_ulDepartmentID=ulDepartmentID;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_department_detail,null);
        m_listDepartment= (ListView) view.findViewById(R.id.list_department);
        m_listDepartmentMember=(ListView)view.findViewById(R.id.list_department_member);
        m_layoutLine=(LinearLayout)view.findViewById(R.id.layout_line);
        m_application= (MyApplication) getActivity().getApplication();
        m_data=new ArrayList<>();
        m_dataPeople=new ArrayList<>();
        m_cacheData = new CacheData(getActivity());
        // Runs before the adapters are built and the lists are measured, so both see the filled
        // data.
        GetDepartment();
        m_adapter=new DepartmentAdapter(getActivity(), m_data,m_cacheData);
        m_adapterMember = new DepartmentMemberAdapter(getActivity(),m_dataPeople);
        m_listDepartment.setAdapter(m_adapter);
        m_listDepartmentMember.setAdapter(m_adapterMember);
        // Sizes each list to show all its rows at once, so the two lists lie one after the other;
        // this only works after their adapters are set.
        ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartment);
        ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartmentMember);
        // The divider between the two lists shows only when both have entries.
        if (m_data.size()==0 || m_dataPeople.size()==0){
            m_layoutLine.setVisibility(View.GONE);
        }
        m_listDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strName= m_data.get(position).m_strDepartmentName;
                long ulDepartmetnID=m_data.get(position).m_ulDepartmentID;
                // The cast assumes the host is DepartmentActivity; FragmentList(true, ...) adds
                // the page and its crumb and switches to it.
                DepartmentActivity departmentActivity= (DepartmentActivity) getActivity();
                departmentActivity.FragmentList(true,strName,ulDepartmetnID);
            }
        });
        m_listDepartmentMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImsUserModel imsUserModel = m_dataPeople.get(position);
                // Compares IDs with the cached current user, so tapping your own entry does
                // nothing.
                if (imsUserModel.m_ulUserID != m_cacheData.getImsUserModel().m_ulUserID) {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("cn.zhenghe.ImsUserInfo", imsUserModel);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                }
            }
        });
        return view;
    }
    /**
     * Selects by exact ID match: departments whose parent is this one, and members whose
     * department is this one. A null list from the cache adds nothing, and deeper levels are left
     * to the pages pushed later.
     */
    private void GetDepartment(){
        List<ImsDepartmentData> departmentList = m_cacheData.GetAllDepartment();
        List<ImsUserModel> userModelList = m_cacheData.GetAllMember();
        if (departmentList != null){
            for (ImsDepartmentData departmentData : departmentList){
                if (departmentData.m_ulParentID == m_ulDepartmentID){
                    m_data.add(departmentData);
                }
            }
        }
       if (userModelList != null){
           for (ImsUserModel imsUserModel : userModelList){
               if (imsUserModel.m_ulDepartmentID == m_ulDepartmentID){
                   m_dataPeople.add(imsUserModel);
               }
           }
       }
    }
}

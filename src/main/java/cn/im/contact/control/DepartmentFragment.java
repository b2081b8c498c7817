/*
 * Shows two lists for the signed-in user's company: the departments one level below the company's
 * root department, and the members placed directly in that root department. onCreateView binds
 * both ListViews to adapters over empty lists and starts GetDepartmentListTask. Its onPostExecute
 * runs on the UI thread, fills m_data and m_dataPeople from CacheData through GetCacheData, then
 * sends message 100. The handler for that message passes both lists to the adapters and resizes
 * both ListViews to fit their rows. Tapping a department opens DepartmentActivity, and tapping a
 * member opens UserInfoActivity.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/**
 * 部门里活动界面
 */
public class DepartmentFragment extends Fragment {

	private ListView m_listDepartment;
	private ListView m_listDepartmentMember;

	private DepartmentAdapter m_adapter;
	private DepartmentMemberAdapter m_adapterMember;
	private CacheData m_cache;

	private ImsUserModel m_imsUserModel;

	private List<ImsDepartmentData> m_data;
	private List<ImsUserModel> m_dataPeople;
	private MyApplication m_application;
	private String m_strTitle;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater
				.inflate(R.layout.fragment_department_detail, null);

		m_application = (MyApplication) getActivity().getApplication();
		m_listDepartment = (ListView) view.findViewById(R.id.list_department);
		m_listDepartmentMember = (ListView) view
				.findViewById(R.id.list_department_member);

		m_cache = m_application.GetCacheInstance();

		m_data = new ArrayList<ImsDepartmentData>();
		m_dataPeople = new ArrayList<ImsUserModel>();

		// Both filters compare against this model's m_ulCompanyDepartmentId, so it must be read
		// before the task's onPostExecute runs.
		m_imsUserModel = m_cache.getImsUserModel();

		// 设置适配器
		m_adapter = new DepartmentAdapter(getActivity(), m_data, m_cache);

		m_adapterMember = new DepartmentMemberAdapter(getActivity(), m_dataPeople);

		m_listDepartment.setAdapter(m_adapter);
		m_listDepartmentMember.setAdapter(m_adapterMember);
		// onPostExecute is posted to the main thread, so it runs only after onCreateView returns;
		// both lists are still empty here.
		new GetDepartmentListTask().execute();

		// These first measurements see empty lists; the handler measures again once the lists are
		// filled.
		ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartment);
		ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartmentMember);

		m_listDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position is used directly as an index into m_data, which relies on the
				// adapter showing m_data's rows in the same order.
				String strName = m_data.get(position).m_strDepartmentName;

				Intent intent = new Intent(getActivity(),
						DepartmentActivity.class);
				intent.putExtra("title", strName);
				intent.putExtra("departmentid",
						m_data.get(position).m_ulDepartmentID);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		
		m_listDepartmentMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The whole model is passed to UserInfoActivity as a Serializable extra under the
				// key below, so that screen must read the same key.
				ImsUserModel data = m_dataPeople.get(position);

				Intent intent = new Intent(getActivity(),UserInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("cn.zhenghe.ImsUserInfo", data);
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		return view;
	}

	/**
	 * 获取缓存数据
	 * 
	 */
	private void GetCacheData() {

		// Each list is filtered only when the cache returns it non-null; a null leaves that list
		// empty. Items are appended, not replaced, so each further call would add the same rows
		// again.
		List<ImsDepartmentData> list = m_cache.GetAllDepartment();
		List<ImsUserModel> listMemeber = m_cache.GetAllMember();
		if (list != null) {
			GetDepartmentData(list);
		}
		if (listMemeber != null) {
			GetMemeberList(listMemeber);
		}
	}

	/**
	 * 获取部门信息
	 * 
	 * @param list
	 *            部门集合
	 */
	private void GetDepartmentData(List<ImsDepartmentData> list) {

		// Keeps only direct children of the company department: with company department 5, a
		// department whose parent is 5 is kept and one whose parent is 7 is skipped.
		for (ImsDepartmentData data : list) {
			if (data.m_ulParentID == m_imsUserModel.m_ulCompanyDepartmentId) {
				m_data.add(data);
			}
		}
	}

	/**
	 * 获取人员信息
	 * 
	 * @param list
	 *            成员集合
	 */
	private void GetMemeberList(List<ImsUserModel> list) {

		// Keeps only members whose own department is the company department itself, not members of
		// its sub-departments.
		for (ImsUserModel model : list) {
			if (model
					.m_ulDepartmentID == m_imsUserModel.m_ulCompanyDepartmentId) {// 子级部门
																					// 相等
				m_dataPeople.add(model);
			}
		}
	}

	/**
	 * 后台更新部门列表
	 * 
	 */
	private class GetDepartmentListTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			// No background work is done and the result is always true, so onPostExecute always
			// reads the cache.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The cache is read here on the UI thread, so m_data and m_dataPeople are only
				// changed on that thread, before the adapters are told.
				GetCacheData();
				handler.sendEmptyMessage(100);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Created during field initialisation on the thread that constructs the fragment. Because
	 * dispatchMessage is overridden rather than handleMessage, only the "what" code is looked at,
	 * and any code other than 100 is ignored.
	 */
	Handler handler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {

			if (msg.what == 100) {

				// These are the same list objects the adapters were built with; SetList is the
				// step that brings the adapters up to date with the filled lists.
				m_adapter.SetList(m_data);
				m_adapterMember.SetList(m_dataPeople);
				ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartment);
				ListViewUtil.setListViewHeightBasedOnChildren(m_listDepartmentMember);

			}
		}
	};
}

/*
 * Builds the "我" tab from the cached local user: name, company and head image. Four rows open
 * profile, department, settings and contact screens. Profile and settings are started for a
 * result, and onActivityResult either redraws the head image or logs out and goes to the login
 * screen.
 */
package cn.im.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.login.LoginActivity;
import cn.im.net.ResponseSuccess;
import cn.im.personal.control.ContactServiceActivity;
import cn.im.personal.control.MyDepartmentActivity;
import cn.im.personal.control.PersonInfoActivity;
import cn.im.personal.control.SetSysActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 我的信息页：显示本地用户（头像、姓名、企业），进入个人资料、我的部门、设置、联系我们
 */
public class MyFragment extends BaseFragment {

	/**
	 * 个人资料（修改头像后返回 120）、设置（退出登录后返回 100）的请求码
	 */
	private static final int REQUEST_PERSON_INFO = 1;
	private static final int REQUEST_SET_SYS = 2;

	private TextView m_textHeaderTitle;
	private TextView m_textName, m_textCompany;
	private ImageView m_imageHead;
	private RelativeLayout m_layoutPersonInfo, m_layoutMyDepartment, m_layoutSet, m_layoutContactService;
	/**
	 * Taken in onCreateView and used later by ShowHeadImage and onActivityResult.
	 */
	private MyApplication m_application;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_my, null);
		m_textHeaderTitle = (TextView) view.findViewById(R.id.text_title);
		m_textName = (TextView) view.findViewById(R.id.text_name);
		m_textCompany = (TextView) view.findViewById(R.id.text_company);
		m_imageHead = (ImageView) view.findViewById(R.id.image_head);
		m_layoutPersonInfo = (RelativeLayout) view.findViewById(R.id.layout_person_info);
		m_layoutMyDepartment = (RelativeLayout) view.findViewById(R.id.layout_my_department);
		m_layoutSet = (RelativeLayout) view.findViewById(R.id.layout_set);
		m_layoutContactService = (RelativeLayout) view.findViewById(R.id.layout_contact_service);
		m_textHeaderTitle.setText("我");

		m_application = (MyApplication) getActivity().getApplication();

		ImsUserModel imsUserModel = m_application.GetCacheInstance().getImsUserModel();
		// With no cached user the name and company keep their layout text.
		if (imsUserModel != null) {
			m_textName.setText(imsUserModel.m_strRealName);
			m_textCompany.setText(imsUserModel.m_strCompanyName);
		}
		ShowHeadImage();

		m_layoutPersonInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult.
				startActivityForResult(intent, REQUEST_PERSON_INFO);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		m_layoutMyDepartment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), MyDepartmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		m_layoutSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SetSysActivity.class);
				// Also started for a result, because a logout there must be handled here.
				startActivityForResult(intent, REQUEST_SET_SYS);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		m_layoutContactService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), ContactServiceActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		return view;
	}

	/**
	 * 头像地址带修改时间，换过头像后地址随之改变
	 */
	private void ShowHeadImage() {
		// Reads the cache again rather than keeping the user from onCreateView, so an edit time
		// changed by the profile screen is picked up.
		ImsUserModel imsUserModel = m_application.GetCacheInstance().getImsUserModel();
		if (imsUserModel != null) {
			ImageLoader.getInstance().displayImage(ResponseSuccess.HTTPURL + "user/headericon/"
					+ imsUserModel.m_ulUserID + "/" + imsUserModel.m_ulEdittime, m_imageHead);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the head image is refreshed on result 120; name and company stay as first drawn.
		if (requestCode == REQUEST_PERSON_INFO && resultCode == 120) {
			//头像已修改
			ShowHeadImage();
		} else if (requestCode == REQUEST_SET_SYS && resultCode == 100) {
			//已退出登录：断开服务器连接，回到登录界面
			m_application.Logout();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			// Finishing the host activity keeps Back on the login screen from returning to the
			// logged-in screens.
			getActivity().finish();
		}
	}
}

/*
 * Team-management screen that shows the team name and offers three actions: rename, manage members
 * and share an invite. onCreate builds an invite link and text from the cached user and the "name"
 * and "id" extras. It then registers QQ, QZone, WeChat, WeChat Moments and Sina handlers with one
 * Umeng UMSocialService and gives each platform its share content. The rename and member screens
 * are started for a result with request code 100. onActivityResult updates the shown name when
 * result code 20 returns and passes every result to the SSO handler registered for that request
 * code.
 */
package cn.im.contact.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.ResponseSuccess;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 部门管理信息
 */
public class DepartmentManageActivity extends BaseActivity {

	private TextView m_textHeadTitle;
	private TextView m_textBack;
	private TextView m_textName;

	private RelativeLayout m_layoutManage;
	private RelativeLayout m_layoutShare;
	private RelativeLayout m_layoutTeamName;

	private String m_strName;
	private String m_strInviteUrl;
	private String m_strInviteContent;
	private long m_ulDepartmentID;
	private UMSocialService mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_manage);

		m_textHeadTitle = (TextView) findViewById(R.id.text_title);
		m_textName = (TextView) findViewById(R.id.text_team_name);
		m_textBack = (TextView) findViewById(R.id.text_back);

		m_strName = getIntent().getStringExtra("name");
		// The ID arrives under "id" here, but it is handed to the child screens under
		// "departmentid"; it defaults to 0 when absent.
		m_ulDepartmentID = getIntent().getLongExtra("id", 0);

		// The trailing spaces are added only here; a name returned from renaming is shown without
		// them.
		m_textName.setText(m_strName + "    ");
		m_textHeadTitle.setText("团队管理");
		m_textBack.setVisibility(View.VISIBLE);

		m_layoutManage = (RelativeLayout) findViewById(R.id.layout_manage);
		m_layoutShare = (RelativeLayout) findViewById(R.id.layout_share);
		m_layoutTeamName = (RelativeLayout) findViewById(R.id.layout_team_name);

		// The Init methods below add platforms and content to this same service instance, so it
		// must be fetched before they run.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		mController
				.setShareImage(new UMImage(DepartmentManageActivity.this, R.drawable.logo));

		MyApplication application = (MyApplication) this.getApplication();
		ImsUserModel model = application.GetCacheInstance().getImsUserModel();
		// Like InviteActivity's links: the user ID, "&&" and this team's ID follow INVITEURL.
		m_strInviteUrl = ResponseSuccess.INVITEURL + model.m_ulUserID + "&&" + m_ulDepartmentID;

		// For real name A and team B this gives "A已经加入B，邀请您也加入我们，点击立即加入:" followed by the invite
		// link.
		m_strInviteContent = String.format(
				"%s已经加入%s，邀请您也加入我们，点击立即加入:%s",
				model.m_strRealName, m_strName, m_strInviteUrl);

		// 设置分享内容
		InitQQ();
		// Every Init method reads m_strInviteContent and m_strInviteUrl, so they must run after
		// both are built.
		InitWexin();
		InitSina();
	
		m_layoutTeamName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(DepartmentManageActivity.this,
						DepartmentUpdateNameActivity.class);
				intent.putExtra("name", m_strName);
				intent.putExtra("departmentid", m_ulDepartmentID);
				// The rename and member screens share request code 100; only the result code
				// decides whether a new name is taken.
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);

			}
		});

		m_layoutManage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(DepartmentManageActivity.this,
						DepartmentManageMemberActivity.class);
				intent.putExtra("name", m_strName);
				intent.putExtra("departmentid", m_ulDepartmentID);
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);

			}
		});

		m_layoutShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens the share panel for the platforms registered by the Init methods, using
				// the content each one set.
				mController.openShare(DepartmentManageActivity.this, false);
			}
		});

		m_textBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The back text and the back key both finish with the same reverse slide
				// animation.
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isExit = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);

			isExit = true;

		} else {

			isExit = super.onKeyDown(keyCode, event);

		}

		return isExit;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 20 carries a new name in the "name" extra; other codes leave the shown
		// name unchanged.
		if (resultCode == 20) {

			m_strName = data.getStringExtra("name");
			m_textName.setText(m_strName);
		}
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		// A request code that belongs to no SSO platform, such as 100 from the child screens,
		// gives null and is skipped.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * @Description: 设置微信平台分享信息
	 */
	private void InitWexin() {

		String appId = "YOUR_WX_APP_ID";
		String appSecret = "YOUR_WX_APP_SECRET";

		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(DepartmentManageActivity.this,
				appId, appSecret);
		// The chat handler and the Moments handler below are built with the same ID and secret.
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(
				DepartmentManageActivity.this, appId, appSecret);
		// setToCircle makes this second handler post to WeChat Moments rather than to a single
		// chat.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 设置微信好友分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();

		// 设置分享文字
		weixinContent.setShareContent(m_strInviteContent);

		// 设置title
		weixinContent.setTitle("易通");

		// 设置分享图片
		weixinContent.setShareImage(new UMImage(DepartmentManageActivity.this,
				R.drawable.weixin_logo));

		// 设置分享内容跳转URL
		weixinContent.setTargetUrl(m_strInviteUrl);
		// Each setShareMedia call gives the content for that content type's platform; the Moments
		// content follows the same pattern.
		mController.setShareMedia(weixinContent);

		// 设置分享微信朋友圈内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(m_strInviteContent);
		// 设置朋友圈title
		circleMedia.setTitle("易通");
		circleMedia.setShareImage(new UMImage(DepartmentManageActivity.this,
				R.drawable.weixin_logo));
		circleMedia.setTargetUrl(m_strInviteUrl);
		mController.setShareMedia(circleMedia);
	}

	/**
	 * @Description: 设置手机QQ平台分享信息
	 */
	private void InitQQ() {

		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 设置手机QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(
				DepartmentManageActivity.this, appId, appKey);
		// The QQ and QZone handlers share one ID and key, and each is added to the SDK separately.
		qqSsoHandler.addToSocialSDK();

		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(
				DepartmentManageActivity.this, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();

		// 设置分享内容
		QQShareContent qqShareContent = new QQShareContent();

		// 设置分享信息
		qqShareContent.setShareContent(m_strInviteContent);

		// 设置分享标题
		qqShareContent.setTitle("易通");

		// QQ uses the plain logo, QZone the large logo and the WeChat entries the WeChat logo.
		qqShareContent.setShareImage(new UMImage(DepartmentManageActivity.this,
				R.drawable.logo));

		// 设置分享内容跳转URL
		qqShareContent.setTargetUrl(m_strInviteUrl);
		mController.setShareMedia(qqShareContent);

		// 设置QQ空间分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		// 设置分享文字
		qzone.setShareContent(m_strInviteContent);
		// 设置分享内容的标题
		qzone.setTitle("易通");
		// 设置分享图片
		qzone.setShareImage(new UMImage(DepartmentManageActivity.this,
				R.drawable.big_logo));
		// 设置点击消息的跳转URL
		qzone.setTargetUrl(m_strInviteUrl);

		mController.setShareMedia(qzone);
	}

	/**
	 * @Description: 设置新浪平台分享信息
	 */
	private void InitSina() {

		// Sina gets only an SSO handler and no Sina-specific share content in this class.
		mController.getConfig().setSsoHandler(
				new SinaSsoHandler(DepartmentManageActivity.this));

	}

}

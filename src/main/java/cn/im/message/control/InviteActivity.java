/*
 * An invitation screen that shares a join link to WeChat Moments or QQ through the Umeng social
 * SDK, opens the join records, and, for the company creator, opens contact import. onCreate
 * registers the WeChat-circle and QQ handlers with the SDK before any click can post a share. It
 * also reads the cached user model whose id and department id go into the share link. Each share
 * click builds a message, sets it as the controller's media and posts it, reporting start,
 * success, cancel or failure with toasts.
 */
package cn.im.message.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.net.ResponseSuccess;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;

public class InviteActivity extends BaseActivity 
{
	private TextView          m_textTitle;
	private TextView 		  m_textBack;
	private RelativeLayout    m_layoutWeChat;
	private RelativeLayout    m_layoutQQ;
	private RelativeLayout 	  m_layoutImport;
	private RelativeLayout    m_layoutInvite;
	private MyApplication     m_application;
	/**
	 * User model from the application cache, read once in onCreate; share clicks use its user id,
	 * department id, real name and company name.
	 */
	private ImsUserModel 	  m_imsUserModel;
	/**
	 * Social service shared by both share buttons; each click replaces its share media before
	 * posting.
	 */
	private UMSocialService   m_controller;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		m_textTitle    = (TextView)findViewById(R.id.text_title);
		m_textBack     = (TextView)findViewById(R.id.text_back);
		m_layoutWeChat = (RelativeLayout)findViewById(R.id.layout_wechat);
		m_layoutQQ 	   = (RelativeLayout)findViewById(R.id.layout_qq);
		m_layoutInvite = (RelativeLayout)findViewById(R.id.layout_invite_record);
		m_layoutImport = (RelativeLayout)findViewById(R.id.layout_import_contact);
		m_textTitle.setText("邀请");
		m_textBack.setVisibility(View.VISIBLE);
		m_application   = (MyApplication)getApplication();
		m_imsUserModel  = m_application.GetCacheInstance().getImsUserModel();
		
		m_controller = UMServiceFactory.getUMSocialService("com.umeng.share");
		m_controller.setShareImage(new UMImage(InviteActivity.this, R.drawable.logo));
		
		// Registers both platform handlers with the SDK here, before any share click can post to
		// WeChat Moments or QQ.
		InitWexin();
		InitQQ();
		
		//判断当前的是管理员
		if(m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyCreator == m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID
				&& m_application.m_IMCImpl.GetLocalUserModel().m_ulCompanyCreator != 0
				&& m_application.m_IMCImpl.GetLocalUserModel().m_ulUserID != 0)
		{
			// Shown only when the local user is the company creator and both ids are nonzero. For
			// example, creator 0 and user 0 are equal, but the entry is not made visible here.
			m_layoutImport.setVisibility(View.VISIBLE);
		}
				
		//返回键单击事件
		m_textBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				InviteActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_layoutInvite.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(InviteActivity.this, InviteRecordListActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutWeChat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The link is INVITEURL followed by the user id, "&&" and the department id; for
				// example, user 12 in department 5 gives INVITEURL + "12&&5".
				String strShareUrl = ResponseSuccess.INVITEURL + m_imsUserModel.m_ulUserID + "&&" + m_imsUserModel.m_ulCompanyDepartmentId;
				// A null company name becomes an empty string, so the message never shows the word
				// null.
				String strShareContent = String.format("%s已经加入%s，邀请您也加入我们，点击立即加入:%s", 
										  m_imsUserModel.m_strRealName, 
										  m_imsUserModel.m_strCompanyName != null ? m_imsUserModel.m_strCompanyName:"",
										  strShareUrl);
				CircleShareContent wxCircle = new CircleShareContent();
				// 设置微信朋友圈分享内容
				wxCircle.setShareContent(strShareContent);
				// 设置朋友圈title
				wxCircle.setTitle("易通");
				wxCircle.setShareImage(new UMImage(InviteActivity.this, R.drawable.weixin_logo));
				wxCircle.setTargetUrl(strShareUrl);
				m_controller.setShareMedia(wxCircle);
				
				// The callback maps codes to toasts: the success code shows success, 40000 is
				// treated as a user cancel, and -101 adds a no-authorization note to the failure
				// toast. Any other code shows a plain failure.
				m_controller.postShare(InviteActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE,
						new SocializeListeners.SnsPostListener() 
					{
								@Override
								public void onStart()
								{
									Toast.makeText(InviteActivity.this, "开始分享.", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) 
								{
									if (eCode == StatusCode.ST_CODE_SUCCESSED) 
									{
										Toast.makeText(InviteActivity.this, "分享成功.", Toast.LENGTH_SHORT).show();
									}
									else if(eCode == 40000)		//取消  直接返回的命令状态码
									{
										Toast.makeText(InviteActivity.this, "取消分享.", Toast.LENGTH_SHORT).show();
									}
									else
									{
										String eMsg = "";
										if (eCode == -101) 
										{
											eMsg = "没有授权";
										}
										Toast.makeText(InviteActivity.this,"分享失败" + eMsg, Toast.LENGTH_SHORT).show();
									}
								}
							});
			}
		});
		
		m_layoutQQ.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Builds the same link and message as the WeChat path.
				String strShareUrl = ResponseSuccess.INVITEURL + m_imsUserModel.m_ulUserID + "&&" + m_imsUserModel.m_ulCompanyDepartmentId;
				String strShareContent = String.format("%s已经加入%s，邀请您也加入我们，点击立即加入:%s", 
										  m_imsUserModel.m_strRealName, 
										  m_imsUserModel.m_strCompanyName != null ? m_imsUserModel.m_strCompanyName:"",
										  strShareUrl);
				
				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.setShareContent(strShareContent);
				qqShareContent.setTitle("易通");
				qqShareContent.setTargetUrl(strShareUrl);
				qqShareContent.setShareImage(new UMImage(InviteActivity.this, R.drawable.logo));
				m_controller.setShareMedia(qqShareContent);
				
				// Only success and -101 are distinguished here; every other code, including 40000,
				// falls into the failure toast.
				m_controller.postShare(InviteActivity.this, SHARE_MEDIA.QQ,
						new SocializeListeners.SnsPostListener() 
					{
								@Override
								public void onStart()
								{
									Toast.makeText(InviteActivity.this, "开始分享.",
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) 
								{
									if (eCode == StatusCode.ST_CODE_SUCCESSED) 
									{
										Toast.makeText(InviteActivity.this, "分享成功.", Toast.LENGTH_SHORT).show();
									}
									else 
									{
										String eMsg = "";
										if (eCode == -101) 
										{
											eMsg = "没有授权";
										}
										Toast.makeText(InviteActivity.this,"分享失败" + eMsg, Toast.LENGTH_SHORT).show();
									}
								}
							});
			}
		});
		
		m_layoutImport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(InviteActivity.this, ImportContactsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	/**
	 * Registers a WeChat handler aimed at the Moments (circle) target, using the app id and secret
	 * held in these locals.
	 */
	private void InitWexin()
	{
		// 添加微信平台
		String appId  = "YOUR_WECHAT_APP_ID";
		String secret = "YOUR_WECHAT_APP_SECRET";
		
		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, secret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	/**
	 * Registers the QQ single-sign-on handler with the app id and key held in these locals.
	 */
	private void InitQQ()
	{
		String appID = "YOUR_QQ_APP_ID";
		String appSecret = "YOUR_QQ_APP_KEY";
		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appID,appSecret);
		qqSsoHandler.addToSocialSDK();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed after finishing with the slide-out animation; other keys go to
		// the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

}

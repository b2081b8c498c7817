/*
 * Runs the settings screen: it opens the about and account-security screens, deletes cached
 * picture and recording files, logs the user out and checks for a newer app version. onCreate
 * registers the activity as a packet listener on the application's shared m_responseSuccess, and
 * onDestroy removes it. A version check runs in a fixed order. A click creates m_appUpdate, then
 * GetVersion queues a request tagged "getappversion". The reply goes through OnHttpRequestSuccess
 * and OnSuccess, which split it into CmdPacket objects. OnC2SReceivedPacket sends the matching
 * packet to OnFetchAppVersionInfo, which compares version codes.
 */
package cn.im.personal.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.AppUpdate;
import cn.im.app.MyApplication;
import cn.im.login.UserLoginUtil;
import cn.im.main.BaseActivity;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.util.CMTool;
import cn.im.util.DBMgr;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.igexin.sdk.PushManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetSysActivity extends BaseActivity implements IHttpRequest
{
	private MyApplication m_applicaton;
	private RequestQueue m_queue;
	private TextView m_textHeadTilte;
	private TextView m_textBack;
	private TextView m_textUpdate;
	private RelativeLayout m_layoutClear;
	private RelativeLayout m_layoutAbout;
	private RelativeLayout m_layoutsecurity;
	private RelativeLayout m_layoutCheckUpdate;
	private Button m_btnLogonOut;
	/**
	 * Set only when the check-update row is clicked. The request is queued right after that, so
	 * OnFetchAppVersionInfo can read it when a reply arrives.
	 */
	private AppUpdate m_appUpdate;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		
		m_textHeadTilte = (TextView)findViewById(R.id.text_title);
		m_textBack = (TextView)findViewById(R.id.text_back);
		m_textUpdate = (TextView)findViewById(R.id.text_update);
		m_layoutClear = (RelativeLayout)findViewById(R.id.set_clear_layout);
		m_layoutAbout = (RelativeLayout)findViewById(R.id.set_about_layout);
		m_layoutCheckUpdate = (RelativeLayout)findViewById(R.id.layout_checkupdate);
		m_layoutsecurity = (RelativeLayout)findViewById(R.id.layout_security);
		m_btnLogonOut = (Button)findViewById(R.id.set_logout_btn);
		
		m_textHeadTilte.setText("设置");
		m_textBack.setVisibility(View.VISIBLE);
		
		m_applicaton = (MyApplication)getApplication();
		m_queue = m_applicaton.getmRequestQueue();
		// The RemovePacketNotifyListener call in onDestroy undoes this registration.
		m_applicaton.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_layoutAbout.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				startActivity(new Intent(SetSysActivity.this, AboutActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				
			}
		});
		m_textBack.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_layoutsecurity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SetSysActivity.this,AccountSecurityActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				
			}
		});
		m_layoutClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SetSysActivity.this);
				builder.setTitle("清空缓存");
				builder.setMessage("清空缓存数据？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClearData();
						Toast toast = Toast.makeText(SetSysActivity.this, "清除成功", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			}
		});
		
		m_btnLogonOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SetSysActivity.this);
				builder.setTitle("退出登录");
				builder.setMessage("退出当前用户登录？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Logout runs in this order: stop the push service, clear cached login
						// data, reset the application data, drop every packet listener, store the
						// password for the last user, then close.
						PushManager.getInstance().stopService(SetSysActivity.this);
						
						//清楚缓存数据
						UserLoginUtil util = new UserLoginUtil(SetSysActivity.this);
						util.ClearCacheData();
						
						m_applicaton.InitAppData();
						m_applicaton.m_responseSuccess.ClearAllPacketNotifylistener();
						
						//设置空密码
						DBMgr.UpdateLastLoginUser(DBMgr.GetLastLoginUsername(), "");
						
						// Result code 100 is returned only from a confirmed logout. Leaving by the
						// back arrow or the back key sets no result.
						setResult(100);
						finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			
			}
		});
		m_layoutCheckUpdate.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				// Obtained before GetVersion so that the reply handler has an AppUpdate to compare
				// against.
				m_appUpdate = AppUpdate.GetInstance(SetSysActivity.this);
				
				GetVersion();
			}
		});
		//是否显示更新图标 
		if (AppUpdate.m_bNewVersion) {
			m_textUpdate.setVisibility(View.VISIBLE);
		} else {
			m_textUpdate.setVisibility(View.GONE);
		}
	}
	private void GetVersion()
	{
		JsonArrayRequest request = m_applicaton.m_responseSuccess.GetVersion();
		// This tag lets onKeyDown cancel the request if the user leaves before it completes.
		request.setTag("getappversion");
		m_queue.add(request);
	}
	private void ClearData()
	{
		// File deletion runs on a background thread. The success toast is shown at once, before
		// deletion has finished.
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				File pFile = new File(CMTool.PIC_DIR);
				File ff[] = pFile.listFiles();
				// listFiles returns null when the directory is missing or is not a directory, and
				// then the loop is skipped. Only regular files at the top level are deleted;
				// subdirectories are left in place.
				if (ff != null)
				{
					for (File f : ff)  
					{  
						if (f.isFile())
						{
							f.delete();
						}
					} 
				}
				
				pFile = new File(CMTool.RECORD_DIR);
				ff = pFile.listFiles();
				if (ff != null)
				{
					for (File f : ff)  
					{  
						if (f.isFile())
						{
							f.delete();
						}
					} 
				}
			}
		}).start();
		
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Cancels any version request still queued, then closes the screen.
			m_queue.cancelAll("getappversion");
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		 
		// The event is still passed to the superclass, even for the back key.
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) 
	{
		JSONObject object=null;
		String strResult="";
		try
		{
			// The reply must be an array whose first object has "tag" and "result". Other tags are
			// ignored. Any exception, such as an empty array or a missing key, goes to OnFailed.
			// At that point strResult is still "" if "result" was never read.
			object=jsonArray.getJSONObject(0);
			String strtag=object.getString("tag");
			if(strtag.equals("getappversion"))
			{
				strResult = object.getString("result");
				OnSuccess(strResult);
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			OnFailed(strResult);
		}
	}
	private void OnSuccess(String strResult) throws JSONException
	{
		// The result string must itself be a JSON array of packet strings. An entry that fails to
		// parse or dispatch is skipped with continue. For example, with two entries where the
		// first throws, the second is still handled.
		JSONArray cmdArray=new JSONArray(strResult);
        for(int i=0;i<cmdArray.length();i++)
        {
        	try
        	{
        		String strPacket=cmdArray.getString(i);
				CmdPacket cmdPacket=new CmdPacket();
				cmdPacket.SetString(strPacket);
				OnC2SReceivedPacket(cmdPacket);
        	}
        	catch(Exception e)
        	{
        		continue;
        	}
        }
	}
	private void OnFailed(String strResult)
	{	
		
	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) 
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		// Only the XNS_IM / FETCH_APP_VERSION_INFO packet is acted on. All other packets are
		// ignored.
		if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_APP_VERSION_INFO")) 
		{
			OnFetchAppVersionInfo(InCmdPacket);
		}
	}
	private void OnFetchAppVersionInfo(CmdPacket inCmdPacket) 
	{
		String strVersion = inCmdPacket.GetAttrib("appversion");
		String strCode = inCmdPacket.GetAttrib("vercode");
		String strMessage = inCmdPacket.GetAttrib("message");
		String strAppUrl = inCmdPacket.GetAttrib("appurl");
		// A missing or empty "vercode" ends the check with no dialog at all.
		if (null == strCode ||strCode.equals(""))
		{
			return;
		}
		int nCode =  m_appUpdate.GetVerCode();
		// Codes are compared as integers. With a local code of 5 and a server code of 7, the
		// update prompt is shown; with 7 and 7, the "already latest" dialog appears. A non-numeric
		// code throws NumberFormatException, and the OnSuccess loop then skips that packet.
		if(nCode<Integer.parseInt(strCode))
		{
			m_appUpdate.SetNewVersion(true, Integer.parseInt(strCode), strVersion, strAppUrl, strMessage);
			m_appUpdate.ShowUpdate(getWindow().getDecorView(), SetSysActivity.this);
		}
		else 
		{
			new AlertDialog.Builder(SetSysActivity.this).setTitle("提示").setMessage("您的软件已经是最新版啦!").setPositiveButton("确定", null).show();
		}
	}
	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{
		
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_applicaton.m_responseSuccess.RemovePacketNotifyListener(this);
	}
}

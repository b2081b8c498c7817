/*
 * Launch screen that routes the user: on first boot it opens FirstWelcome after two seconds, with
 * missing stored credentials or no cached user it opens LoginActivity, and otherwise it logs in
 * again through WelcomeUtil with the stored username and password. Replies reach
 * OnHttpRequestSuccess, which splits the JSON array into command packets; a FETCH_USER_LOGIN
 * packet caches the user, requests company departments and users and starts the TCP connection.
 * JumpNextPage, the WelcomeInter callback, opens MainActivity after one second, a failed request
 * returns to LoginActivity and a network error only shows a toast.
 */
package cn.im.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.data.ImsUserModel;
import cn.im.main.BaseActivity;
import cn.im.main.FirstWelcome;
import cn.im.main.MainActivity;
import cn.im.net.CmdPacket;
import cn.im.util.CacheData;
import cn.im.util.DBMgr;
import cn.im.util.SetMgr;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class Welcome extends BaseActivity implements WelcomeUtil.WelcomeInter
{	
	private Timer m_timer;
	private MyApplication m_app;
	private CacheData m_cache;
	private TextView m_textLogin;
	private ImsUserModel m_imsUserModel;
	private WelcomeUtil m_welcomeUtil;
	private ProgressDialog m_progressDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// Disk and network access on this thread is logged; the VM policy below ends the process
		// on a leaked SQLite object because penaltyDeath is set.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build();
		StrictMode.setVmPolicy(vmPolicy);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        
        m_textLogin = (TextView)findViewById(R.id.text_login);
        m_textLogin.setVisibility(View.GONE);
        m_cache = new CacheData(this);
        m_imsUserModel = m_cache.getImsUserModel();
        // Defaults to true, so a device with no stored flag counts as first boot; this class never
        // writes the flag.
        boolean bIsFirstBoot = SetMgr.GetBoolean("firstboot", true);
        if(bIsFirstBoot){
        	Handler handler = new Handler();
			handler.postDelayed(new Runnable() { 
			    public void run() {
			    	Intent intent = new Intent(Welcome.this,FirstWelcome.class);
					startActivity(intent);	
					Welcome.this.finish();				
			    }
			}, 2000);			
        }else{
        	if (DBMgr.GetLastLoginUsername()==null
        			||DBMgr.GetLastLoginUsername().equals("")
        			||DBMgr.GetLastLoginUserpwd()==null
        			||DBMgr.GetLastLoginUserpwd().equals("")
        			|| m_imsUserModel == null){
        		if (m_imsUserModel == null) {
        			// Without a cached user the stored password is blanked and the username kept,
        			// so later launches fail the check above until a password is stored again.
        			DBMgr.UpdateLastLoginUser(DBMgr.GetLastLoginUsername(), "");
        		}
        		
        		Intent intent = new Intent(this,LoginActivity.class);
        		startActivity(intent);
        		finish();
        	} else {
        		// Password comes first, then username, matching Login's parameter order.
        		Login(DBMgr.GetLastLoginUserpwd(), DBMgr.GetLastLoginUsername());
        	}        	       	
        }   
    }

	private void Login(String szPassword,String szUsername) {
		// m_app and m_welcomeUtil are set only here, and the packet and HTTP callbacks below use
		// both.
		m_app = (MyApplication)this.getApplication();
		m_welcomeUtil = new WelcomeUtil(this);
		m_welcomeUtil.SetLoginInter(this);
		m_welcomeUtil.UserLogin(szUsername, szPassword);
	}
	
	/**
	 * 接收成功
	 * 分类
	 * */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_USER_LOGIN")) {
				OnLogin(InCmdPacket);
			} else if(szCmd.equals("FETCH_USER_LOGIN_JOIN")){
				OnFetchUserLoginJoin(InCmdPacket);
			}
		}
	}

	/**
	 * 登陆
	 * */
	private void OnLogin(CmdPacket inCmdPacket) {
		ImsUserModel imsUserModel = new ImsUserModel();
		// Caching the user lets later launches find a model and take the automatic login path.
		m_app.m_IMCImpl.PopCmdPacketToImsLocalUserModel(inCmdPacket, imsUserModel);
		m_cache.SetImsUserModel(imsUserModel);
		
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
		}
		
		m_welcomeUtil.GetDepartmentsAndUsersByCompanyid();
		m_welcomeUtil.TcpConnect();
	}
	
	private void OnFetchUserLoginJoin(CmdPacket InCmdPacket)
	{
		m_app.m_IMCImpl.GetUnOperationMsgList().add(InCmdPacket);
	}
	
	/**
	 * 登陆成功 
	 * */
	public void OnHttpRequestSuccess(JSONArray result) {
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
		}
		// A failing element is skipped and the rest still run, so the login packet is handled even
		// if others fail.
		for (int i = 0; i < result.length(); i++) {
			try {
				
				String strCMD = result.getString(i);
				CmdPacket inCmdPacket=new CmdPacket();
				inCmdPacket.SetString(strCMD);				
				OnC2SReceivedPacket(inCmdPacket);
			} catch (Exception e){
			}
		}
	}

	/**
	 * 登陆失败, 进入登陆界面 
	 * */
	public void OnHttpRequestError(String szErrorMsg) {
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
		}
		
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);				
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		finish();
		
		m_welcomeUtil.RemovePacketNotify();
	}

	/**
	 * 异常错误
	 * */
	public void OnHttpError() {
		// Unlike a failed request, a network error keeps the user on this screen.
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
		}
		Toast toast = Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT);	
		toast.show();
	}
	
	@Override
	public void JumpNextPage() {
		// Timer runs its task on a background thread after one second; the task opens MainActivity
		// and then cancels the timer so its thread ends.
		m_timer = new Timer();
		m_timer.schedule(new TimerTask() {
			@Override
    		public void run() {
				Intent intent = new Intent(Welcome.this, MainActivity.class);
				startActivity(intent);
				Welcome.this.finish();
				
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				
				m_timer.cancel();
			}
		}, 1000);
	}
}

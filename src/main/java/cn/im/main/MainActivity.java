package cn.im.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.AppUpdate;
import cn.im.app.MyApplication;
import cn.im.contact.control.UserChatActivity;
import cn.im.data.ImsUserModel;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.net.IPacketNotify;
import cn.im.util.SetMgr;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.igexin.sdk.PushManager;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener,IHttpRequest,IPacketNotify{
	
	/**
	 * 监听网络变化的Receiver
	 */
	private NetworkStateReceiver m_receiver;
	private RequestQueue m_queue;
	private AppUpdate m_appUpdate;
	
	/**
	 * 主页面布局对象
	 */
	private LinearLayout m_layoutMainPage;
	
	/**
	 * 联系人布局对象
	 */
	private LinearLayout m_layoutContact;

	/**
	 * 应用布局对象
	 */
	private LinearLayout m_layoutApp;
	
	/**
	 * 我的页面布局对象
	 */
	private LinearLayout m_layoutMy;
	
	/**
	 * 主页面图片对象
	 */
	private ImageView m_imageMainPage;
	
	/**
	 * 联系人图片对象
	 */
	private ImageView m_imageContact;
	
	/**
	 * 应用图片对象
	 */
	private ImageView m_imageApp;
	
	/**
	 * 我的信息图片对象
	 */
	private ImageView m_imageMy;
	
	/**
	 * 页面文本对象
	 */
	private TextView m_textMainPage;

	/**
	 * 联系人文本对象
	 */
	private TextView m_textContact;
	
	/**
	 * 应用文字对象
	 */
	private TextView m_textApp;
	
	/**
	 * 我的信息文本对象
	 */
	private TextView m_textMy;
	
	/**
	 * 消息数量文本对象
	 */
	private TextView m_textMessageCount;
	
	/**
	 * Fragment管理对象的实例
	 */
	private FragmentManager fragmentManager;
	
	/**
	 * 主页面的Fragment
	 */
	private MainPageFragment m_fragmentMainPage;
	
	/**
	 * 联系人的Fragment
	 */
	private ContactFragment m_fragmentContact;
	
	/**
	 * 应用的Fragment
	 */
	private AppFragment		m_fragmentApp;
	
	/**
	 * 我的信息的Fragment
	 */
	private MyFragment m_fragmentMy;
	
	/*
	 * 应用局部变量
	 */
	private MyApplication m_application;
	
	/*
	 * 当前页面索引
	 */
	private int m_nPosition;
	
	private ProgressDialog m_progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						        .detectDiskReads()
						        .detectDiskWrites()
						        .detectNetwork()   // 这里可以替换为detectAll()
						        .penaltyLog()
						        .build()); 
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
						        .detectLeakedSqlLiteObjects()
						        .penaltyLog()
						        .penaltyDeath()
						        .build()); 
		
		//初始化bottombar的相关控件
		InitView();
		
		//获取Application
		m_application = (MyApplication)getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);//注册监听网络是否成功
		m_application.AddPacketNotifyListener(this);
		
		PushManager.getInstance().initialize(this.getApplicationContext());
		
		//获取fragment的管理器实例
		fragmentManager = getSupportFragmentManager();
		//设置Tab切换
		SetTabSelection(0);
		//检测更新只有当超过最后一次更新时间足够天数才开始更新
		long ulLastTime = SetMgr.GetLong("lastUpdateTime",0);
		//超过一天再更新
		if(ulLastTime + 24 * 60 * 60 * 1000 < System.currentTimeMillis())
		{
			ulLastTime = System.currentTimeMillis();
			SetMgr.PutLong("lastUpdateTime",ulLastTime);
			new Handler().postDelayed(new Runnable() {
				public void run() {  
					m_appUpdate = AppUpdate.GetInstance(MainActivity.this);
					GetVersion();
				} 
			},5000 );
		}
		
		
		//注册网络监听Receiver
		m_receiver = new NetworkStateReceiver(m_application);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(m_receiver, filter);
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String szType = intent.getStringExtra("type");
		long ulID = intent.getLongExtra("id", 0);
		if(szType != null)
		{
			if(szType.equals("networkerror"))
			{
				//检测当前网络状况，如果还没有网络就直接提示网络错误，如果有网络就直接重新登录，并显示进度条
				if(m_progressDialog == null)
				{
					//直接重新登录即可，登录失败则提示网络不可用，否则显示进度条
					//以本次会话的ssid和版本号重新登录
					if(m_application.Login(SetMgr.GetString("config", ""), AppUpdate.GetVerName(this)) == false)
					{
						Toast toast = Toast.makeText(this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					else
					{
						m_progressDialog = new ProgressDialog(this);
						m_progressDialog.setMessage("网络连接失败，重新登录中...");
						m_progressDialog.setCancelable(false);
						m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						m_progressDialog.show();
					}
				}
				else
				{
					//以本次会话的ssid和版本号重新登录
					m_application.Login(SetMgr.GetString("config", ""), AppUpdate.GetVerName(this));
				}
				
			}
			else
			{
				//打开对应用户的聊天窗口
				List<ImsUserModel> listMembers = m_application.GetCacheInstance().GetAllMember();
				if(listMembers != null)
				{
					ImsUserModel imsUserInfo = m_application.GetCacheInstance().getUserModelByID(ulID, listMembers);
					if(imsUserInfo != null)
					{
						Intent newIntent = new Intent(MainActivity.this,UserChatActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.zhenghe.ImsUserInfo", imsUserInfo);//序列化，将对象传递给下一个Activity
						newIntent.putExtras(bundle);
						startActivity(newIntent);
					}
				}
			}
		}
	}
	
	private void GetVersion()
	{
		//联网获取数据
		JsonArrayRequest request = m_application.m_responseSuccess.GetVersion();
		request.setTag("getversion");
		m_queue.add(request);
	}


	/*
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * 控件初始化
	 */
	private void InitView(){
		m_layoutMainPage = (LinearLayout) findViewById(R.id.layout_main_page);
		m_layoutContact = (LinearLayout) findViewById(R.id.layout_contact);
		m_layoutApp = (LinearLayout) findViewById(R.id.layout_app);
		m_layoutMy = (LinearLayout) findViewById(R.id.layout_my);
		
		m_imageMainPage = (ImageView) findViewById(R.id.image_main_page);
		m_imageContact = (ImageView) findViewById(R.id.image_contact);
		m_imageApp = (ImageView) findViewById(R.id.image_app);
		m_imageMy = (ImageView) findViewById(R.id.image_my);
		
		m_textMainPage = (TextView) findViewById(R.id.text_main_page);
		m_textContact = (TextView) findViewById(R.id.text_contact);
		m_textApp = (TextView) findViewById(R.id.text_app);
		m_textMy = (TextView) findViewById(R.id.text_my);
		
		m_textMessageCount = (TextView) findViewById(R.id.text_messages_count);
		
		m_layoutMainPage.setOnClickListener(this);
		m_layoutContact.setOnClickListener(this);
		m_layoutApp.setOnClickListener(this);
		m_layoutMy.setOnClickListener(this);
	}
    /*
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	m_application.RemovePacketNotifyListener(this);
    	m_application.m_responseSuccess.RemovePacketNotifyListener(this);
    	if(m_progressDialog != null)
    		m_progressDialog.dismiss();
    	this.unregisterReceiver(m_receiver);
    	super.onDestroy();
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 根据传入的index参数来设置选中的tab页
	 * @param nIndex 每个tab页对应的下标，0表示主页面，1表示联系人，2表示应用，3表示我的信息界面
	 */
	private void SetTabSelection(int nIndex){
		//记录当前位置
		m_nPosition = nIndex;
		//重置状态颜色
		ClearSelection();
		//开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		//先隐藏所有的fragment，防止有多个fragment显示在界面上的情况
		HideFragments(transaction);
		switch (nIndex) 
		{
		case 0:
			m_imageMainPage.setImageResource(R.drawable.main1_on);
			m_textMainPage.setTextColor(getResources().getColor(R.color.im_blue_color));
			if(m_fragmentMainPage == null)
			{
				m_fragmentMainPage = new MainPageFragment();
				transaction.add(R.id.content, m_fragmentMainPage);
			}
			else
			{
				transaction.show(m_fragmentMainPage);
			}
			break;
			
		case 1:
			m_imageContact.setImageResource(R.drawable.main2_on);
			m_textContact.setTextColor(getResources().getColor(R.color.im_blue_color));
			if(m_fragmentContact == null)
			{
				m_fragmentContact = new ContactFragment();
				transaction.add(R.id.content, m_fragmentContact);
			}
			else
			{
				transaction.show(m_fragmentContact);
			}
			break;
			
		case 2:
			m_imageApp.setImageResource(R.drawable.main3_on);
			m_textApp.setTextColor(getResources().getColor(R.color.im_blue_color));
			if(m_fragmentApp == null)
			{
				m_fragmentApp = new AppFragment();
				transaction.add(R.id.content, m_fragmentApp);
			}
			else
			{
				transaction.show(m_fragmentApp);
			}
			break;

		case 3:
			m_imageMy.setImageResource(R.drawable.main4_on);
			m_textMy.setTextColor(getResources().getColor(R.color.im_blue_color));
			if(m_fragmentMy == null)
			{
				m_fragmentMy = new MyFragment();
				transaction.add(R.id.content, m_fragmentMy);
			}
			else
			{
				transaction.show(m_fragmentMy);
			}
			break;
		default:
			break;
		}
		
		// 提交事务
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * 清除掉所有的选中状态。
	 */
	private void ClearSelection(){
		m_imageMainPage.setImageResource(R.drawable.main1);
		m_textMainPage.setTextColor(getResources().getColor(R.color.navtext));
		m_imageContact.setImageResource(R.drawable.main2);
		m_textContact.setTextColor(getResources().getColor(R.color.navtext));
		m_imageApp.setImageResource(R.drawable.main3);
		m_textApp.setTextColor(getResources().getColor(R.color.navtext));
		m_imageMy.setImageResource(R.drawable.main4);
		m_textMy.setTextColor(getResources().getColor(R.color.navtext));
	}

	/**
	 * 隐藏掉所有Fragment，以防止重叠
	 * @param transaction
	 */
	private void HideFragments(FragmentTransaction transaction){
		if(m_fragmentMainPage != null){
			transaction.hide(m_fragmentMainPage);
		}
		if(m_fragmentContact != null){
			transaction.hide(m_fragmentContact);
		}
		if(m_fragmentApp != null){
			transaction.hide(m_fragmentApp);
		}
		if(m_fragmentMy != null){
			transaction.hide(m_fragmentMy);
		}
	}
	
	/**
	 * 为底部导航条设置事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) 
		{
		case R.id.layout_main_page:
			SetTabSelection(0);
			break;
		case R.id.layout_contact:
			SetTabSelection(1);
			break;
		case R.id.layout_app:
			SetTabSelection(2);
			break;
			
		case R.id.layout_my:
			SetTabSelection(3);
			break;
		default:
			break;
		}
	}

	/*
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//更新未读消息数量
		UpdateMessageCount(0);
	}
	
	/*
	 * 更新未读消息数量
	 */
	public void UpdateMessageCount(long nLeaveCount)
	{
		//获取未读消息数量
		int nCount = m_application.m_IMCImpl.GetMessageCount();
		if(nCount > 0)
		{
			m_textMessageCount.setVisibility(View.VISIBLE);
			if(nCount > 99)
				m_textMessageCount.setText("99");
			else
				m_textMessageCount.setText(nCount + "");
		}
		else
			m_textMessageCount.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        //使用SSO授权必须添加如下代码
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(arg0) ;
        if(ssoHandler != null)
        {
           ssoHandler.authorizeCallBack(arg0, arg1, arg2) ;
        }
	}


	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		String strResult = "";
    	try
    	{
    		JSONObject temp = jsonArray.getJSONObject(0);
        	String strTag = temp.getString("tag");
        	if(strTag.equals("getversion"))
        	{
        		strResult = temp.getString("result");
        		OnSuccess(strResult);
        	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		OnFailed(strResult);
    	}
	}

	private void OnFetchAppVersionInfo(CmdPacket inCmdPacket)
	{
		String strVersion = inCmdPacket.GetAttrib("appversion");
		String strCode = inCmdPacket.GetAttrib("vercode");
		String strMessage = inCmdPacket.GetAttrib("message");
		String strAppUrl = inCmdPacket.GetAttrib("appurl");
		//判断服务器版本号是否大于当前版本号，如果大于则提示更新
		if(strCode != null && !strCode.equals(""))
		{
			int nCode = m_appUpdate.GetVerCode();
			if(nCode < Integer.parseInt(strCode))
			{
				//弹框提示更新
				m_appUpdate.SetNewVersion(true, Integer.parseInt(strCode), strVersion, strAppUrl, strMessage);
				m_appUpdate.ShowUpdate(getWindow().getDecorView(),MainActivity.this);
			}
		}
	}
	private void OnSuccess(String strResult) throws JSONException
	{
		JSONArray jsonArray = new JSONArray(strResult);
		for(int i = 0; i < jsonArray.length(); i++) 
		{
			try
			{
				String strPacket = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(strPacket);
				OnC2SReceivedPacket(cmdPacket);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	private void OnFailed(String strResult)
	{
		
	}
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}


	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if(szXNS.equals("XNS_IM"))
		{
			if(szCmd.equals("FETCH_APP_VERSION_INFO"))
			{
				 OnFetchAppVersionInfo(InCmdPacket);
			}
			else if(szCmd.equals("LOGIN"))
			{
				OnLogin(InCmdPacket);
			}
		}
	}


	private void OnLogin(CmdPacket InCmdPacket) {
		int nRet = InCmdPacket.GetAttribUS("ret");
		if(nRet == 1)
		{
			//服务器连接成功
			if(m_progressDialog != null)
			{
				m_progressDialog.dismiss();
				m_progressDialog = null;
			}
		}
	}

}

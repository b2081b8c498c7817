/*
 * Keeps the process-wide chat connection and the alerts for incoming chat messages. onCreate
 * builds the shared helpers: the Volley queue, the listener list, the three managers, the cache
 * and the database. Login stores the SSID and version, replaces any open router and starts
 * connecting. When the router reports the connection, OnC2SConnect sends a LOGIN packet built from
 * those stored values. Each received packet goes to m_IMCImpl when its namespace is XNS_IM, then
 * to every registered listener, while SetIsChatNow/SetNotChatNow record the open conversation so
 * NotifyChat can skip the notification for it.
 */
package cn.im.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;

import cn.im.R;
import cn.im.config.Cmd;
import cn.im.config.Constants;
import cn.im.main.MainActivity;
import cn.im.net.CmdPacket;
import cn.im.net.EMMTC2SRouter;
import cn.im.net.IC2SNotify;
import cn.im.net.IPacketNotify;
import cn.im.net.ResponseSuccess;
import cn.im.util.CMTool;
import cn.im.util.CacheData;
import cn.im.util.DBMgr;
import cn.im.util.ImageLoaderConfig;
import cn.im.util.MyLog;
import cn.im.util.SetMgr;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyApplication extends Application implements  IC2SNotify{
	/**
	 * Non-null from Login until Logout, so IsLogin is already true while the connection is still
	 * being set up, before any LOGIN reply.
	 */
	public EMMTC2SRouter    m_router;
	private String m_c2sHost = Constants.ServerHost("203.0.113.28");
	private int    m_c2sPort = 5882;
	public String m_szSessionId = "";
	
	/**
	 * Written by Login and read later by OnC2SConnect, so Login must run before the router
	 * connects.
	 */
	private String m_szVersion;
	private String m_szSSID;
	private List<IPacketNotify> m_listener;
	private RequestQueue m_requestQueue;
	public ResponseSuccess m_responseSuccess;
	public IMCImpl m_IMCImpl;
	public GroupMgrCImpl m_GroupMgrImpl;
	public DepartMgrCImpl m_DepartMgrImpl;
	private CacheData m_cacheData;
	
	public String m_szLocationProvince = "";
	public String m_szLocationCity = "";
	public String m_szLocationDistrict = "";
	public double m_ulatitude = 0;
	public double m_ulongitude = 0;
	public String m_szUserAuth;
	public String m_szClinetID;
	private boolean m_bIsChatNow = false;
	/**
	 * Together with m_szChatType, identifies the conversation on screen; -1 and an empty type mean
	 * none is open.
	 */
	private long    m_ulChatID = -1;
	private String  m_szChatType = "";
	/**
	 * Time of the last sound or vibration alert, in CMTool.getUnixTime units; starting at 0 lets
	 * the first message always alert.
	 */
	private long m_ulLastNotifyTime = 0;
	/**
	 * These ids serve both as notification ids and as PendingIntent request codes.
	 */
	private static final int NOTIFY_CHAT_USER = 1;
	private static final int NOTIFY_CHAT_GROUP = 2;

	@Override
	public void onCreate() {
		super.onCreate();		
		//初始化应用目录
		CMTool.InitAppDir();
		//配置文件节点
		SetMgr.Init(this);
		MyLog.i(getClass().getName(), "Start");
		m_responseSuccess = new ResponseSuccess();
		m_requestQueue = Volley.newRequestQueue(this);	
		
		// Listeners register and leave from different components, also while a packet is being
		// handed out; each delivery goes over a snapshot of the list.
		m_listener = new CopyOnWriteArrayList<IPacketNotify>();
		m_IMCImpl = new IMCImpl(this);
		m_GroupMgrImpl = new GroupMgrCImpl(this);
		m_DepartMgrImpl = new DepartMgrCImpl(this);
		m_cacheData = new CacheData(this);
		
		m_bIsChatNow = false;
		m_ulChatID = -1;
		m_szChatType = "";
		DBMgr.InitDB(getResources(), false);
		//初始化图片加载配置
		initImageLoader(getApplicationContext());
		//保存流量统计
		CMTool.SaveTrafficStats(this);
	}
	
	@Override
	public void onTerminate() {
		MyLog.i(getClass().getName(), "Terminate");
		super.onTerminate();		
	}
	
	public boolean IsLogin() {
		return m_router != null;
	}
	
	public RequestQueue getmRequestQueue() {
		return m_requestQueue;
	}
	
	public CacheData GetCacheInstance() {
		return m_cacheData;
	}
	
	public boolean Login(String szSSID, String szVersion) {
		m_szVersion = szVersion;
		m_szSSID = szSSID;
		// A repeated Login closes the previous connection first, so only one router feeds
		// OnC2SReceivedPacket.
		if (m_router != null) {
			m_router.close();
			m_router = null;
		}
		m_router = new EMMTC2SRouter(this, m_c2sHost, m_c2sPort);
		m_router.connect();
		// Returns true whatever happens; the outcome arrives later through OnC2SConnect or
		// OnC2SConnectError.
		return true;
	}
	
	public void Logout() {
		if (m_router != null) {
			m_router.close();
			m_router = null;
		}
	}

	public void InitAppData() {
		m_IMCImpl.InitAppData();
		m_GroupMgrImpl.InitAppData();
		m_DepartMgrImpl.InitAppData();
	}

	public void SendCmdPacket(CmdPacket InCmdPacket) {
		// While logged out the packet is dropped without notice.
		if (m_router != null)
			m_router.SendCmdPacket(InCmdPacket);
	}

	public void AddPacketNotifyListener(IPacketNotify notify) {
		m_listener.add(notify);
	}	
	
	public void RemovePacketNotifyListener(IPacketNotify notify) {
		m_listener.remove(notify);
	}
	
	public void SetIsChatNow(String  szType, long ulID) {
		m_bIsChatNow = true;
		m_szChatType = szType;
		m_ulChatID = ulID;
	}
	
	public void SetNotChatNow() {
		m_bIsChatNow = false;
		m_szChatType = "";
		m_ulChatID = -1;
	}
	
	//震动提示
	public void VibrateNotice() {
		Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	    // Pattern: no delay, 250 ms on, 250 ms off, 250 ms on; repeat index -1 plays it once.
	    vib.vibrate(new long[] { 0, 250, 250, 250 }, -1);
	}
	
	//聊天消息通知
	public void NotifyChat(String szTitle, String szContent, String szType, long ulID) {
		// Example: after SetIsChatNow("user", 42), a message for ("user", 42) only vibrates, while
		// ("group", 42) or ("user", 7) posts a notification.
		if(!m_bIsChatNow || !m_szChatType.equals(szType) || ulID != m_ulChatID) {
			// Only the ticker passes the content through CMTool.EmotionToChianReplace; the
			// expanded view shows szContent unchanged.
			String szTicker = String.format("%s：%s", szTitle, CMTool.EmotionToChianReplace(szContent));
			String notificationService = Context.NOTIFICATION_SERVICE;
			NotificationManager manager = (NotificationManager) getSystemService(notificationService);
			Notification notification = new Notification(R.drawable.notify, szTicker, System.currentTimeMillis());
			   
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS; 
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.putExtra("type", szType);
			notificationIntent.putExtra("id", ulID);
			// Each type has its own request code, so its PendingIntent carries the latest message
			// of that type (FLAG_UPDATE_CURRENT) and the other type's notification keeps its own.
			PendingIntent contentIntent = PendingIntent.getActivity(this, szType.equals("group") ? NOTIFY_CHAT_GROUP : NOTIFY_CHAT_USER, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, szTitle, szContent, contentIntent);
			// With a fixed id per type, a new message replaces the previous notification of that
			// type; any other type returns here with no sound or vibration.
			if(szType.equals("user")) {
				manager.notify(NOTIFY_CHAT_USER, notification);
			} else if(szType.equals("group")) {
				manager.notify(NOTIFY_CHAT_GROUP, notification);
			}else
				return;
			
			// Throttle: if the last alert was at 100, a message at 102 (difference 2) stays silent
			// and one at 103 alerts.
			if(CMTool.getUnixTime() - m_ulLastNotifyTime >= 3) {
				if(SetMgr.GetBoolean("msg_sound", true)) {
					RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
				}
				   
			    if(SetMgr.GetBoolean("msg_vibrate", true)) {
			        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			        vib.vibrate(new long[]{0, 250, 250, 250}, -1);
				}
			    m_ulLastNotifyTime = CMTool.getUnixTime();
			}

			// In the foreground the notification is removed right after posting, so only the sound
			// and vibration remain.
			if(CMTool.isRunningForeground(this)) {
				//程序在前台运行
				if(szType.equals("user")) {
					manager.cancel(NOTIFY_CHAT_USER);
				} else if(szType.equals("group")) {
					manager.cancel(NOTIFY_CHAT_GROUP);
				}
			}
		}else{
			// For the open conversation only a vibration is given, if enabled, and it is not
			// throttled.
			if(SetMgr.GetBoolean("msg_vibrate", true)) {
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(new long[] { 0, 250, 250, 250 }, -1);
			} 	
		}
	}

	@Override
	public void OnC2SConnect(String szVersion) {
		// 发送登录的包
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
				"LOGIN", 0, 0);
		OutCmdPacket.PutAttrib("ssid", m_szSSID);
		OutCmdPacket.PutAttrib("domain", "");
		OutCmdPacket.PutAttrib("version", m_szVersion);
		OutCmdPacket.PutAttrib("client", Cmd.IMS_CLIENT_ANDROID);
		SendCmdPacket(OutCmdPacket);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// m_IMCImpl gets XNS_IM packets before any listener; then every packet, of any namespace,
		// goes to all listeners in registration order.
		if (InCmdPacket.GetXns().equals("XNS_IM"))
			m_IMCImpl.OnC2SReceivedPacket(InCmdPacket);
		for (IPacketNotify notify : m_listener)
			notify.OnC2SReceivedPacket(InCmdPacket);
	}

	@Override
	public void OnC2SConnectError() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("type", "networkerror"); 
		// Needed because the activity is started from the Application context, which has no task
		// of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);	
	}
	
	// ImageLoader
	public static void initImageLoader(Context context) {
		ImageLoaderConfig.initImageLoader(context, Constants.BASE_IMAGE_CACHE);
	}
	
	/**
	 * Always vibrates without checking the msg_vibrate setting, and posts under id 1, the same id
	 * as NOTIFY_CHAT_USER, so it replaces a user chat notification.
	 */
	public void NotifyChat(String strMsgTitle, String strMsg,long ulUserID ){
		//震动
		Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		   vib.vibrate(new long[]{0, 250, 250, 250}, -1);
		
		String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        int icon = R.drawable.logo;        // icon from resources
        CharSequence tickerText = strMsg;              // ticker-text
        long when = System.currentTimeMillis();         // notification time
        Context context = getApplicationContext();      // application Context
        CharSequence contentTitle = strMsgTitle;  // message title
        CharSequence contentText = strMsg;      // message text

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("id", ulUserID); 
        // Request code 0 differs from both chat codes, so this intent does not overwrite their
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // the next two lines initialize the Notification, using the configurations above
        Notification notification = new Notification(icon, tickerText, when);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        mNotificationManager.notify(1, notification);
	}
	
}

/*
 * Watches connectivity broadcasts and remembers whether the network went down. When a later
 * broadcast finds it back up, MyApplication's connect-error path runs if the user is logged in.
 */
package cn.im.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.im.app.MyApplication;
import cn.im.util.CMTool;

/**
 * 监听网络变化：网络断开后又恢复时，已登录则重新连接服务器
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private MyApplication m_application;

	/**
	 * 网络是否断开过
	 */
	private boolean m_bNetworkLost = false;

	public NetworkStateReceiver(MyApplication application) {
		m_application = application;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!CMTool.CheckNetwork(m_application)) {
			m_bNetworkLost = true;
		} else if (m_bNetworkLost) {
			m_bNetworkLost = false;
			//走连接失败的重新登录流程（MainActivity 重新登录并显示进度）
			if (m_application.IsLogin())
				m_application.OnC2SConnectError();
		}
	}
}

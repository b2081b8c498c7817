// Stand-in for the Getui push SDK's PushManager: no network and no client id; it only keeps its state
// (initialized / stopped) in public fields a run can read.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static PushManager s_instance;

	/** initialize 已调用 */
	public boolean m_bInitialized;
	/** stopService 已调用（之后未再 initialize） */
	public boolean m_bStopped;
	public Context m_context;

	public static synchronized PushManager getInstance() {
		if (s_instance == null)
			s_instance = new PushManager();
		return s_instance;
	}

	public void initialize(Context context) {
		m_context = context;
		m_bInitialized = true;
		m_bStopped = false;
	}

	public void stopService(Context context) {
		m_context = context;
		m_bStopped = true;
	}
}

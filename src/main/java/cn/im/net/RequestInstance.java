/*
 * Lazily created static list. The synchronized getInstance makes concurrent first callers get the
 * same list.
 */
package cn.im.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one list of IHttpRequest listeners shared by every ResponseSuccess and ResponseError.
 * Listeners remove themselves while a reply is being handed out, so the list is copy-on-write.
 */
public class RequestInstance {
	private static List<IHttpRequest> m_listener = null;

	public static synchronized List<IHttpRequest> getInstance() {
		if (m_listener == null) {
			// Iteration works on a snapshot, so a listener that removes itself mid-dispatch still
			// finishes the current loop without error.
			m_listener = new CopyOnWriteArrayList<IHttpRequest>();
		}
		return m_listener;
	}
}

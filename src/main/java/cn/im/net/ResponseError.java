/*
 * Volley error listener that passes each failure to every registered IHttpRequest.
 */
package cn.im.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * Hands a failed request to every IHttpRequest in the shared list, as ResponseSuccess does with
 * the replies.
 */
public class ResponseError implements Response.ErrorListener {
	/**
	 * This is the same list object RequestInstance holds, so listeners registered after
	 * construction still get errors.
	 */
	public List<IHttpRequest> m_listener;

	public ResponseError() {
		m_listener = RequestInstance.getInstance();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// String.valueOf gives "null" for a null error instead of throwing.
		String szErrorMsg = String.valueOf(error);
		// Every listener gets every error, with no tag saying which request failed.
		for (IHttpRequest item : m_listener) {
			item.OnHttpRequestError(szErrorMsg);
		}
	}
}

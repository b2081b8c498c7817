// Stand-in for the project's own modified Volley JsonArrayRequest: over the served Volley, a reply reaches
// the listener as [{"tag": <the request's tag>, "result": <the reply body as a string>}].
package com.android.volley.toolbox;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

public class JsonArrayRequest extends JsonRequest<JSONArray> {

	public JsonArrayRequest(String url, Listener<JSONArray> listener, ErrorListener errorListener) {
		super(Method.GET, url, null, listener, errorListener);
	}

	public JsonArrayRequest(int method, String url, JSONArray jsonRequest,
			Listener<JSONArray> listener, ErrorListener errorListener) {
		super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
	}

	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			// Unlike the stock Volley class, which parses the body as a JSON array and gives a
			// ParseError for other text, this one never parses the body, so any text succeeds.
			String szBody = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			// 标签在构造之后才设置(setTag)，所以在这里读取
			Object tag = getTag();
			JSONObject item = new JSONObject();
			item.put("tag", tag == null ? "" : tag.toString());
			item.put("result", szBody);
			JSONArray reply = new JSONArray();
			reply.put(item);
			return Response.success(reply, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}
}

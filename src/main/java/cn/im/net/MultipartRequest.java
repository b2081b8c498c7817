/*
 * Volley request that builds the whole body in memory in getBody and declares the matching
 * boundary in getBodyContentType. In parseNetworkResponse it wraps the raw reply text with the
 * request's tag, so shared IHttpRequest listeners can tell replies apart. The boundary is fixed
 * once per request object, so the header and the body always agree.
 */
package cn.im.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of a multipart/form-data body: the given text fields, then the file under filePartName.
 * The reply reaches the listener the way every REST reply does:
 * [{"tag": the request's tag, "result": the reply body as text}].
 */
public class MultipartRequest extends Request<JSONArray> {
	private final Response.Listener<JSONArray> m_listener;
	private final String m_szFilePartName;
	private final File m_file;
	private final Map<String, String> m_mapParams;
	/**
	 * A random UUID makes it unlikely that the boundary appears inside a field value or the file
	 * bytes.
	 */
	private final String m_szBoundary = "----" + UUID.randomUUID().toString();

	public MultipartRequest(String szUrl, Response.ErrorListener errorListener,
			Response.Listener<JSONArray> listener, String szFilePartName, File file,
			Map<String, String> mapParams) {
		super(Method.POST, szUrl, errorListener);
		m_listener = listener;
		m_szFilePartName = szFilePartName;
		m_file = file;
		m_mapParams = mapParams;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + m_szBoundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// A null map means the body holds only the file part.
			if (m_mapParams != null) {
				for (Map.Entry<String, String> entry : m_mapParams.entrySet()) {
					// Each field part is a boundary line, two header lines, a blank line, the
					// value and then CRLF. Keys and values are inserted as they are, with no
					// escaping.
					bos.write(("--" + m_szBoundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
							+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
							+ entry.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			// With no file, the body is just the fields and the closing boundary, and
			// m_szFilePartName goes unused.
			if (m_file != null) {
				bos.write(("--" + m_szBoundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + m_szFilePartName
						+ "\"; filename=\"" + m_file.getName() + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// The whole file is copied into memory. The stream is closed in finally even if a
				// read fails.
				InputStream in = new FileInputStream(m_file);
				try {
					byte[] buffer = new byte[4096];
					int nRead;
					while ((nRead = in.read(buffer)) != -1) {
						bos.write(buffer, 0, nRead);
					}
				} finally {
					in.close();
				}
				// This CRLF ends the file data, so the closing boundary starts on its own line.
				bos.write("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary is marked by the trailing "--".
			bos.write(("--" + m_szBoundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// On an IOException, the bytes gathered up to that point are what getBody returns.
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			// The reply bytes are decoded with the charset named in the response headers, through
			// HttpHeaderParser.
			String szResult = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			JSONObject object = new JSONObject();
			// getTag() is whatever the caller set with setTag. The result is kept as text and is
			// not parsed as JSON.
			object.put("tag", getTag());
			object.put("result", szResult);
			JSONArray array = new JSONArray();
			array.put(object);
			return Response.success(array, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both failures become a ParseError and go to the error listener instead of the
			// success listener.
			return Response.error(new com.android.volley.ParseError(e));
		} catch (JSONException e) {
			return Response.error(new com.android.volley.ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONArray response) {
		// Volley calls this on the main thread, so the listener may touch views.
		m_listener.onResponse(response);
	}
}

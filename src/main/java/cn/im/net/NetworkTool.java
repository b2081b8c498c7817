/*
 * Single static GET helper that reads the full response into memory and decodes it as UTF-8,
 * whatever charset the server declares.
 */
package cn.im.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helper; call it off the main thread.
 */
public class NetworkTool {
	/**
	 * 获取网址内容 (UTF-8)
	 */
	public static String getContent(String szUrl) throws Exception {
		// openConnection does no network I/O. Connecting happens in getInputStream, which throws
		// for error statuses such as 404.
		HttpURLConnection conn = (HttpURLConnection) new URL(szUrl).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int nRead;
			while ((nRead = in.read(buffer)) != -1) {
				bos.write(buffer, 0, nRead);
			}
			in.close();
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			// disconnect runs on both success and exception.
			conn.disconnect();
		}
	}
}

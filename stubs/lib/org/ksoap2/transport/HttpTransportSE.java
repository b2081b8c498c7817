// Stand-in for the ksoap2 library: posts a SOAP 1.2 envelope over HttpURLConnection and parses the reply
// into the envelope (Content-Type application/soap+xml;charset=utf-8;action="<soapAction>").
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private String m_strUrl;
	/** 为 true 时保留请求和回复文本 */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		m_strUrl = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		// Any envelope that is not a SoapSerializationEnvelope fails this cast, and version is
		// never read, so SOAP 1.2 is always sent; ksoap2 accepts any SoapEnvelope and sends
		// text/xml with a SOAPAction header for SOAP 1.1.
		SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
		String szRequest = soapEnvelope.ToXml();
		byte[] request = szRequest.getBytes("UTF-8");
		if (debug)
			requestDump = szRequest;

		HttpURLConnection conn = (HttpURLConnection) new URL(m_strUrl).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			// 非 200 时 getInputStream 抛出 IOException
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int nRead;
			while ((nRead = in.read(chunk)) > 0)
				buffer.write(chunk, 0, nRead);
			in.close();

			byte[] reply = buffer.toByteArray();
			if (debug)
				responseDump = new String(reply, "UTF-8");
			soapEnvelope.ParseResponse(reply);
		} finally {
			conn.disconnect();
		}
	}
}

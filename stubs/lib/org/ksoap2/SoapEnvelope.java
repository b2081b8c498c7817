// Stand-in for the ksoap2 library: a SOAP 1.2 envelope holding the outgoing body (bodyOut) and the parsed
// reply body (bodyIn), as the SMS code call of RegisterActivity/FindPasswordActivity uses it.
package org.ksoap2;

public class SoapEnvelope {
	/** SOAP 1.2 */
	public static final int VER12 = 120;
	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

	public int version;
	/** 要发送的内容 */
	public Object bodyOut;
	/** 收到的内容 */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}

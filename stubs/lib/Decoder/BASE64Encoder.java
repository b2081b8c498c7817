// Stand-in for the Decoder.BASE64Encoder jar: Base64 text of a byte array, handed on to java.util.Base64.
package Decoder;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] buffer) {
		// The text here has no line breaks, unlike the jar's encoder, which breaks its output
		// every 76 characters.
		return Base64.getEncoder().encodeToString(buffer);
	}
}

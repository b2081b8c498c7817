// Stand-in for the Decoder.BASE64Decoder jar: bytes of a Base64 text (line breaks allowed), handed on to
// java.util.Base64.
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String szText) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(szText);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}

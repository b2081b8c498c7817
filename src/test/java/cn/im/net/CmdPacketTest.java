/*
 * Checks that CmdPacket text survives a round trip through toString and SetString with header
 * fields and attributes intact, and that missing, non-numeric or unparsable values read back as
 * null, zero or empty.
 */
package cn.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packet text that TCP and the REST results carry. */
@RunWith(RobolectricTestRunner.class)
public class CmdPacketTest {

	@Test
	public void TextRoundTripKeepsOddCharacters() {
		// Markup characters, quotes, control characters, CJK text, an emoji outside the BMP and a
		// tag-like sequence must all be escaped and restored exactly.
		String szMsg = "a<b>&\"c'\r\n\t张三😀 /:<bo>";
		CmdPacket out = new CmdPacket("XNS_IM", "MESSAGE", 12, 34);
		out.PutAttrib("msg", szMsg);
		// 4000000000 exceeds the signed 32-bit range, so the unsigned getter must keep every bit.
		out.PutAttribUL("time", 4000000000L);
		CmdPacket in = new CmdPacket();
		in.SetString(out.toString());
		assertEquals("XNS_IM", in.GetXns());
		assertEquals("MESSAGE", in.GetCmd());
		assertEquals(12, in.GetFromUID());
		assertEquals(34, in.GetToUID());
		assertEquals(szMsg, in.GetAttrib("msg"));
		assertEquals(4000000000L, in.GetAttribUL("time"));
	}

	@Test
	public void AbsentOrBrokenValuesReadAsNothing() {
		CmdPacket packet = new CmdPacket();
		packet.SetString("<packet xns=\"XNS_IM\" cmd=\"LOGIN\" from=\"0\" to=\"0\"><attr name=\"ret\">x</attr></packet>");
		assertNull(packet.GetAttrib("ssid"));
		assertEquals(0, packet.GetAttribUL("ssid"));
		// ret holds x, which is not a number, and reads as 0.
		assertEquals(0, packet.GetAttribUS("ret"));
		packet.SetString("not a packet");
		// Text that isn't a packet leaves empty header fields, not null.
		assertEquals("", packet.GetXns());
		assertEquals("", packet.GetCmd());
	}
}

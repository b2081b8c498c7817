/*
 * SetString parses text into the fields with Android's pull parser, and toString writes the same
 * fields back out, so a packet read from the wire can be changed and sent again. Every numeric
 * read, from the header or an attribute, goes through ParseLong. A missing or malformed number
 * therefore becomes 0 and never throws. Attribute values are never null inside the map, because
 * PutAttrib and the parser both store text, and this is what lets toString escape them without
 * checks.
 */
package cn.im.net;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One protocol packet: namespace (xns), command, sender and receiver user ids and named
 * attributes. Its text form is the same over TCP and inside REST results, one XML element
 * without declaration:
 * <pre>
 * &lt;packet xns="XNS_IM" cmd="MESSAGE" from="12" to="34"&gt;&lt;attr name="msg"&gt;hi &amp;amp; bye&lt;/attr&gt;&lt;/packet&gt;
 * </pre>
 * from/to are decimal (0 when unset); each attribute is one attr child whose text is the value.
 * Names and values are escaped (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;, CR as &amp;#13;).
 * Attributes keep their insertion order; putting a name again replaces its value.
 */
public class CmdPacket {
	/**
	 * With these defaults, a packet built with the no-argument constructor prints empty xns and
	 * cmd and from/to 0.
	 */
	private String m_szXns = "";
	private String m_szCmd = "";
	private long m_ulFromUID = 0;
	private long m_ulToUID = 0;
	private Map<String, String> m_mapAttrib = new LinkedHashMap<String, String>();

	public CmdPacket() {
	}

	public CmdPacket(String szXns, String szCmd, long ulFromUID, long ulToUID) {
		m_szXns = szXns;
		m_szCmd = szCmd;
		m_ulFromUID = ulFromUID;
		m_ulToUID = ulToUID;
	}

	/**
	 * 解析包的文本；失败时包为空 (xns、cmd 为 "")
	 */
	public void SetString(String szXml) {
		// Everything is reset first, so no attribute from an earlier packet survives when the new
		// text has fewer attributes.
		m_szXns = "";
		m_szCmd = "";
		m_ulFromUID = 0;
		m_ulToUID = 0;
		m_mapAttrib.clear();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(szXml));
			int nEvent = parser.getEventType();
			// Every event in the text is visited. A second packet element would overwrite the
			// header fields, and attr elements are read wherever they appear.
			while (nEvent != XmlPullParser.END_DOCUMENT) {
				if (nEvent == XmlPullParser.START_TAG) {
					if (parser.getName().equals("packet")) {
						m_szXns = NotNull(parser.getAttributeValue(null, "xns"));
						m_szCmd = NotNull(parser.getAttributeValue(null, "cmd"));
						m_ulFromUID = ParseLong(parser.getAttributeValue(null, "from"));
						m_ulToUID = ParseLong(parser.getAttributeValue(null, "to"));
					} else if (parser.getName().equals("attr")) {
						String szName = NotNull(parser.getAttributeValue(null, "name"));
						// nextText leaves the parser on the attr end tag, so the loop's next()
						// continues after it. An empty attr gives "", and a repeated name keeps
						// the last value.
						m_mapAttrib.put(szName, parser.nextText());
					}
				}
				nEvent = parser.next();
			}
		} catch (Exception e) {
			// Any parse failure, such as malformed text or an attr that contains child elements,
			// leaves the packet fully empty rather than half filled.
			e.printStackTrace();
			m_szXns = "";
			m_szCmd = "";
			m_ulFromUID = 0;
			m_ulToUID = 0;
			m_mapAttrib.clear();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// xns, cmd, names and values are escaped. from/to are decimal longs that need no escaping.
		sb.append("<packet xns=\"").append(Escape(m_szXns))
				.append("\" cmd=\"").append(Escape(m_szCmd))
				.append("\" from=\"").append(m_ulFromUID)
				.append("\" to=\"").append(m_ulToUID).append("\">");
		for (Map.Entry<String, String> entry : m_mapAttrib.entrySet()) {
			sb.append("<attr name=\"").append(Escape(entry.getKey())).append("\">")
					.append(Escape(entry.getValue())).append("</attr>");
		}
		sb.append("</packet>");
		return sb.toString();
	}

	public String GetXns() {
		return m_szXns;
	}

	public String GetCmd() {
		return m_szCmd;
	}

	public long GetFromUID() {
		return m_ulFromUID;
	}

	public long GetToUID() {
		return m_ulToUID;
	}

	public void SetFromUID(long ulFromUID) {
		m_ulFromUID = ulFromUID;
	}

	public void SetToUID(long ulToUID) {
		m_ulToUID = ulToUID;
	}

	/**
	 * 没有该属性时返回 null
	 */
	public String GetAttrib(String szName) {
		return m_mapAttrib.get(szName);
	}

	/**
	 * 没有该属性或者不是数字时返回 0
	 */
	public long GetAttribUL(String szName) {
		return ParseLong(m_mapAttrib.get(szName));
	}

	/**
	 * 没有该属性或者不是数字时返回 0
	 */
	public short GetAttribUS(String szName) {
		// The value is narrowed to 16 bits, so "70000" gives 4464 (70000 - 65536) and "-1" gives
		// -1.
		return (short) ParseLong(m_mapAttrib.get(szName));
	}

	public void PutAttrib(String szName, String szValue) {
		// A null value is stored as "", so Escape in toString never receives null.
		m_mapAttrib.put(szName, szValue == null ? "" : szValue);
	}

	public void PutAttribUL(String szName, long ulValue) {
		m_mapAttrib.put(szName, String.valueOf(ulValue));
	}

	private static String NotNull(String szText) {
		return szText == null ? "" : szText;
	}

	private static long ParseLong(String szText) {
		if (szText == null)
			return 0;
		try {
			// Surrounding spaces are trimmed, so " 12 " reads as 12. "12a", an empty string or a
			// number outside the long range gives 0.
			return Long.parseLong(szText.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String Escape(String szText) {
		// Characters are handled one at a time, so an existing "&amp;" becomes "&amp;amp;" and
		// parses back to the same text.
		StringBuilder sb = new StringBuilder(szText.length());
		for (int i = 0; i < szText.length(); i++) {
			char c = szText.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			// CR is written as a character reference because XML parsers turn a raw CR into LF,
			// while the reference comes back as CR.
			case '\r':
				sb.append("&#13;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

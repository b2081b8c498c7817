package imstub;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the servers' side of the app's CmdPacket: one packet (xns, cmd, from/to user ids,
 * named attributes in insertion order) and its text form
 * <packet xns="XNS_IM" cmd="MESSAGE" from="12" to="34"><attr name="msg">hi</attr></packet>,
 * the same over TCP and inside REST packet lists.
 */
final class Packet {
	String m_strXns = "XNS_IM";
	String m_strCmd;
	long m_ulFromUID;
	long m_ulToUID;
	final LinkedHashMap<String, String> m_mapAttrib = new LinkedHashMap<String, String>();

	Packet(String strCmd) {
		m_strCmd = strCmd;
	}

	Packet(String strCmd, long ulFromUID, long ulToUID) {
		m_strCmd = strCmd;
		m_ulFromUID = ulFromUID;
		m_ulToUID = ulToUID;
	}

	/** Puts an attribute; a second put of the same name replaces the value. null becomes "". */
	Packet Put(String strName, Object value) {
		m_mapAttrib.put(strName, value == null ? "" : String.valueOf(value));
		return this;
	}

	String Get(String strName) {
		return m_mapAttrib.get(strName);
	}

	/** Unsigned number attribute, 0 when absent or not a number. */
	long GetUL(String strName) {
		String szValue = m_mapAttrib.get(strName);
		if (szValue == null) {
			return 0;
		}
		try {
			return Long.parseLong(szValue.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	String ToXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<packet xns=\"").append(Escape(m_strXns)).append("\" cmd=\"").append(Escape(m_strCmd))
				.append("\" from=\"").append(m_ulFromUID).append("\" to=\"").append(m_ulToUID).append("\">");
		for (Map.Entry<String, String> entry : m_mapAttrib.entrySet()) {
			sb.append("<attr name=\"").append(Escape(entry.getKey())).append("\">")
					.append(Escape(entry.getValue())).append("</attr>");
		}
		sb.append("</packet>");
		return sb.toString();
	}

	static String Escape(String szText) {
		StringBuilder sb = new StringBuilder(szText.length() + 16);
		for (int i = 0; i < szText.length(); i++) {
			char c = szText.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			case '\r': sb.append("&#13;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Parses the text form with the JDK's XML parser. */
	static Packet Parse(String szXml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(szXml)))
				.getDocumentElement();
		Packet packet = new Packet(root.getAttribute("cmd"));
		packet.m_strXns = root.getAttribute("xns");
		packet.m_ulFromUID = ParseUL(root.getAttribute("from"));
		packet.m_ulToUID = ParseUL(root.getAttribute("to"));
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element && "attr".equals(node.getNodeName())) {
				packet.Put(((Element) node).getAttribute("name"), node.getTextContent());
			}
		}
		return packet;
	}

	private static long ParseUL(String szValue) {
		try {
			return Long.parseLong(szValue.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

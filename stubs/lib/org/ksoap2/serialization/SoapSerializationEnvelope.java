// Stand-in for the ksoap2 library: writes bodyOut (a SoapObject) as a SOAP 1.2 envelope and reads the
// reply's first Body element back into bodyIn, its child elements being the properties.
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET 服务：方法元素用默认命名空间，参数随之继承 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** 返回结果的第一个属性，没有则为 null */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject))
			return null;
		SoapObject result = (SoapObject) bodyIn;
		return result.getPropertyCount() > 0 ? result.getProperty(0) : null;
	}

	/** bodyOut 写成信封文本 */
	public String ToXml() {
		SoapObject body = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV2003).append("\"><soap:Body>");
		String szTag = dotNet ? body.getName() : "n0:" + body.getName();
		sb.append('<').append(szTag);
		sb.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(Escape(body.getNamespace())).append("\">");
		for (int i = 0; i < body.getPropertyCount(); i++) {
			String szName = body.getPropertyName(i);
			Object value = body.getProperty(i);
			sb.append('<').append(szName).append('>');
			sb.append(Escape(value == null ? "" : value.toString()));
			sb.append("</").append(szName).append('>');
		}
		sb.append("</").append(szTag).append('>');
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** 解析回复信封：Body 的第一个子元素成为 bodyIn */
	public void ParseResponse(byte[] data) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new IOException("bad SOAP reply: " + e.getMessage(), e);
		}
		Element body = FirstChild(doc.getDocumentElement(), "Body");
		if (body == null)
			throw new IOException("SOAP reply has no Body");
		Element first = FirstChild(body, null);
		if (first == null) {
			bodyIn = null;
			return;
		}
		// A fault is thrown here as a plain IOException during parsing, while ksoap2 keeps a
		// SoapFault in bodyIn and throws it from getResponse.
		if ("Fault".equals(LocalName(first)))
			throw new IOException("SOAP fault: " + first.getTextContent().trim());
		bodyIn = ToSoapObject(first);
	}

	private static SoapObject ToSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), LocalName(element));
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) node;
			// Leaf values are kept as plain Strings, where ksoap2 gives SoapPrimitive objects;
			// callers that only use toString see the same text either way.
			if (FirstChild(child, null) != null)
				object.addProperty(LocalName(child), ToSoapObject(child));
			else
				object.addProperty(LocalName(child), child.getTextContent());
		}
		return object;
	}

	private static Element FirstChild(Element parent, String szLocalName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& (szLocalName == null || szLocalName.equals(LocalName(node))))
				return (Element) node;
		}
		return null;
	}

	private static String LocalName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static String Escape(String szText) {
		StringBuilder sb = new StringBuilder();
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
}

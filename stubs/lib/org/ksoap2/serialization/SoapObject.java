// Stand-in for the ksoap2 library: one SOAP element (namespace, name) with its child elements as named
// properties in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private String m_strNamespace;
	private String m_strName;
	private List<String> m_listNames = new ArrayList<String>();
	private List<Object> m_listValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		m_strNamespace = namespace;
		m_strName = name;
	}

	public String getNamespace() {
		return m_strNamespace;
	}

	public String getName() {
		return m_strName;
	}

	public SoapObject addProperty(String name, Object value) {
		m_listNames.add(name);
		m_listValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return m_listValues.size();
	}

	public String getPropertyName(int index) {
		return m_listNames.get(index);
	}

	public Object getProperty(int index) {
		return m_listValues.get(index);
	}
}

// Stand-in for the Umeng social SDK: the entity a share reports with, named by the service's descriptor.
package com.umeng.socialize.bean;

public class SocializeEntity {
	public String m_strDescriptor;

	public SocializeEntity(String descriptor) {
		m_strDescriptor = descriptor;
	}
}

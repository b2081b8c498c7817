/*
 * A plain holder with public fields and no behaviour; name, account, image URL and creation time
 * are all kept as strings.
 */
package cn.im.data;

/**
 * One person of the address book as IMCImpl.PopCmdPacketToImsPeopleModel fills it.
 */
public class ImsPeopleData {
	public long m_ulUserID;
	public String m_strName;         //真实姓名
	public String m_strUsername;     //帐号
	public String m_strMobile;
	public String m_strTheme;
	public String m_strImageURL;     //头像地址
	public String m_strLastTime;     //创建时间
}

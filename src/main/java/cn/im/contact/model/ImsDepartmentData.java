/*
 * Plain holder for one department's id, names, icon flag, image, theme, creation time, parent id
 * and user id.
 */
package cn.im.contact.model;

public class ImsDepartmentData {
	
	public long m_ulDepartmentID;
	public String m_strDepartmentName;
	public String m_strDepartmentTitle;
	public boolean m_bIsShowIcon;
	public String m_strDepartmentImage;
	public String m_strTheme;
	public long m_ulDepartmentCreateTime;
	public long m_ulParentID;
	public long m_ulUserID;
}

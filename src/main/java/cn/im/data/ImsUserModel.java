/*
 * Holds one user's account, contact, company, department and address details plus a sortLetters
 * value for alphabetical grouping. The object can travel by Java serialization or an Android
 * Parcel; writeToParcel and CREATOR.createFromParcel must handle the same fields in the same
 * order. clone builds a separate instance by copying fields one by one.
 */
package cn.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ImsUserModel implements Serializable, Parcelable, Cloneable{

	/**
	 * Fixed so Java serialization does not derive the version from the field list; streams written
	 * before a field is added can still be read.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Bundle key under which UserContactFragment puts the model when starting UserInfoActivity.
	 */
	public static final String PAR_KEY = "cn.zhenghe.ImsUserInfo";
	
	public long m_ulUserID;          //用户ID
	public String m_strRealName;
	public String m_strUsername;     		//帐号
	public String m_strPassword;      		//密码
	public String m_strMobile;        		//移动电话
	public String m_strEmail;         		//电子邮件
	public String m_strContacts;     		 //联系人
	public String m_strTelephone;     		//    固定电话
	public long m_ulCompanyID;       		//公司ID
	public long m_ulDepartmentID;     		//所属部门
	public long m_ulCompanyDepartmentId;
	public long m_ulCompanyCreator;
	public String m_strTheme;        		   //    界面主题
	public String m_strProvince;       		//联系人所在省份
	public String m_strCity;        		  //    联系人所在市
	public String m_strRegion;         		//联系人所在区
	public String m_strAddress;       		 //    联系人所在地址
	public short m_sGender;       		 //    性别
	public long m_ulContactTime;
	public long m_ulEdittime;
	
	
	/**
	 * Set by UserContactFragment to one letter A-Z or "#".
	 */
	public String sortLetters;  //显示数据拼音的首字母
	
	public String m_strCompanyName;
	
    public String getSortLetters() {
        return sortLetters;
    }
    
    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeLong(m_ulUserID);
		dest.writeString(m_strRealName);
		dest.writeString(m_strUsername);
		dest.writeString(m_strPassword);
		dest.writeString(m_strMobile);
		dest.writeString(m_strEmail);
		dest.writeString(m_strContacts);
		dest.writeString(m_strTelephone);
		dest.writeLong(m_ulCompanyID);
		dest.writeLong(m_ulDepartmentID);
		dest.writeLong(m_ulCompanyDepartmentId);
		dest.writeLong(m_ulCompanyCreator);
		dest.writeString(m_strTheme);
		dest.writeString(m_strProvince);
		dest.writeString(m_strCity);
		dest.writeString(m_strRegion);
		dest.writeString(m_strAddress);
		// Parcel has no short writer, so gender goes out as an int and is cast back to short when
		// read.
		dest.writeInt(m_sGender);
		dest.writeLong(m_ulContactTime);
		dest.writeString(sortLetters);
        dest.writeLong(m_ulEdittime);
        dest.writeString(m_strCompanyName);
	}
	
	/**
	 * Android looks up this field by the name CREATOR to rebuild the object from a Parcel;
	 * newArray only makes an empty array of the given size.
	 */
	public static final Parcelable.Creator<ImsUserModel> CREATOR = new Creator<ImsUserModel>() {
		@Override
		public ImsUserModel[] newArray(int size) {
			return new ImsUserModel[size];
		}
		
		@Override
		public ImsUserModel createFromParcel(Parcel source) {
			ImsUserModel imsUserInfo = new ImsUserModel();
			imsUserInfo.m_ulUserID = source.readLong();
			imsUserInfo.m_strRealName = source.readString();
			imsUserInfo.m_strUsername = source.readString();
			imsUserInfo.m_strPassword = source.readString();
			imsUserInfo.m_strMobile = source.readString();
			imsUserInfo.m_strEmail = source.readString();
			imsUserInfo.m_strContacts = source.readString();
			imsUserInfo.m_strTelephone = source.readString();
			imsUserInfo.m_ulCompanyID = source.readLong();
			imsUserInfo.m_ulDepartmentID = source.readLong();
			imsUserInfo.m_ulCompanyDepartmentId = source.readLong();
			imsUserInfo.m_ulCompanyCreator = source.readLong();
			imsUserInfo.m_strTheme = source.readString();
			imsUserInfo.m_strProvince = source.readString();
			imsUserInfo.m_strCity = source.readString();
			imsUserInfo.m_strRegion = source.readString();
			imsUserInfo.m_strAddress = source.readString();
			imsUserInfo.m_sGender = (short) source.readInt();
			imsUserInfo.m_ulContactTime = source.readLong();
			imsUserInfo.sortLetters = source.readString();
			imsUserInfo.m_ulEdittime = source.readLong();
			imsUserInfo.m_strCompanyName = source.readString();
			return imsUserInfo;
		}
	};
	
	@Override
	public ImsUserModel clone() {
		ImsUserModel imsUserModel = new ImsUserModel();
		imsUserModel.m_sGender = m_sGender;
		imsUserModel.m_strAddress = m_strAddress;
		imsUserModel.m_strCity = m_strCity;
		imsUserModel.m_strContacts = m_strContacts;
		imsUserModel.m_strEmail = m_strEmail;
		imsUserModel.m_strMobile = m_strMobile;
		imsUserModel.m_strPassword = m_strPassword;
		imsUserModel.m_strProvince = m_strProvince;
		imsUserModel.m_strRealName = m_strRealName;
		imsUserModel.m_strRegion = m_strRegion;
		imsUserModel.m_strTelephone = m_strTelephone;
		imsUserModel.m_strTheme = m_strTheme;
		imsUserModel.m_strUsername = m_strUsername;
		imsUserModel.m_ulCompanyCreator = m_ulCompanyCreator;
		imsUserModel.m_ulCompanyDepartmentId =  m_ulCompanyDepartmentId;
		imsUserModel.m_ulCompanyID = m_ulCompanyID;
		imsUserModel.m_ulContactTime = m_ulContactTime;
		imsUserModel.m_ulDepartmentID = m_ulDepartmentID;
		imsUserModel.m_ulEdittime = m_ulEdittime;
		imsUserModel.m_ulUserID = m_ulUserID;
		imsUserModel.sortLetters = sortLetters;
		imsUserModel.m_strCompanyName = m_strCompanyName;
		return imsUserModel;	
	}
}

/*
 * Holds the fields of one chat message, with m_nType picking text, picture or voice from the three
 * constants.
 */
package cn.im.message.model;

/**
 * One chat message, as sent and received in MESSAGE packets and stored in the im_msg table.
 */
public class ImsMessage {
	public static final int UUMessageTypeText = 0;    //文字
	public static final int UUMessageTypePicture = 1; //图片
	public static final int UUMessageTypeVoice = 2;   //语音

	public long m_ulFromUserID;     //发送者
	public long m_ulToUserID;       //接收者
	public long m_ulTime;           //发送时间(秒)
	public String m_szMessage;      //消息内容
	public long m_ulFontSize;
	public long m_ulFontColor;
	public long m_ulFontFlag;
	public String m_szFontFace;
	public long m_ulAudioCount;     //语音秒数
	public long m_ulBmpCount;       //表情或图片个数
	public long m_ulResourceID;     //服务器上的图片或语音ID
	/**
	 * New messages count as text until the type is set.
	 */
	public int m_nType = UUMessageTypeText;
	public String m_szUID;          //消息的uuid
	public String m_szImageUUID;    //上传中的图片
	/**
	 * Goes with m_szImageUUID, which names the picture being uploaded.
	 */
	public boolean m_bImageUpload;  //图片是否正在上传
}

/*
 * Plain data holder for one message-tab row, with no behaviour of its own. A new row is a user row
 * with an empty user model until its fields are set.
 */
package cn.im.message.model;

import cn.im.data.ImsUserModel;

/**
 * One row of the message tab: a chat with a user, the pending join requests, or the invite row.
 */
public class ImsRecentMessage {
	/**
	 * m_nMessageType is compared against these fixed integers.
	 */
	public static final int MessageTypeUser = 0;        //联系人
	public static final int MessageTypeShare = 1;       //系统消息(申请加入)
	public static final int MessageTypeInvitation = 2;  //邀请

	public int m_nMessageType = MessageTypeUser;
	public String m_strTitle;
	public String m_strMessage;
	/**
	 * Held as a long, while ImsMessageItem keeps its unread count as an int.
	 */
	public long m_ulMessageCount;    //未读消息数
	/**
	 * Rows other than user rows keep an empty model with user ID 0.
	 */
	public ImsUserModel m_imsUserModel = new ImsUserModel();
}

/*
 * Holds one conversation's summary as three public fields that other code fills in and reads.
 */
package cn.im.message.model;

/**
 * One conversation in IMCImpl's list: the latest message with one user and its unread count.
 */
public class ImsMessageItem {
	public long m_ulUserID;          //最后一条消息的发送者
	public int m_nMessageCount;      //未读消息数
	public ImsMessage m_imsMessage;  //最后一条消息
}

/*
 * Orders ImsMessageItem objects by m_imsMessage.m_ulTime so that larger times sort first.
 */
package cn.im.message.model;

import java.util.Comparator;

/**
 * Orders conversations by the time of their latest message, newest first.
 */
public class ImsMessageItemComparator implements Comparator<ImsMessageItem> {
	@Override
	public int compare(ImsMessageItem lhs, ImsMessageItem rhs) {
		// The arguments are swapped to get newest first. For lhs time 200 and rhs time 100 the
		// result is negative, so 200 stays ahead. Both items need a non-null m_imsMessage.
		return Long.compare(rhs.m_imsMessage.m_ulTime, lhs.m_imsMessage.m_ulTime);
	}
}

/*
 * Shared constants for the chat protocol: client type names (the Android value goes into the LOGIN
 * packet), login result codes, user roles, genders, presence statuses, bulletin kinds, and meeting
 * sign-in and approval states.
 */
package cn.im.config;

public class Cmd {
	public final static String IMS_CLIENT_ANDROID = "android";
	public final static String IMS_CLIENT_IOS = "iphone";
	public final static String IMS_CLIENT_WP = "wp";
	public final static String IMS_CLIENT_WEB = "web";
	public final static String IMS_CLIENT_PC = "";	
	
	/**
	 * Only results 0, 3 and 4 are named here.
	 */
	public final static short LOGIN_SYSTEM_SUCCESS = 0;
	public final static short LOGIN_SYSTEM_USER_NOT_EXIST = 3;
	public final static short LOGIN_SYSTEM_PASSWORD_ERROR = 4;
	
	public static final short IMS_USER_ROLE_GENERAL = 0;
	public static final short IMS_USER_ROLE_ADMINISTRATOR = 1;
	public static final short IMS_USER_ROLE_ENTERPRISE = 2;
	public static final short IMS_USER_ROLE_SERVICE = 3;
	public static final short IMS_USER_ROLE_EXPERT = 4;
	public static final short IMS_USER_ROLE_TEMP = 5;
	
	public static final short IMS_USER_GENDER_MAN = 0;
	public static final short IMS_USER_GENDER_WOMAN = 1;
	
	public static final short IMS_USER_STATUS_OFFLINE = 0;
	public static final short IMS_USER_STATUS_ONLINE = 1;
	public static final short IMS_USER_STATUS_BUSY = 2;
	public static final short IMS_USER_STATUS_LEAVE = 3;
	public static final short IMS_USER_STATUS_HIDE = 4;	
	
	/**
	 * 0 means no bulletin; 1 to 3 cover friend requests and their answers, and 4 to 7 cover group
	 * applications, invitations and approval outcomes.
	 */
	public static final short BULLETIN_NONE = 0;
	public static final short BULLETIN_ADD_FRIEND = 1; //申请添加好友
	public static final short BULLETIN_ACCEPT_FRIEND = 2; //接受好友
	public static final short BULLETIN_REJECT_FRIEND = 3; //拒绝好友
	public static final short BULLETIN_APPLY_JOIN_GROUP = 4; //申请加入群
	public static final short BULLETIN_INVITE_GROUP = 5; //邀请进群
	public static final short BULLETIN_ACCEPT_APPLY_GROUP = 6; //审批通过
	public static final short BULLETIN_REJECT_APPLY_GROUP = 7; //审批未通过
	
	/**
	 * Sign-in state of a meeting participant.
	 */
	public static final short MEETING_UNSIGNIN = 0;// 未签到
	public static final short MEETING_SIGNIN = 1;// 已签到
	
	/**
	 * Approval state, kept apart from the sign-in values above although both start at 0.
	 */
	public static final short MEETING_STATUS_VERIFY = 0;// 未审批
	public static final short MEETING_STATUS_PASS = 1;// 审批通过
	public static final short MEETING_STATUS_REJECT = 2;// 驳回


}

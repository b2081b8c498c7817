/*
 * Holds the client-side instant-messaging state (current user, one conversation item per contact,
 * contact list and pending messages) and converts between CmdPacket protocol packets and local
 * model objects. Incoming packets enter through OnC2SReceivedPacket, which sends login replies to
 * OnLogin and chat messages to OnMessage. OnMessage decodes the packet, updates the conversation
 * list, stores the message in the database, refreshes the recent-contact list in the application
 * cache and raises a notification. Outgoing messages take the reverse path through SendMessage,
 * which encodes and sends the packet through the application, then records non-media messages
 * locally. Several steps rely on GetLocalUserID, which falls back to the application cache while
 * no user ID is held.
 */
package cn.im.app;

import cn.im.config.Cmd;
import cn.im.contact.model.ImsDepartmentData;
import cn.im.data.ImsPeopleData;
import cn.im.data.ImsUserModel;
import cn.im.message.model.ImsMessage;
import cn.im.message.model.ImsMessageItem;
import cn.im.message.model.ImsMessageItemComparator;
import cn.im.net.CmdPacket;
import cn.im.net.ResponseSuccess;
import cn.im.util.CMTool;
import cn.im.util.DBMgr;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMCImpl {
	/**
	 * Each entry stands for one conversation partner. AddImsMessageItem re-sorts it with
	 * ImsMessageItemComparator after every insert or update.
	 */
	private List<ImsMessageItem> m_listMessageItem; //按人分的消息
	private ImsUserModel m_localUserModel;//当前登录用户数据
	private List<Object> m_unOperationMsgList;//所有的未操作的消息
	private List<ImsUserModel> m_userModellist;//当前用户的通讯录
	private MyApplication m_application;

	/**
	 * The application must be supplied up front: it is the path for sending packets, the cache of
	 * users and the notifier.
	 */
	public IMCImpl(MyApplication application) {
		m_application = application;
		InitAppData();
	}

	/**
	 * Replaces all four collections and the local user model with empty instances, discarding
	 * earlier state; the application reference is kept.
	 */
	public void InitAppData() {
		m_unOperationMsgList = new ArrayList<Object>();
		m_localUserModel = new ImsUserModel();
		m_listMessageItem = new ArrayList<ImsMessageItem>();
		m_userModellist = new ArrayList<ImsUserModel>();
	}

	/**
	 * Creates the list lazily, so callers always get a non-null list they can modify directly.
	 */
	public List<Object> GetUnOperationMsgList() {
		if (m_unOperationMsgList == null) {
			m_unOperationMsgList = new ArrayList<Object>();
		}
		return m_unOperationMsgList;
	}

	public List<ImsUserModel> getUserModelList() {
		if (m_userModellist == null) {
			m_userModellist = new ArrayList<ImsUserModel>();
		}
		return m_userModellist;
	}

	/**
	 * A user ID of 0 means the user is not known yet. In that case the user model is reloaded from
	 * the application cache and replaces the held one, so later calls use the cached value.
	 */
	public long GetLocalUserID() {
		long ulUserID = 0;
		if (m_localUserModel.m_ulUserID != 0) {
			ulUserID = m_localUserModel.m_ulUserID;
		} else {
			m_localUserModel = m_application.GetCacheInstance()
					.getImsUserModel();
			ulUserID = m_localUserModel.m_ulUserID;
		}
		return ulUserID;
	}

	public void SendCmdPacket(CmdPacket outPacket) {
		m_application.SendCmdPacket(outPacket);
	}

	public MyApplication GetApplication() {
		return m_application;
	}

	public ImsUserModel GetLocalUserModel() {
		if (m_localUserModel == null) {
			m_localUserModel = new ImsUserModel();
		}
		return m_localUserModel;
	}

	public void SetLocalUserModel(ImsUserModel imsUserModel) {
		m_localUserModel = imsUserModel;
	}

	/**
	 * Looks the user up in the cache's full member list. Returns null when the cache or its member
	 * list is unavailable.
	 */
	public ImsUserModel GetUserInfo(long ulUserID) {
		if (m_application.GetCacheInstance() != null) {
			List<ImsUserModel> listMember = m_application.GetCacheInstance()
					.GetAllMember();
			if (listMember != null) {
				return m_application.GetCacheInstance().getUserModelByID(
						ulUserID, listMember);
			}
		}
		return null;
	}

	public List<ImsMessageItem> GetImsMessageItemList() {
		if (m_listMessageItem == null) {
			m_listMessageItem = new ArrayList<ImsMessageItem>();
		}
		return m_listMessageItem;
	}

	/**
	 * 将CmdPacket转换成本的ImsLocalUserModel
	 * 
	 * @param inCmdPacket
	 *            输入参数，服务器返回的数据
	 * @param userModel
	 *            输出参数，转换后的对象
	 */
	public void PopCmdPacketToImsLocalUserModel(CmdPacket inCmdPacket,
			ImsUserModel userModel) {
		// Numeric attributes are copied as-is. String attributes other than password fall back to
		// "" when absent, so callers can use them without null checks.
		userModel.m_ulUserID = inCmdPacket.GetAttribUL("userid");
		userModel.m_ulCompanyDepartmentId = inCmdPacket
				.GetAttribUL("companyDepartmentId");
		userModel.m_ulCompanyID = inCmdPacket.GetAttribUL("companyid");
		userModel.m_strPassword = inCmdPacket.GetAttrib("password");
		userModel.m_strRealName = inCmdPacket.GetAttrib("realname") == null ? ""
				: inCmdPacket.GetAttrib("realname");
		userModel.m_strMobile = inCmdPacket.GetAttrib("mobile") == null ? ""
				: inCmdPacket.GetAttrib("mobile");
		userModel.m_strUsername = inCmdPacket.GetAttrib("username") == null ? ""
				: inCmdPacket.GetAttrib("username");
		userModel.m_strEmail = inCmdPacket.GetAttrib("email") == null ? ""
				: inCmdPacket.GetAttrib("email");
		userModel.m_strTheme = inCmdPacket.GetAttrib("theme") == null ? ""
				: inCmdPacket.GetAttrib("theme");
		userModel.m_strContacts = inCmdPacket.GetAttrib("contacts") == null ? ""
				: inCmdPacket.GetAttrib("contacts");
		userModel.m_strTelephone = inCmdPacket.GetAttrib("telephone") == null ? ""
				: inCmdPacket.GetAttrib("telephone");
		userModel.m_strAddress = inCmdPacket.GetAttrib("address") == null ? ""
				: inCmdPacket.GetAttrib("address");
		userModel.m_ulCompanyCreator = inCmdPacket
				.GetAttribUL("companyCreator");
		userModel.m_ulContactTime = inCmdPacket.GetAttribUL("contacttime");
		userModel.m_ulDepartmentID = inCmdPacket.GetAttribUL("departmentid");
		userModel.m_ulEdittime = inCmdPacket.GetAttribUL("editheadtime");
		userModel.m_strCompanyName = inCmdPacket.GetAttrib("companyName") == null ? ""
				: inCmdPacket.GetAttrib("companyName");
		// After this assignment, GetLocalUserID returns the ID from this packet without consulting
		// the cache.
		m_localUserModel = userModel;
	}

	/**
	 * 将CmdPacket转换成本的ImsUserModel
	 * 
	 * @param inCmdPacket
	 *            输入参数，服务器返回的数据
	 * @param userModel
	 *            输出参数，转换后的对象
	 */
	public void PopCmdPacketToImsUserModel(CmdPacket inCmdPacket,
			ImsUserModel userModel) {
		userModel.m_ulUserID = inCmdPacket.GetAttribUL("userid");
		userModel.m_ulCompanyDepartmentId = inCmdPacket
				.GetAttribUL("companyDepartmentId");
		userModel.m_ulCompanyID = inCmdPacket.GetAttribUL("companyid");
		userModel.m_strPassword = inCmdPacket.GetAttrib("password");
		userModel.m_strRealName = inCmdPacket.GetAttrib("realname") == null ? ""
				: inCmdPacket.GetAttrib("realname");
		userModel.m_strMobile = inCmdPacket.GetAttrib("mobile") == null ? ""
				: inCmdPacket.GetAttrib("mobile");
		userModel.m_strUsername = inCmdPacket.GetAttrib("username") == null ? ""
				: inCmdPacket.GetAttrib("username");
		userModel.m_strEmail = inCmdPacket.GetAttrib("email") == null ? ""
				: inCmdPacket.GetAttrib("email");
		userModel.m_strTheme = inCmdPacket.GetAttrib("theme") == null ? ""
				: inCmdPacket.GetAttrib("theme");
		userModel.m_strContacts = inCmdPacket.GetAttrib("contacts") == null ? ""
				: inCmdPacket.GetAttrib("contacts");
		userModel.m_strTelephone = inCmdPacket.GetAttrib("telephone") == null ? ""
				: inCmdPacket.GetAttrib("telephone");
		userModel.m_strAddress = inCmdPacket.GetAttrib("address") == null ? ""
				: inCmdPacket.GetAttrib("address");
		userModel.m_strProvince = inCmdPacket.GetAttrib("province") == null ? ""
				: inCmdPacket.GetAttrib("province");
		userModel.m_strCity = inCmdPacket.GetAttrib("city") == null ? ""
				: inCmdPacket.GetAttrib("city");
		userModel.m_strRegion = inCmdPacket.GetAttrib("region") == null ? ""
				: inCmdPacket.GetAttrib("region");
		userModel.m_ulCompanyCreator = inCmdPacket
				.GetAttribUL("companyCreator");
		userModel.m_ulContactTime = inCmdPacket.GetAttribUL("contacttime");
		userModel.m_ulDepartmentID = inCmdPacket.GetAttribUL("departmentid");
		userModel.m_ulEdittime = inCmdPacket.GetAttribUL("editheadtime");
		userModel.m_strCompanyName = inCmdPacket.GetAttrib("companyName") == null ? ""
				: inCmdPacket.GetAttrib("companyName");
	}

	/**
	 * 将协议转换成通信录数据
	 */
	public void PopCmdPacketToImsPeopleModel(CmdPacket inCmdPacket,
			ImsPeopleData peopleData) {
		peopleData.m_ulUserID = inCmdPacket.GetAttribUL("userid");
		peopleData.m_strLastTime = CMTool.getFormatedTime(inCmdPacket
				.GetAttribUL("createTime"));
		peopleData.m_strImageURL = "http://www.qqzhi.com/uploadpic/2014-09-14/004638238.jpg";
		peopleData.m_strTheme = inCmdPacket.GetAttrib("theme");
		peopleData.m_strName = inCmdPacket.GetAttrib("realname");
		peopleData.m_strMobile = inCmdPacket.GetAttrib("mobile");
		peopleData.m_strUsername = inCmdPacket.GetAttrib("username");
	}

	/**
	 * 转换数据到部门数据中
	 */
	public void PopCmdPacketToImsDepartmentData(CmdPacket inCmdPacket,
			ImsDepartmentData departmentData) {
		departmentData.m_ulUserID = inCmdPacket.GetAttribUL("creator");
		departmentData.m_ulParentID = inCmdPacket.GetAttribUL("parentid");
		departmentData.m_strDepartmentName = inCmdPacket
				.GetAttrib("departmentname");
		departmentData.m_ulDepartmentID = inCmdPacket
				.GetAttribUL("departmentid");
		departmentData.m_ulDepartmentCreateTime = inCmdPacket
				.GetAttribUL("createTime");
		departmentData.m_strDepartmentTitle = CMTool
				.getFormatedTime(departmentData.m_ulDepartmentCreateTime) + "创建";
		departmentData.m_bIsShowIcon = true;
	}

	/**
	 * 接收到数据后的处理
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only the XNS_IM namespace is handled. Within it, LOGIN and MESSAGE commands are
		// dispatched, and any other namespace or command is ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("LOGIN")) {
				OnLogin(InCmdPacket);
			} else if (szCmd.equals("MESSAGE")) {
				OnMessage(InCmdPacket);
			}
		}
	}

	/**
	 * 登录成功以后上传推送服务给服务器
	 */
	private void OnLogin(CmdPacket cmdPacket) {
		// Anything other than Cmd.LOGIN_SYSTEM_SUCCESS is treated as a failed login and only
		// logged.
		int nResult = cmdPacket.GetAttribUS("ret");
		if (nResult == Cmd.LOGIN_SYSTEM_SUCCESS) {
			System.out.println("登录成功");
			// Registration is skipped when the application has no client ID or an empty one.
			if (m_application.m_szClinetID != null
					&& !m_application.m_szClinetID.equals("")) {
				RequestQueue queue = m_application.getmRequestQueue();
				// The user ID for the URL comes from the application cache's user model, not from
				// m_localUserModel.
				long ulUserID = m_application.GetCacheInstance()
						.getImsUserModel().m_ulUserID;
				String szUrl = ResponseSuccess.HTTPURL + "user/clientid/"
						+ ulUserID;
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("clientid", m_application.m_szClinetID);
					jsonObject.put("devicetye", "0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The server receives a JSON array holding this single object, posted to HTTPURL +
				// "user/clientid/" + user ID through Volley's queue.
				JSONArray array = new JSONArray();
				array.put(jsonObject);
				JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST,
						szUrl, array, new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray response) {
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				queue.add(request);
			}
		} else {
			System.out.println("登录失败");
		}
	}

	/**
	 * 消息列表中根据用户ID来获取对应的消息
	 */
	public ImsMessageItem GetFriendMessage(long ulFromUID) {
		ImsMessageItem imsMessageItem = null;
		Iterator<ImsMessageItem> iterator = m_listMessageItem.iterator();
		while (iterator.hasNext()) {
			imsMessageItem = iterator.next();

			if (imsMessageItem.m_imsMessage.m_ulFromUserID == ulFromUID
					|| imsMessageItem.m_imsMessage.m_ulToUserID == ulFromUID) {
				return imsMessageItem;
			}

			// Resetting to null on each miss makes the method return null when the loop ends
			// without a match.
			imsMessageItem = null;
		}

		return imsMessageItem;
	}

	/**
	 * 得到所有未读消息的总数
	 */
	public int GetMessageCount() {
		int nMessageCount = 0;
		// The list is read through the application's IMCImpl reference, not this instance's field.
		// The total is the sum of every item's unread count, and 0 for an empty list.
		List<ImsMessageItem> listItem = m_application.m_IMCImpl
				.GetImsMessageItemList();
		if (listItem.size() > 0) {
			for (ImsMessageItem imsMessageItem : listItem) {
				nMessageCount += imsMessageItem.m_nMessageCount;
			}
			return nMessageCount;
		} else {
			return nMessageCount;
		}
	}

	/**
	 * 服务器发送过来的消息加入
	 */
	private void OnMessage(CmdPacket cmdPacket) {
		// The order matters. The message is decoded first, then added to the conversation list
		// with a count of 0 (so an incoming message adds exactly one unread), then stored under
		// the local user's ID, then recorded as a recent contact, and finally notified.
		ImsMessage imsMessage = new ImsMessage();
		PopCmdPakcetToImsMessage(cmdPacket, imsMessage);
		AddImsMessageItem(imsMessage, 0);
		// 存储到数据库中
		DBMgr.InsertImsMsg(GetLocalUserID(), imsMessage);
		AddUserToRecentUser(imsMessage);
		// 新消息通知, 正在与发送者聊天时只震动
		ImsUserModel fromUser = GetUserInfo(imsMessage.m_ulFromUserID);
		m_application.NotifyChat(fromUser != null ? fromUser.m_strRealName : "", imsMessage.m_szMessage, "user", imsMessage.m_ulFromUserID);

	}

	/**
	 * 将用户添加到最近联系人当中
	 */
	private void AddUserToRecentUser(ImsMessage imsMessage) {
		// 检查是否已经在最续联系人当中了
		List<ImsUserModel> recentUserList = m_application.GetCacheInstance()
				.GetRecentUser();
		// A missing cached list is replaced with a new one, which the SetRecentUser calls below
		// then hand back to the cache.
		if (recentUserList == null) {
			recentUserList = new ArrayList<ImsUserModel>();
		}
		// bNew stays true when the sender is not yet in the list, and becomes false once a match
		// is found.
		boolean bNew = true;
		for (ImsUserModel imsUserModel : recentUserList) {
			if (imsUserModel.m_ulUserID == imsMessage.m_ulFromUserID) {
				bNew = false;
				break;
			}
		}
		if (bNew == false) {// 如果已经存在
			// An existing contact is stamped with the current time, while a new one takes the
			// message's own time.
			for (ImsUserModel imsUserModel : recentUserList) {
				if (imsMessage.m_ulFromUserID == imsUserModel.m_ulUserID) {
					imsUserModel.m_ulContactTime = CMTool.getUnixTime();
				}
			}
			// The matched entry was changed in place, but the list is still written back to the
			// cache before returning.
			m_application.GetCacheInstance().SetRecentUser(recentUserList);
			return;
		} else {// 如果不存在
			ImsUserModel recentUser = new ImsUserModel();
			recentUser.m_ulUserID = imsMessage.m_ulFromUserID;
			recentUser.m_ulContactTime = imsMessage.m_ulTime;
			recentUserList.add(recentUser);
			m_application.GetCacheInstance().SetRecentUser(recentUserList);
		}
	}

	/**
	 * 消息列表中加入或者更新一条消息，可以区分本地消息和服务器消息
	 * 
	 * @param imsMessage
	 *            要加入的消息
	 * @param nMessageCount
	 *            未读消息数，大于0时累加该数，否则加1
	 */
	public void AddImsMessageItem(ImsMessage imsMessage, int nMessageCount) {
		if (m_listMessageItem == null || imsMessage == null) {
			return;
		}
		long ulUserID = 0;
		// The conversation is keyed by the other party. For an outgoing message (sender is the
		// local user) that is the recipient; otherwise it is the sender.
		if (imsMessage.m_ulFromUserID == GetLocalUserID()) {
			ulUserID = imsMessage.m_ulToUserID;
		} else {
			ulUserID = imsMessage.m_ulFromUserID;
		}
		int nIndex = 0;
		ImsMessageItem messageItem = null;
		// 如果已经有了就拿出来再插
		for (ImsMessageItem item : m_listMessageItem) {
			if ((item.m_imsMessage.m_ulFromUserID == ulUserID)
					|| (item.m_imsMessage.m_ulToUserID == ulUserID)) {
				messageItem = item;
				if (nIndex != 0) {
					Collections.swap(m_listMessageItem, nIndex, 0);
				}
				break;
			}
			nIndex++;
		}
		// 如果前面都不满足，就加到前面来
		if (messageItem == null) {
			messageItem = new ImsMessageItem();
			m_listMessageItem.add(0, messageItem);
		}
		// Only messages addressed to the local user raise the unread count. For example,
		// nMessageCount 3 adds 3, and 0 adds 1. Sent messages leave the count unchanged.
		if (imsMessage.m_ulToUserID == GetLocalUserID()) {// 如果是服务器的发过来的消息，算作未读消息
			if (nMessageCount > 0) {
				messageItem.m_nMessageCount += nMessageCount;
			} else {
				messageItem.m_nMessageCount++;
			}
		}
		// The item records the message's sender, which for an outgoing message is the local user.
		messageItem.m_ulUserID = imsMessage.m_ulFromUserID;
		messageItem.m_imsMessage = imsMessage;
		// The final order is whatever ImsMessageItemComparator yields, so the earlier move to the
		// front only matters for items the comparator ranks equally.
		Collections.sort(m_listMessageItem, new ImsMessageItemComparator());
	}

	/**
	 * 消息发送
	 * 
	 * @param message
	 *            要发送的消息
	 */
	public void SendMessage(ImsMessage message) {
		// The packet is sent before any local bookkeeping.
		final CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
				"MESSAGE", 0, 0);
		PushImsMessageToCmdPakcet(message, OutCmdPacket);
		m_application.SendCmdPacket(OutCmdPacket);
		// Picture and voice messages are sent but are neither stored in the database nor added to
		// the conversation list here.
		if (message.m_nType != ImsMessage.UUMessageTypePicture
				&& message.m_nType != ImsMessage.UUMessageTypeVoice) {
			DBMgr.InsertImsMsg(GetLocalUserID(), message);
			AddImsMessageItem(message, 0);
		}
	}

	public void PushImsMessageToCmdPakcet(ImsMessage imsMessage,
			CmdPacket OutCmdPacket) {
		// 发送消息
		OutCmdPacket.SetToUID(imsMessage.m_ulToUserID);
		OutCmdPacket.SetFromUID(imsMessage.m_ulFromUserID);
		OutCmdPacket.PutAttrib("msg", imsMessage.m_szMessage); // 转换完成以后的字符串
		OutCmdPacket.PutAttribUL("fontsize", imsMessage.m_ulFontSize);
		OutCmdPacket.PutAttribUL("fontcolor", imsMessage.m_ulFontColor);
		OutCmdPacket.PutAttribUL("fontflag", imsMessage.m_ulFontFlag);
		OutCmdPacket.PutAttrib("fontface", imsMessage.m_szFontFace);
		OutCmdPacket.PutAttribUL("audiocount", imsMessage.m_ulAudioCount);
		OutCmdPacket.PutAttribUL("bmpcount", imsMessage.m_ulBmpCount);
		// Text messages carry no data attribute. Voice and picture messages put their resource ID
		// under "data", the same key PopCmdPakcetToImsMessage falls back to. Any other type gets
		// no type attribute at all.
		if (imsMessage.m_nType == ImsMessage.UUMessageTypeText) {
			OutCmdPacket.PutAttrib("type", "text");
		} else if (imsMessage.m_nType == ImsMessage.UUMessageTypeVoice) {
			OutCmdPacket.PutAttrib("type", "audio");
			OutCmdPacket.PutAttribUL("data", imsMessage.m_ulResourceID);
		} else if (imsMessage.m_nType == ImsMessage.UUMessageTypePicture) {
			OutCmdPacket.PutAttrib("type", "image");
			OutCmdPacket.PutAttribUL("data", imsMessage.m_ulResourceID);
		}
	}

	/**
	 * 收到推送消息以后转换成本地模型
	 */
	public void PopCmdPakcetToImsMessage(CmdPacket InCmdPacket,
			ImsMessage imsMessage) {
		imsMessage.m_ulToUserID = InCmdPacket.GetToUID();
		imsMessage.m_ulFromUserID = InCmdPacket.GetFromUID();
		// The time defaults to the current Unix time in seconds. It is kept only when the packet's
		// "time" attribute reads 0.
		imsMessage.m_ulTime = Calendar.getInstance().getTimeInMillis() / 1000;
		imsMessage.m_ulTime = InCmdPacket.GetAttribUL("time") == 0 ? imsMessage.m_ulTime
				: InCmdPacket.GetAttribUL("time");
		imsMessage.m_szMessage = InCmdPacket.GetAttrib("msg");
		imsMessage.m_ulFontSize = InCmdPacket.GetAttribUL("fontsize");
		imsMessage.m_ulFontColor = InCmdPacket.GetAttribUL("fontcolor");
		imsMessage.m_ulFontFlag = InCmdPacket.GetAttribUL("fontflag");
		imsMessage.m_szFontFace = InCmdPacket.GetAttrib("fontface");
		imsMessage.m_ulAudioCount = InCmdPacket.GetAttribUL("audiocount");
		// The count is derived only when no picture count is set yet. Splitting with limit -1
		// keeps trailing empty pieces, so pieces minus one equals the number of delimiters:
		// "a/:<bo>b/:<bo>" gives ["a","b",""], which is 2.
		if (imsMessage.m_szMessage != null && imsMessage.m_ulBmpCount == 0) {
			String[] splits = imsMessage.m_szMessage.split("/:<bo>", -1);
			imsMessage.m_ulBmpCount = splits.length - 1;// 通过字符的个数来算出表情的个数.
		}

		// "resourceid" takes precedence, and "data" is read only when it is 0. When the packet has
		// no type attribute, m_nType keeps its prior value.
		long ulResourceID = InCmdPacket.GetAttribUL("resourceid");
		if (InCmdPacket.GetAttrib("type") != null) {
			String strType = InCmdPacket.GetAttrib("type");
			if (strType.equals("audio")) {
				imsMessage.m_nType = ImsMessage.UUMessageTypeVoice;
				if (ulResourceID == 0) {
					ulResourceID = InCmdPacket.GetAttribUL("data");
				}
				imsMessage.m_ulResourceID = ulResourceID;
			} else if (strType.equals("image")) {
				imsMessage.m_nType = ImsMessage.UUMessageTypePicture;
				if (ulResourceID == 0) {
					ulResourceID = InCmdPacket.GetAttribUL("data");
				}
				imsMessage.m_ulResourceID = ulResourceID;
			} else {
				imsMessage.m_nType = ImsMessage.UUMessageTypeText;
			}
		}

		imsMessage.m_szUID = InCmdPacket.GetAttrib("uid");
	}

	/**
	 * 历史消息转换成本地消息
	 */
	public void PopCmdPakcetToImsHistoryMessage(CmdPacket InCmdPacket,
			ImsMessage imsMessage) {
		imsMessage.m_ulToUserID = InCmdPacket.GetToUID();
		imsMessage.m_ulFromUserID = InCmdPacket.GetFromUID();
		imsMessage.m_ulTime = Calendar.getInstance().getTimeInMillis() / 1000;
		imsMessage.m_ulTime = InCmdPacket.GetAttribUL("time") == 0 ? imsMessage.m_ulTime
				: InCmdPacket.GetAttribUL("time");
		imsMessage.m_szMessage = InCmdPacket.GetAttrib("msg");
		imsMessage.m_ulResourceID = InCmdPacket.GetAttribUL("resourceid");
		imsMessage.m_szUID = InCmdPacket.GetAttrib("uid");
		if (InCmdPacket.GetAttrib("type") != null) {
			String strType = InCmdPacket.GetAttrib("type");
			if (strType.equals("audio")) {
				imsMessage.m_nType = ImsMessage.UUMessageTypeVoice;
				// The regex guarantees only digits after the three-character prefix, so
				// substring(3) leaves the number, e.g. "语音:12" gives 12. A digit run too long for
				// a long throws, is caught, and yields 0.
				if (imsMessage.m_szMessage != null && imsMessage.m_szMessage.matches("^语音:\\d+$")) {
					try {
						imsMessage.m_ulAudioCount = Long
								.parseLong(imsMessage.m_szMessage.substring(3));
					} catch (Exception e) {
						e.printStackTrace();
						imsMessage.m_ulAudioCount = 0;
					}
				}
			} else if (strType.equals("image")) {
				imsMessage.m_nType = ImsMessage.UUMessageTypePicture;
				// Every image history record counts as exactly one picture, regardless of the
				// message text.
				imsMessage.m_ulBmpCount = 1;// 通过判断是否是图片
			} else {
				imsMessage.m_nType = ImsMessage.UUMessageTypeText;
			}
		}
		imsMessage.m_szUID = InCmdPacket.GetAttrib("uid");
	}

}

package imstub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for all servers of the cn.im app, in one process on loopback with shared in-memory state:
 * - the REST API under http://127.0.0.1:8080/WTREST/app/v1/ (every call of shared/server-api.md),
 * - the colleague-circle page /WZone/zone.html?departmentid=<companyId>=<userId>, its pictures
 *   (zone/resource/<name>) and the head images (user/headericon, user/headerimage),
 * - the SMS SOAP service /SendMsg/SendMsgWebService.asmx (each SMS printed and kept in SMS_LINES),
 * - the APK download named by the app version record (appversion/2),
 * - the C2S IM server on TCP 5882 (C2SServer).
 * Start() starts it once on the default ports; main() does the same with optional ports.
 */
public class ImServer {
	public static final int HTTP_PORT = 8080;
	public static final int TCP_PORT = 5882;
	private static final String REST = "/WTREST/app/v1/";

	/** Every SMS received, as "SMS to <phone>: <content>". */
	public static final List<String> SMS_LINES = Collections.synchronizedList(new ArrayList<String>());

	private static ImServer s_instance;

	// app version record (appversion/2) and the APK served at its appurl
	private static String s_strVerName = "1.0";
	private static int s_nVerCode = 1;
	private static String s_strVerMessage = "";
	private static byte[] s_apk = MakeApk();

	private final Gson m_gson = new GsonBuilder().disableHtmlEscaping().create();
	private final int m_nHttpPort;

	// shared state, guarded by this object
	private long m_ulNextID = 1000;
	final Map<Long, User> m_mapUser = new LinkedHashMap<Long, User>();
	final Map<Long, Company> m_mapCompany = new LinkedHashMap<Long, Company>();
	final Map<Long, Dept> m_mapDept = new LinkedHashMap<Long, Dept>();
	final Map<Long, Join> m_mapJoin = new LinkedHashMap<Long, Join>();
	final List<Msg> m_listMsg = new ArrayList<Msg>();
	final Map<Long, Resource> m_mapResource = new HashMap<Long, Resource>();
	final List<Post> m_listPost = new ArrayList<Post>();
	final Map<String, byte[]> m_mapZoneImage = new HashMap<String, byte[]>();
	final List<String> m_listFeedback = new ArrayList<String>();
	/** ssid -> user id, registered by a successful user/login or user/updateData */
	final Map<String, Long> m_mapSession = new HashMap<String, Long>();
	/** ssids sent with a wrong password */
	final Set<String> m_setBadSsid = new HashSet<String>();

	static final class User {
		long m_ulUserID;
		String m_strUsername, m_strPassword, m_strRealName;
		String m_strMobile, m_strTelephone = "", m_strEmail = "", m_strTheme = "", m_strContacts = "",
				m_strAddress = "", m_strGender = "0", m_strProvince = "", m_strCity = "", m_strRegion = "",
				m_strClientID = "";
		long m_ulCompanyID;
		/** departments the member is in; empty = directly in the company's root department */
		final LinkedHashSet<Long> m_setDept = new LinkedHashSet<Long>();
		long m_ulEditTime;
		byte[] m_headImage;
	}

	static final class Company {
		long m_ulCompanyID, m_ulRootDeptID, m_ulCreator, m_ulCreateTime;
		String m_strName, m_strTheme;
	}

	static final class Dept {
		long m_ulDeptID, m_ulCompanyID, m_ulParentID, m_ulCreator, m_ulCreateTime;
		String m_strName;
	}

	/** join request; state 0 pending, 1 accepted, 2 refused, 3 withdrawn (applicant chose again) */
	static final class Join {
		long m_ulJoinID, m_ulUserID, m_ulCompanyID, m_ulTime;
		int m_nState;
	}

	/** one chat message as delivered (attributes include time, uid and resourceid for media) */
	static final class Msg {
		long m_ulFromUID, m_ulToUID, m_ulTime;
		String m_szUID;
		final LinkedHashMap<String, String> m_mapAttrib = new LinkedHashMap<String, String>();
		/** not delivered and not yet marked read */
		boolean m_bLeaveWord;

		Packet ToPacket(String strCmd) {
			Packet packet = new Packet(strCmd, m_ulFromUID, m_ulToUID);
			packet.m_mapAttrib.putAll(m_mapAttrib);
			return packet;
		}
	}

	/** chat upload: the uploaded text and its decoded bytes */
	static final class Resource {
		String m_strText;
		byte[] m_data;
		boolean m_bVoice;
	}

	static final class Post {
		long m_ulUserID, m_ulCompanyID, m_ulTime;
		String m_strContent;
		final List<String> m_listImage = new ArrayList<String>();
	}

	/** Starts the servers on the default ports once; later calls return the running one. */
	public static ImServer Start() {
		return Start(HTTP_PORT, TCP_PORT);
	}

	public static synchronized ImServer Start(int nHttpPort, int nTcpPort) {
		if (s_instance == null) {
			try {
				s_instance = new ImServer(nHttpPort, nTcpPort);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return s_instance;
	}

	/** Sets a new app version record (appversion/2) and a new APK at its appurl. */
	public static synchronized void SetVersion(String strVerName, int nVerCode, String strChangeLog) {
		s_strVerName = strVerName;
		s_nVerCode = nVerCode;
		s_strVerMessage = strChangeLog;
		s_apk = MakeApk();
	}

	public static void main(String[] args) {
		int nHttpPort = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT;
		int nTcpPort = args.length > 1 ? Integer.parseInt(args[1]) : TCP_PORT;
		Start(nHttpPort, nTcpPort);
		System.out.println("ImServer: HTTP 127.0.0.1:" + nHttpPort + ", C2S TCP 127.0.0.1:" + nTcpPort);
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
		}
	}

	private ImServer(int nHttpPort, int nTcpPort) throws IOException {
		m_nHttpPort = nHttpPort;
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), nHttpPort), 50);
		http.createContext("/", this::Handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "imstub-http");
			thread.setDaemon(true);
			return thread;
		}));
		new C2SServer(this, nTcpPort);
		// started from a daemon thread so that its dispatcher thread is a daemon too and an in-process
		// test's JVM can end; main() keeps the process alive itself
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static long Now() {
		return System.currentTimeMillis() / 1000;
	}

	private long NewID() {
		return ++m_ulNextID;
	}

	// ---------------------------------------------------------------- HTTP

	private void Handle(HttpExchange ex) throws IOException {
		try {
			String strPath = ex.getRequestURI().getRawPath();
			String strMethod = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			Object reply;
			String strType = "application/json; charset=utf-8";
			if (strPath.startsWith(REST)) {
				String[] seg = strPath.substring(REST.length()).split("/");
				for (int i = 0; i < seg.length; i++) {
					seg[i] = Dec(seg[i]);
				}
				Map<String, String> query = ParseQuery(ex.getRequestURI().getRawQuery());
				String strBody = new String(body, StandardCharsets.UTF_8);
				synchronized (this) {
					reply = Rest(strMethod, seg, query, strBody);
				}
				if (reply instanceof byte[]) {
					strType = "image/jpeg";
				}
			} else if (strPath.equals("/WZone/zone.html")) {
				synchronized (this) {
					reply = ZonePage(ex.getRequestURI().getRawQuery());
				}
				strType = "text/html; charset=utf-8";
			} else if (strPath.equals("/SendMsg/SendMsgWebService.asmx") && strMethod.equals("POST")) {
				reply = Sms(body);
				strType = "application/soap+xml; charset=utf-8";
			} else if (strPath.equals(ApkPath())) {
				reply = s_apk;
				strType = "application/vnd.android.package-archive";
			} else {
				reply = null;
			}
			byte[] data = reply instanceof byte[] ? (byte[]) reply
					: reply == null ? new byte[0] : ((String) reply).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : strType);
			ex.sendResponseHeaders(reply == null ? 404 : 200, data.length == 0 ? -1 : data.length);
			if (data.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** Query "k=v&k=v" in any order; values form-URL-decoded. */
	private static Map<String, String> ParseQuery(String strQuery) {
		Map<String, String> map = new HashMap<String, String>();
		if (strQuery != null) {
			for (String strPair : strQuery.split("&")) {
				int nPos = strPair.indexOf('=');
				if (nPos > 0) {
					map.put(strPair.substring(0, nPos), Dec(strPair.substring(nPos + 1)));
				}
			}
		}
		return map;
	}

	/** Form-URL-decode (UTF-8, + as space); text that is not valid encoding stays as it is. */
	static String Dec(String str) {
		if (str == null) {
			return null;
		}
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	/** URL-decode then Base64-decode (line breaks tolerated); null when it is not Base64. */
	static byte[] DecodeBase64(String str) {
		if (str == null || str.isEmpty()) {
			return null;
		}
		try {
			return Base64.getMimeDecoder().decode(Dec(str));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The one object of a request body: [ {...} ] or a bare {...}. */
	private static JsonObject Body(String strBody) {
		try {
			JsonElement element = JsonParser.parseString(strBody);
			if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
				element = element.getAsJsonArray().get(0);
			}
			if (element.isJsonObject()) {
				return element.getAsJsonObject();
			}
		} catch (Exception e) {
		}
		return new JsonObject();
	}

	private static String Str(JsonObject obj, String strKey) {
		JsonElement element = obj.get(strKey);
		if (element == null || element.isJsonNull()) {
			return null;
		}
		return element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}

	private static long Num(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private String Ret(String strWord) {
		JsonObject obj = new JsonObject();
		obj.addProperty("ret", strWord);
		return m_gson.toJson(obj);
	}

	private String Packets(List<Packet> list) {
		List<String> listText = new ArrayList<String>();
		for (Packet packet : list) {
			listText.add(packet.ToXml());
		}
		return m_gson.toJson(listText);
	}

	private String Packets(Packet packet) {
		List<Packet> list = new ArrayList<Packet>();
		if (packet != null) {
			list.add(packet);
		}
		return Packets(list);
	}

	/** REST dispatch: returns JSON text, image bytes, or null for 404. */
	private Object Rest(String strMethod, String[] seg, Map<String, String> query, String strBody) {
		String a = seg[0];
		String b = seg.length > 1 ? seg[1] : null;
		String c = seg.length > 2 ? seg[2] : null;
		boolean bGet = strMethod.equals("GET"), bPost = strMethod.equals("POST"), bPut = strMethod.equals("PUT");
		JsonObject in = Body(strBody);
		switch (a) {
		case "user":
			if (bPost && "login".equals(b)) return Login(in);
			if (bPost && "updateData".equals(b)) return UpdateData(in);
			// the push client id, as IMCImpl posts it (JSON body) or UpdateUserClientID sends it (query)
			if (bPost && "clientid".equals(b)) return ClientID(Num(c), Str(in, "clientid"));
			if (bGet && "clientid".equals(b)) return ClientID(Num(c), query.get("clientid"));
			if (bPut && "resetPassword".equals(b)) return ResetPassword(in);
			if (bPut && "password".equals(b)) return Password(Num(c), in);
			if (bPut && "headerimage".equals(b)) return UploadHeadImage(Num(c), in);
			if (bGet && ("headericon".equals(b) || "headerimage".equals(b))) {
				User user = m_mapUser.get(Num(c));
				return user == null ? null : user.m_headImage;
			}
			if (bGet && b != null && c == null) return UserInfo(Num(b));
			if (bPut && b != null && c == null) return SetUserInfo(Num(b), in);
			break;
		case "company":
			if (bGet && b == null) return SearchCompany(query);
			if (bPost && b == null) return CreateCompany(in);
			if (bGet && "subDepartments".equals(b)) return DataSet(m_mapCompany.get(Num(c)), m_mapUser.get(Num(query.get("nUserId"))));
			if (bGet && "info".equals(b)) return CompanyInfo(Num(c));
			if (bGet && "departmentOthers".equals(b)) return DepartmentOthers(query);
			break;
		case "userjoin":
			if (bGet && "isJoin".equals(b)) return IsJoin(c);
			if (bGet && "joinList".equals(b)) return JoinList(query);
			if (bPost && b == null) return ApplyJoin(in);
			if (bPut && b == null) return DecideJoin(in);
			break;
		case "department":
			if (bPost && b == null) return CreateDepartment(in);
			if (bPost && "addMember".equals(b)) return AddMembers(in);
			if (bGet && "userdepartments".equals(b)) return UserDepartments(Num(c));
			if (bPut && b != null) return RenameDepartment(Num(b), in);
			break;
		case "member":
			if (strMethod.equals("DELETE")) return DeleteMember(query);
			break;
		case "leaveword":
			if (bGet && "allLeavewords".equals(b)) return AllLeaveWords(Num(c));
			if (bGet && "history".equals(b)) return History(Num(c), query);
			if (bPut && "uploadChatData".equals(b)) return UploadChatData(in);
			if (bGet && "getChatPicture".equals(b)) return ChatData(query, "FETCH_CHAT_DOWN_PIC", "picture");
			if (bGet && "getChatBigPicture".equals(b)) return ChatData(query, "FETCH_CHAT_DOWNBIG_PIC", "bigPicture");
			if (bGet && "getChatVoice".equals(b)) return ChatData(query, "FETCH_CHAT_DOWN_VOICE", "voice");
			if (bGet && b != null) return LeaveWords(Num(b), Num(query.get("userId")));
			if (bPut && b != null) return ReadLeaveWords(Num(b), Num(Str(in, "userId")));
			break;
		case "feedback":
			if (bPost) {
				m_listFeedback.add(Str(in, "userid") + ": " + Dec(Str(in, "content")));
				return Ret("ok");
			}
			break;
		case "appversion":
			if (bGet) return Packets(new Packet("FETCH_APP_VERSION_INFO").Put("appversion", s_strVerName)
					.Put("vercode", s_nVerCode).Put("message", s_strVerMessage)
					.Put("appurl", "http://127.0.0.1:" + m_nHttpPort + ApkPath()));
			break;
		case "zone":
			if (bGet && "resource".equals(b)) return m_mapZoneImage.get(c);
			if (bPost && b != null) return ZonePost(Num(b), in);
			break;
		}
		return null;
	}

	// ---------------------------------------------------------------- users and sessions

	private User FindUser(String strUsername) {
		for (User user : m_mapUser.values()) {
			if (user.m_strUsername.equals(strUsername)) {
				return user;
			}
		}
		return null;
	}

	private User NewUser(String strPhone, String strPassword, String strRealName) {
		User user = new User();
		user.m_ulUserID = NewID();
		user.m_strUsername = strPhone;
		user.m_strMobile = strPhone;
		user.m_strPassword = strPassword == null ? "" : strPassword;
		user.m_strRealName = strRealName == null || strRealName.isEmpty() ? strPhone : strRealName;
		m_mapUser.put(user.m_ulUserID, user);
		return user;
	}

	/** The newest join request of a user, or null. */
	private Join LastJoin(User user) {
		Join last = null;
		for (Join join : m_mapJoin.values()) {
			if (join.m_ulUserID == user.m_ulUserID) {
				last = join;
			}
		}
		return last;
	}

	private void WithdrawJoins(User user) {
		for (Join join : m_mapJoin.values()) {
			if (join.m_ulUserID == user.m_ulUserID && join.m_nState == 0) {
				join.m_nState = 3;
			}
		}
	}

	/** Checks the credentials; null when the user may log in, else the status word for the reply. */
	private String CheckLogin(User user, String strPassword, String strSsid) {
		if (user == null) {
			return "noExist";
		}
		if (!user.m_strPassword.equals(strPassword)) {
			if (strSsid != null) {
				m_setBadSsid.add(strSsid);
			}
			return "error";
		}
		if (user.m_ulCompanyID == 0) {
			Join join = LastJoin(user);
			if (join == null || join.m_nState == 3) {
				return "setting";
			}
			if (join.m_nState == 0) {
				return "waiting";
			}
			User admin = m_mapUser.get(m_mapCompany.get(join.m_ulCompanyID).m_ulCreator);
			return "refuse:" + admin.m_strMobile;
		}
		if (strSsid != null) {
			m_mapSession.put(strSsid, user.m_ulUserID);
		}
		return null;
	}

	private Object Login(JsonObject in) {
		User user = FindUser(Dec(Str(in, "username")));
		String strWord = CheckLogin(user, Str(in, "password"), Str(in, "strSsid"));
		return strWord != null ? Ret(strWord) : Packets(UserPacket("FETCH_USER_LOGIN", user));
	}

	private Object UpdateData(JsonObject in) {
		User user = FindUser(Dec(Str(in, "username")));
		String strWord = CheckLogin(user, Str(in, "password"), Str(in, "ssid"));
		return strWord != null ? Ret(strWord) : DataSet(m_mapCompany.get(user.m_ulCompanyID), user);
	}

	private Object ClientID(long ulUserID, String strClientID) {
		User user = m_mapUser.get(ulUserID);
		if (user == null) {
			return Ret("error");
		}
		user.m_strClientID = strClientID;
		return Ret("ok");
	}

	private Object ResetPassword(JsonObject in) {
		User user = FindUser(Dec(Str(in, "username")));
		String strPassword = Str(in, "newpassword");
		if (user == null || strPassword == null || strPassword.isEmpty()) {
			return Ret("error");
		}
		user.m_strPassword = strPassword;
		return Ret("ok");
	}

	private Object Password(long ulUserID, JsonObject in) {
		User user = m_mapUser.get(ulUserID);
		String strPassword = Str(in, "newpassword");
		if (user == null || !user.m_strPassword.equals(Str(in, "oripassword")) || strPassword == null
				|| strPassword.isEmpty()) {
			return Ret("error");
		}
		user.m_strPassword = strPassword;
		return Ret("ok");
	}

	private Object UploadHeadImage(long ulUserID, JsonObject in) {
		User user = m_mapUser.get(ulUserID);
		byte[] data = DecodeBase64(Str(in, "headericon"));
		if (user == null || data == null) {
			return Ret("");
		}
		user.m_headImage = data;
		user.m_ulEditTime = Math.max(Now(), user.m_ulEditTime + 1);
		return Ret(String.valueOf(user.m_ulEditTime));
	}

	private Object UserInfo(long ulUserID) {
		User user = m_mapUser.get(ulUserID);
		return Packets(user == null ? null : UserPacket("FETCH_USER_INFO", user).Put("clientid", user.m_strClientID));
	}

	private Object SetUserInfo(long ulUserID, JsonObject in) {
		User user = m_mapUser.get(ulUserID);
		if (user == null) {
			return Ret("error");
		}
		for (String strKey : in.keySet()) {
			String strValue = Dec(Str(in, strKey));
			if (strValue == null) {
				continue;
			}
			switch (strKey) {
			case "realname": user.m_strRealName = strValue; break;
			case "theme": user.m_strTheme = strValue; break;
			case "phone": user.m_strMobile = strValue; break;
			case "tel": user.m_strTelephone = strValue; break;
			case "email": user.m_strEmail = strValue; break;
			case "address": user.m_strAddress = strValue; break;
			case "contacts": user.m_strContacts = strValue; break;
			case "gender": user.m_strGender = strValue; break;
			case "province": user.m_strProvince = strValue; break;
			case "city": user.m_strCity = strValue; break;
			case "region": user.m_strRegion = strValue; break;
			default: break;
			}
		}
		return Ret("ok");
	}

	/** Department ids the user is in; the company's root department when none. */
	private List<Long> UserDepts(User user) {
		List<Long> list = new ArrayList<Long>(user.m_setDept);
		if (list.isEmpty() && user.m_ulCompanyID != 0) {
			list.add(m_mapCompany.get(user.m_ulCompanyID).m_ulRootDeptID);
		}
		return list;
	}

	/** User-model packet (server-api.md §3.1, §3.9). */
	private Packet UserPacket(String strCmd, User user) {
		Company company = m_mapCompany.get(user.m_ulCompanyID);
		List<Long> listDept = UserDepts(user);
		return new Packet(strCmd).Put("userid", user.m_ulUserID)
				.Put("companyDepartmentId", company == null ? 0 : company.m_ulRootDeptID)
				.Put("companyid", user.m_ulCompanyID).Put("password", user.m_strPassword)
				.Put("realname", user.m_strRealName).Put("mobile", user.m_strMobile)
				.Put("username", user.m_strUsername).Put("email", user.m_strEmail).Put("theme", user.m_strTheme)
				.Put("contacts", user.m_strContacts).Put("telephone", user.m_strTelephone)
				.Put("address", user.m_strAddress).Put("companyCreator", company == null ? 0 : company.m_ulCreator)
				.Put("contacttime", 0).Put("departmentid", listDept.isEmpty() ? 0 : listDept.get(0))
				.Put("editheadtime", user.m_ulEditTime).Put("companyName", company == null ? "" : company.m_strName)
				.Put("gender", user.m_strGender).Put("province", user.m_strProvince).Put("city", user.m_strCity)
				.Put("region", user.m_strRegion);
	}

	private Packet DeptPacket(String strCmd, Dept dept) {
		return new Packet(strCmd).Put("creator", dept.m_ulCreator).Put("parentid", dept.m_ulParentID)
				.Put("departmentname", dept.m_strName).Put("departmentid", dept.m_ulDeptID)
				.Put("createTime", dept.m_ulCreateTime);
	}

	private Packet JoinPacket(String strCmd, Join join) {
		User user = m_mapUser.get(join.m_ulUserID);
		return new Packet(strCmd).Put("joinid", join.m_ulJoinID).Put("userid", user.m_ulUserID)
				.Put("realname", user.m_strRealName).Put("mobile", user.m_strMobile)
				.Put("companyid", join.m_ulCompanyID)
				.Put("companyname", m_mapCompany.get(join.m_ulCompanyID).m_strName)
				.Put("jointime", join.m_ulTime).Put("state", join.m_nState);
	}

	/**
	 * Login data set (§3.2): the company's departments, its members (one packet per department a
	 * member is in), the viewer's recent contacts and, for the company creator, pending join requests.
	 */
	private Object DataSet(Company company, User viewer) {
		List<Packet> list = new ArrayList<Packet>();
		if (company == null) {
			return Packets(list);
		}
		for (Dept dept : m_mapDept.values()) {
			if (dept.m_ulCompanyID == company.m_ulCompanyID && dept.m_ulDeptID != company.m_ulRootDeptID) {
				list.add(DeptPacket("FETCH_COMPANY_DEPARTMENTS", dept));
			}
		}
		for (User user : m_mapUser.values()) {
			if (user.m_ulCompanyID == company.m_ulCompanyID) {
				for (long ulDeptID : UserDepts(user)) {
					list.add(UserPacket("FETCH_COMPANY_USERS", user).Put("departmentid", ulDeptID));
				}
			}
		}
		if (viewer != null) {
			// 最近联系人: everyone the viewer exchanged messages with, latest first
			Map<Long, Long> mapContact = new LinkedHashMap<Long, Long>();
			for (int i = m_listMsg.size() - 1; i >= 0; i--) {
				Msg msg = m_listMsg.get(i);
				long ulOther = msg.m_ulFromUID == viewer.m_ulUserID ? msg.m_ulToUID
						: msg.m_ulToUID == viewer.m_ulUserID ? msg.m_ulFromUID : 0;
				if (ulOther != 0 && m_mapUser.containsKey(ulOther) && !mapContact.containsKey(ulOther)) {
					mapContact.put(ulOther, msg.m_ulTime);
				}
			}
			for (Map.Entry<Long, Long> entry : mapContact.entrySet()) {
				list.add(UserPacket("FETCH_USER_CONTACT", m_mapUser.get(entry.getKey())).Put("contacttime", entry.getValue()));
			}
			if (viewer.m_ulUserID == company.m_ulCreator) {
				for (Join join : m_mapJoin.values()) {
					if (join.m_ulCompanyID == company.m_ulCompanyID && join.m_nState == 0) {
						list.add(JoinPacket("FETCH_USER_LOGIN_JOIN", join));
					}
				}
			}
		}
		return Packets(list);
	}

	// ---------------------------------------------------------------- companies and join requests

	private Object SearchCompany(Map<String, String> query) {
		String strName = query.get("companyName") == null ? "" : query.get("companyName").toLowerCase();
		long ulStart = Num(query.get("startrow"));
		long ulCount = query.containsKey("rowcount") ? Num(query.get("rowcount")) : 8;
		List<Packet> list = new ArrayList<Packet>();
		long ulIndex = 0;
		for (Company company : m_mapCompany.values()) {
			if (company.m_strName.toLowerCase().contains(strName) && ulIndex++ >= ulStart && list.size() < ulCount) {
				list.add(new Packet("FETCH_USER_COMPANY").Put("companyname", company.m_strName)
						.Put("companyid", company.m_ulCompanyID).Put("createtime", company.m_ulCreateTime));
			}
		}
		return Packets(list);
	}

	private Object CompanyInfo(long ulCompanyID) {
		Company company = m_mapCompany.get(ulCompanyID);
		if (company == null) {
			return Packets((Packet) null);
		}
		User creator = m_mapUser.get(company.m_ulCreator);
		return Packets(new Packet("FETCH_COMPANY_CREATOR_INFO").Put("mobile", creator.m_strMobile)
				.Put("realname", creator.m_strRealName).Put("theme", company.m_strTheme)
				.Put("companyname", company.m_strName));
	}

	private Object CreateCompany(JsonObject in) {
		String strPhone = Dec(Str(in, "username"));
		String strPassword = Str(in, "password");
		String strRealName = Dec(Str(in, "realname"));
		String strName = Dec(Str(in, "companyName"));
		if (strPhone == null || strPhone.isEmpty() || strName == null || strName.isEmpty()) {
			return Ret("error");
		}
		for (Company company : m_mapCompany.values()) {
			if (company.m_strName.equals(strName)) {
				return Ret("existed");
			}
		}
		User user = FindUser(strPhone);
		if (user != null) {
			// an account may start a company only while it belongs to none
			if (user.m_ulCompanyID != 0 || !user.m_strPassword.equals(strPassword)) {
				return Ret("error");
			}
			WithdrawJoins(user);
			if (strRealName != null && !strRealName.isEmpty()) {
				user.m_strRealName = strRealName;
			}
		} else {
			user = NewUser(strPhone, strPassword, strRealName);
		}
		Company company = new Company();
		company.m_ulCompanyID = NewID();
		company.m_strName = strName;
		String strTheme = Dec(Str(in, "theme"));
		company.m_strTheme = strTheme == null ? "" : strTheme;
		company.m_ulCreator = user.m_ulUserID;
		company.m_ulCreateTime = Now();
		Dept root = new Dept();
		root.m_ulDeptID = NewID();
		root.m_ulCompanyID = company.m_ulCompanyID;
		root.m_strName = strName;
		root.m_ulCreator = user.m_ulUserID;
		root.m_ulCreateTime = company.m_ulCreateTime;
		company.m_ulRootDeptID = root.m_ulDeptID;
		m_mapCompany.put(company.m_ulCompanyID, company);
		m_mapDept.put(root.m_ulDeptID, root);
		user.m_ulCompanyID = company.m_ulCompanyID;
		user.m_setDept.clear();
		return Ret("ok");
	}

	private Object IsJoin(String strPhone) {
		User user = FindUser(strPhone);
		if (user == null) {
			return Ret("ok");
		}
		if (user.m_ulCompanyID != 0) {
			return Ret("existed");
		}
		Join join = LastJoin(user);
		if (join != null && join.m_nState == 0) {
			return Ret("waiting");
		}
		if (join != null && join.m_nState == 2) {
			return Ret("refuse");
		}
		return Ret("existed");
	}

	private Object ApplyJoin(JsonObject in) {
		Company company = m_mapCompany.get(Num(Str(in, "companyid")));
		String strPhone = Dec(Str(in, "phone"));
		String strPassword = Str(in, "password");
		String strRealName = Dec(Str(in, "realname"));
		if (company == null || strPhone == null || strPhone.isEmpty()) {
			return Ret("error");
		}
		User user = FindUser(strPhone);
		if (user != null) {
			if (!user.m_strPassword.equals(strPassword)) {
				return Ret("error");
			}
			if (user.m_ulCompanyID != 0) {
				return Ret("existed");
			}
			WithdrawJoins(user);
			if (strRealName != null && !strRealName.isEmpty()) {
				user.m_strRealName = strRealName;
			}
		} else {
			user = NewUser(strPhone, strPassword, strRealName);
		}
		Join join = new Join();
		join.m_ulJoinID = NewID();
		join.m_ulUserID = user.m_ulUserID;
		join.m_ulCompanyID = company.m_ulCompanyID;
		join.m_ulTime = Now();
		m_mapJoin.put(join.m_ulJoinID, join);
		return Ret("ok");
	}

	private Object DecideJoin(JsonObject in) {
		Join join = m_mapJoin.get(Num(Str(in, "joinid")));
		long ulState = Num(Str(in, "state"));
		if (join == null || join.m_nState != 0 || (ulState != 1 && ulState != 2)
				|| m_mapCompany.get(join.m_ulCompanyID).m_ulCreator != Num(Str(in, "userid"))) {
			return Ret("error");
		}
		join.m_nState = (int) ulState;
		if (ulState == 1) {
			User user = m_mapUser.get(join.m_ulUserID);
			user.m_ulCompanyID = join.m_ulCompanyID;
			user.m_setDept.clear();
		}
		return Ret("ok");
	}

	private Object JoinList(Map<String, String> query) {
		long ulCompanyID = Num(query.get("companyid"));
		long ulStart = Num(query.get("startrow"));
		long ulCount = query.containsKey("rowcount") ? Num(query.get("rowcount")) : 8;
		List<Join> listJoin = new ArrayList<Join>(m_mapJoin.values());
		Collections.reverse(listJoin);
		List<Packet> list = new ArrayList<Packet>();
		long ulIndex = 0;
		for (Join join : listJoin) {
			if (join.m_ulCompanyID == ulCompanyID && join.m_nState != 3 && ulIndex++ >= ulStart && list.size() < ulCount) {
				list.add(JoinPacket("FETCH_USER_JOINED_LIST", join));
			}
		}
		return Packets(list);
	}

	// ---------------------------------------------------------------- departments

	/** Member ids from the client's "{0:12,1:34}" form. */
	private static List<Long> Members(String strMembers) {
		List<Long> list = new ArrayList<Long>();
		if (strMembers != null) {
			Matcher matcher = Pattern.compile(":\\s*(\\d+)").matcher(strMembers);
			while (matcher.find()) {
				list.add(Long.parseLong(matcher.group(1)));
			}
		}
		return list;
	}

	private void AddToDept(Dept dept, List<Long> listMember) {
		for (long ulUserID : listMember) {
			User user = m_mapUser.get(ulUserID);
			if (user != null && user.m_ulCompanyID == dept.m_ulCompanyID) {
				user.m_setDept.add(dept.m_ulDeptID);
			}
		}
	}

	private Object CreateDepartment(JsonObject in) {
		Company company = m_mapCompany.get(Num(Str(in, "companyId")));
		Dept parent = m_mapDept.get(Num(Str(in, "partentId")));
		String strName = Dec(Str(in, "departmentName"));
		if (company == null || parent == null || parent.m_ulCompanyID != company.m_ulCompanyID
				|| strName == null || strName.isEmpty()) {
			return Ret("error");
		}
		for (Dept dept : m_mapDept.values()) {
			if (dept.m_ulParentID == parent.m_ulDeptID && dept.m_strName.equals(strName)) {
				return Ret("existed");
			}
		}
		Dept dept = new Dept();
		dept.m_ulDeptID = NewID();
		dept.m_ulCompanyID = company.m_ulCompanyID;
		dept.m_ulParentID = parent.m_ulDeptID;
		dept.m_strName = strName;
		dept.m_ulCreator = Num(Str(in, "creator"));
		dept.m_ulCreateTime = Now();
		m_mapDept.put(dept.m_ulDeptID, dept);
		AddToDept(dept, Members(Str(in, "members")));
		return Ret("ok");
	}

	private Object RenameDepartment(long ulDeptID, JsonObject in) {
		Dept dept = m_mapDept.get(ulDeptID);
		String strName = Dec(Str(in, "departmentname"));
		if (dept == null || strName == null || strName.isEmpty()) {
			return Ret("error");
		}
		dept.m_strName = strName;
		return Ret("ok");
	}

	private Object AddMembers(JsonObject in) {
		Dept dept = m_mapDept.get(Num(Str(in, "nDepartmentId")));
		if (dept == null || dept.m_ulCompanyID != Num(Str(in, "nCompanyId"))) {
			return Ret("error");
		}
		AddToDept(dept, Members(Str(in, "members")));
		return Ret("ok");
	}

	private Object DeleteMember(Map<String, String> query) {
		User user = m_mapUser.get(Num(query.get("nUserId")));
		long ulDeptID = Num(query.get("nDepartmentId"));
		if (user == null || !UserDepts(user).contains(ulDeptID)) {
			return Ret("error");
		}
		// 无其他部门时回到企业根部门
		user.m_setDept.remove(ulDeptID);
		return Ret("ok");
	}

	private Object DepartmentOthers(Map<String, String> query) {
		long ulCompanyID = Num(query.get("nCompanyId"));
		long ulDeptID = Num(query.get("nDepartmentId"));
		List<Packet> list = new ArrayList<Packet>();
		for (User user : m_mapUser.values()) {
			if (user.m_ulCompanyID == ulCompanyID && ulCompanyID != 0 && !UserDepts(user).contains(ulDeptID)) {
				list.add(UserPacket("FETCH_COMPANY_MEMBER", user));
			}
		}
		return Packets(list);
	}

	private Object UserDepartments(long ulUserID) {
		User user = m_mapUser.get(ulUserID);
		List<Packet> list = new ArrayList<Packet>();
		if (user != null) {
			for (long ulDeptID : UserDepts(user)) {
				list.add(DeptPacket("FETCH_MY_JOIN_DEPARTMENT", m_mapDept.get(ulDeptID)));
			}
		}
		return Packets(list);
	}

	// ---------------------------------------------------------------- leave words, history, chat media

	private Object AllLeaveWords(long ulUserID) {
		// per sender: latest unread leave word and their count
		Map<Long, Msg> mapLast = new LinkedHashMap<Long, Msg>();
		Map<Long, Integer> mapCount = new HashMap<Long, Integer>();
		for (int i = m_listMsg.size() - 1; i >= 0; i--) {
			Msg msg = m_listMsg.get(i);
			if (msg.m_bLeaveWord && msg.m_ulToUID == ulUserID) {
				mapLast.putIfAbsent(msg.m_ulFromUID, msg);
				mapCount.merge(msg.m_ulFromUID, 1, Integer::sum);
			}
		}
		List<Packet> list = new ArrayList<Packet>();
		for (Msg msg : mapLast.values()) {
			list.add(msg.ToPacket("FETCH_USER_DOWNLINE_WORDS").Put("userid", msg.m_ulFromUID)
					.Put("messagenum", mapCount.get(msg.m_ulFromUID)).Put("lasttime", msg.m_ulTime));
		}
		return Packets(list);
	}

	/** Unread leave words other -> local, newest first. */
	private Object LeaveWords(long ulOther, long ulLocal) {
		List<Packet> list = new ArrayList<Packet>();
		for (int i = m_listMsg.size() - 1; i >= 0; i--) {
			Msg msg = m_listMsg.get(i);
			if (msg.m_bLeaveWord && msg.m_ulFromUID == ulOther && msg.m_ulToUID == ulLocal) {
				list.add(msg.ToPacket("FETCH_LEAVEWORD"));
			}
		}
		return Packets(list);
	}

	private Object ReadLeaveWords(long ulOther, long ulLocal) {
		for (Msg msg : m_listMsg) {
			if (msg.m_ulFromUID == ulOther && msg.m_ulToUID == ulLocal) {
				msg.m_bLeaveWord = false;
			}
		}
		return Ret("ok");
	}

	/** Messages of both directions, newest first, startrow counted from the newest. */
	private Object History(long ulOther, Map<String, String> query) {
		long ulLocal = Num(query.get("userId"));
		long ulStart = Num(query.get("startrow"));
		long ulCount = query.containsKey("rowcount") ? Num(query.get("rowcount")) : 10;
		List<Packet> list = new ArrayList<Packet>();
		long ulIndex = 0;
		for (int i = m_listMsg.size() - 1; i >= 0 && list.size() < ulCount; i--) {
			Msg msg = m_listMsg.get(i);
			if (((msg.m_ulFromUID == ulOther && msg.m_ulToUID == ulLocal)
					|| (msg.m_ulFromUID == ulLocal && msg.m_ulToUID == ulOther)) && ulIndex++ >= ulStart) {
				list.add(msg.ToPacket("FETCH_HISTORY_WORD"));
			}
		}
		return Packets(list);
	}

	private Object UploadChatData(JsonObject in) {
		String strText = Str(in, "chatImageData");
		byte[] data = DecodeBase64(strText);
		if (data == null) {
			return Ret("error");
		}
		Resource resource = new Resource();
		resource.m_strText = strText;
		resource.m_data = data;
		String strVoiceTime = Str(in, "voicetime");
		resource.m_bVoice = Num(strVoiceTime) > 0;
		long ulResourceID = NewID();
		m_mapResource.put(ulResourceID, resource);
		Packet packet = new Packet("FETCH_CHAT_UPLOAD").Put("resourceid", ulResourceID);
		if (strVoiceTime != null) {
			packet.Put("voicetime", strVoiceTime);
		}
		return Packets(packet.Put("keyId", Str(in, "keyId")));
	}

	/** Pictures come back exactly as uploaded, voice as plain Base64 of the stored bytes. */
	private Object ChatData(Map<String, String> query, String strCmd, String strAttr) {
		Resource resource = m_mapResource.get(Num(query.get("resourceid")));
		if (resource == null) {
			return Packets((Packet) null);
		}
		String strData = resource.m_bVoice ? Base64.getEncoder().encodeToString(resource.m_data) : resource.m_strText;
		return Packets(new Packet(strCmd).Put(strAttr, strData));
	}

	// ---------------------------------------------------------------- colleague circle

	private Object ZonePost(long ulUserID, JsonObject in) {
		User user = m_mapUser.get(ulUserID);
		String strContent = Dec(Str(in, "content"));
		if (user == null || user.m_ulCompanyID == 0 || strContent == null) {
			return Ret("error");
		}
		Post post = new Post();
		post.m_ulUserID = ulUserID;
		post.m_ulCompanyID = user.m_ulCompanyID;
		post.m_ulTime = Now();
		post.m_strContent = strContent;
		long ulPostID = NewID();
		String strPhotos = Str(in, "photos");
		if (strPhotos != null) {
			for (String strPhoto : strPhotos.split(",")) {
				byte[] data = DecodeBase64(strPhoto);
				if (data != null) {
					String strName = ulPostID + "_" + post.m_listImage.size() + ".jpg";
					m_mapZoneImage.put(strName, data);
					post.m_listImage.add(strName);
				}
			}
		}
		m_listPost.add(post);
		return Ret("ok");
	}

	private static String Html(String str) {
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The company's posts, newest first; query "departmentid=<companyId>=<userId>". */
	private String ZonePage(String strQuery) {
		String[] ids = strQuery == null ? new String[0] : strQuery.replaceFirst("^departmentid=", "").split("=");
		long ulCompanyID = ids.length > 0 ? Num(ids[0]) : 0;
		User viewer = ids.length > 1 ? m_mapUser.get(Num(ids[1])) : null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
				.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>同事圈</title>\n")
				.append("<style>body{font-family:sans-serif;margin:0}.myheader{padding:12px;background:#eee}")
				.append(".myheader img{width:48px;height:48px}.post{padding:10px;border-bottom:1px solid #ddd}")
				.append(".author{font-weight:bold}.time{color:#888;font-size:12px}.photos img{width:80px;height:80px;margin:2px}</style>\n")
				// jQuery cannot be loaded here: a tiny $ for the calls the app injects,
				// $('#id_realname').text(s) and $('.myheader img').attr('src', url)
				.append("<script>function $(s){var l=document.querySelectorAll(s);return{")
				.append("text:function(t){for(var i=0;i<l.length;i++)l[i].textContent=t;return this;},")
				.append("attr:function(n,v){for(var i=0;i<l.length;i++)l[i].setAttribute(n,v);return this;}};}</script>\n")
				.append("</head><body>\n<div class=\"myheader\"><img");
		if (viewer != null && viewer.m_headImage != null) {
			sb.append(" src=\"").append(REST).append("user/headericon/").append(viewer.m_ulUserID).append('/')
					.append(viewer.m_ulEditTime).append('"');
		}
		sb.append(" alt=\"\"> <span id=\"id_realname\">").append(viewer == null ? "" : Html(viewer.m_strRealName))
				.append("</span></div>\n");
		for (int i = m_listPost.size() - 1; i >= 0; i--) {
			Post post = m_listPost.get(i);
			if (post.m_ulCompanyID != ulCompanyID) {
				continue;
			}
			User author = m_mapUser.get(post.m_ulUserID);
			sb.append("<div class=\"post\"><div class=\"author\">").append(Html(author.m_strRealName))
					.append("</div><div class=\"time\">").append(format.format(new Date(post.m_ulTime * 1000)))
					.append("</div><div class=\"content\">").append(Html(post.m_strContent)).append("</div><div class=\"photos\">");
			for (String strName : post.m_listImage) {
				sb.append("<a href=\"zoneimage://XXXXXXXXXXX").append(strName).append("\"><img src=\"").append(REST)
						.append("zone/resource/").append(strName).append("\" alt=\"\"></a>");
			}
			sb.append("</div></div>\n");
		}
		sb.append("</body></html>\n");
		return sb.toString();
	}

	// ---------------------------------------------------------------- SMS SOAP service and APK

	/** SOAP 1.2 Send(jsonString): prints the SMS and answers SendResult "success". */
	private String Sms(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
				.getElementsByTagNameNS("*", "jsonString");
		JsonObject json = JsonParser.parseString(nodes.item(0).getTextContent()).getAsJsonObject();
		String strLine = "SMS to " + Str(json, "ReceivePhoneNumber") + ": " + Str(json, "Content");
		System.out.println(strLine);
		SMS_LINES.add(strLine);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body><SendResponse xmlns=\"http://tempuri.org/\"><SendResult>success</SendResult>"
				+ "</SendResponse></soap:Body></soap:Envelope>";
	}

	private static String ApkPath() {
		return "/download/im-" + s_nVerCode + ".apk";
	}

	/** Some bytes standing for the APK of the current version record. */
	private static byte[] MakeApk() {
		return ("PK\u0003\u0004 cn.im " + s_strVerName + " (" + s_nVerCode + ")\n" + s_strVerMessage + "\n")
				.getBytes(StandardCharsets.UTF_8);
	}
}

/*
 * Builds the Volley requests for the app's REST server and fans every successful JSON-array
 * response out to registered listeners. Each request method makes a URL under HTTPURL, usually
 * wraps one JSONObject in a JSONArray as the body, and returns an unsent JsonArrayRequest (or
 * MultipartRequest) for the caller to queue. Every request gets a fresh ResponseSuccess as its
 * success listener and a fresh ResponseError as its error listener. All ResponseSuccess instances
 * read their listener list from RequestInstance.getInstance(), so a listener registered through
 * any instance receives the responses of any request this class builds. Listeners are not told
 * which request a response belongs to.
 */
package cn.im.net;

import cn.im.config.Constants;
import cn.im.util.CMTool;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the request factory and as the Volley success callback; a new instance is created
 * per request only to serve as that request's listener.
 */
public class ResponseSuccess implements Response.Listener<JSONArray> {
	/**
	 * The server base address comes from Constants.ServerUrl applied to a literal default.
	 */
	static public String IPADDRESS = Constants.ServerUrl("http://203.0.113.10:8080");
	/**
	 * Concatenated once when the class initializes, so reassigning IPADDRESS afterwards leaves
	 * HTTPURL, and every URL built below, unchanged.
	 */
	static public String HTTPURL = IPADDRESS + "/WTREST/app/v1/";
	static public String SHAREURL = "http://share.example/";
	static public String INVITEURL = "http://invite.example/Invitation.html?";
	/**
	 * Not created here: it is whatever list RequestInstance.getInstance() returns, so adds,
	 * removes and clears act on that list and are visible to every holder of it.
	 */
	public List<IHttpRequest> m_listener;

	public ResponseSuccess() {
		// Every instance, including the throwaway ones passed to each request, points at the list
		// returned here rather than owning a private copy.
		m_listener = RequestInstance.getInstance();
	};
	
	/**
	 * Compares by reference (==), so the same object is never added twice, while two distinct but
	 * equal listeners can both be added.
	 */
	public void AddPacketNotifyListener(IHttpRequest item) {
		for (IHttpRequest exitingItem : m_listener) {
			if (exitingItem == item) {
				return;
			}
		}
		m_listener.add(item);
	}

	/**
	 * List.remove(Object) matches by equals and drops only the first match; removing an
	 * unregistered listener changes nothing.
	 */
	public void RemovePacketNotifyListener(IHttpRequest item) {
		m_listener.remove(item);
	}

	/**
	 * The only member that checks m_listener for null; the add, remove and dispatch methods assume
	 * it is non-null.
	 */
	public void ClearAllPacketNotifylistener() {
		if(m_listener != null){
			m_listener.clear();
		}
	}

	/**
	 * Volley calls this once per successful request; every registered listener gets the same
	 * array, whichever request produced it, so each listener must recognise its own replies from
	 * the content.
	 */
	@Override
	public void onResponse(JSONArray response) {
		for (IHttpRequest item : m_listener) {
			item.OnHttpRequestSuccess(response);
		}
	}
	
	/**
	 * Appends the map as a query string. For example, ".../contact/7" with startrow=0 and
	 * rowcount=20 becomes ".../contact/7?startrow=0&rowcount=20", though the pair order may
	 * differ. A null map returns szUrl unchanged.
	 */
	public String GetUrl(String szUrl, HashMap<String, String> hashParam)
	{
		if (hashParam != null) {
            // HashMap iteration order is not insertion order, so the order of parameters in the
            // URL is not fixed; the server must read them by name.
            Iterator iter = hashParam.keySet().iterator();
            StringBuffer szParam = null;
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String val = hashParam.get(key);
                // The buffer is created lazily so the first pair gets "?" and every later pair
                // gets "&".
                if (szParam == null)
                {
                	szParam = new StringBuffer();
                	szParam.append("?");
                }
                else 
                	szParam.append("&");
                szParam.append(key);
                szParam.append("=");
                // Values are appended exactly as given, with no encoding here; callers that need
                // percent-encoding, such as SearchCompany, encode before putting the value in the
                // map.
                szParam.append(val);
            }
            szUrl += szParam.toString();
        } 
		return szUrl;
		
	}
	
	/**
	 * Posts the credentials as a one-element JSON array; the username is percent-encoded first,
	 * the password is sent as given.
	 */
	public JsonArrayRequest UserLogin(String szUsername, String szPassword,
			String strSSID) {
		String szUrl = HTTPURL + "user/login";
		try {
			if (szUsername == null) {
				szUsername = "";
			}
			// A null username becomes "" before encoding, so the body always carries a username
			// key. URLEncoder turns a space into "+", so "Li Lei" is sent as "Li+Lei" inside the
			// JSON.
			szUsername = URLEncoder.encode(szUsername, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		JSONObject datajson = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key instead of storing it, so a null
			// strSSID or password leaves that field out of the body.
			datajson.put("strSsid", strSSID);
			datajson.put("password", szPassword);
			datajson.put("username", szUsername);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The server endpoints here take a JSON array holding a single object, which is why every
		// body is wrapped this way.
		JSONArray json = new JSONArray();
		json.put(datajson);

		// Built but not sent; the caller has to add the returned request to a Volley RequestQueue
		// for anything to happen.
		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				json, new ResponseSuccess(), new ResponseError());

		return jr;
	}





	/**
	 * The caller's szUsername is encoded and sent under the realname key, and szMobile under
	 * phone.
	 */
	public JsonArrayRequest Register(String szUsername, String szPassword,
			String szMobile) {
		String szUrl = HTTPURL + "user/register";
		try {
			if (szUsername == null) {
				szUsername = "";
			}
			szUsername = URLEncoder.encode(szUsername, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		JSONObject datajson = new JSONObject();
		try {
			// Appending "" turns a null argument into the four-letter text null, so unlike
			// UserLogin these keys are always present.
			datajson.put("password", szPassword + "");
			datajson.put("realname", szUsername + "");
			datajson.put("phone", szMobile + "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				json, new ResponseSuccess(), new ResponseError());

		return jr;
	}

	/**
	 * The username is appended to the path without encoding; passing null puts the text null into
	 * the path.
	 */
	public JsonArrayRequest UserIsLogin(String szUsername) {
		String szUrl = HTTPURL + "userjoin/isJoin/" + szUsername;
		JsonArrayRequest jr = new JsonArrayRequest(Method.GET, szUrl,
				null, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Sends both values unencoded with PUT; a null argument drops its key from the body.
	 */
	public JsonArrayRequest ResetUserPassword(String strUsername, String strPassword) {
		String szUrl = HTTPURL + "user/resetPassword";
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("username", strUsername);
			datajson.put("newpassword", strPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Paged search: startrow and rowcount go into the query string with the encoded company name.
	 */
	public JsonArrayRequest SearchCompany(String szCompanyName,
			long ulStartrow, long ulRowcount) {
		String szUrl = HTTPURL + "company";
		try {
			// The one-argument encode uses the platform default charset, which is UTF-8 on
			// Android; the value must be encoded here because GetUrl appends it raw.
			szCompanyName = URLEncoder.encode(szCompanyName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("companyName", szCompanyName + "");
		hashParam.put("startrow", ulStartrow + "");
		hashParam.put("rowcount", ulRowcount + "");
		szUrl = GetUrl(szUrl, hashParam);
		// The constructor without a method argument issues a GET with no body.
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Sends the three ids as query parameters; the company department id travels under the
	 * nDepartmentId name.
	 */
	public JsonArrayRequest GetUsersDepartmentOthers(long ulUserID,
			long ulCompanyID, long ulCompanyDepartmentId) {
		String szUrl = HTTPURL + "company/departmentOthers";
		
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("nUserId", ulUserID + "");
		hashParam.put("nDepartmentId", ulCompanyDepartmentId + "");
		hashParam.put("nCompanyId", ulCompanyID + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * The company id is part of the path and only the requesting user id goes in the query.
	 */
	public JsonArrayRequest GetUsersByCompanyID(long ulUserID,
			long ulCompanyID) {
		String szUrl = HTTPURL + "company/" + ulCompanyID;
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("nUserId", ulUserID + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Both ids go into the query string, which GetUrl builds as "?userid=..&departmentid=..".
	 */
	public JsonArrayRequest GetMyDepartment(long ulUserID,
			long ulDepartmentID) {
		String szUrl = HTTPURL + "department/myDepartments";
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("userid", ulUserID + "");
		hashParam.put("departmentid", ulDepartmentID + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Plain GET with the user id as the last path segment and no query string.
	 */
	public JsonArrayRequest GetUserJoinDepartment(long ulUserID) {
		String szUrl = HTTPURL + "department/userdepartments/" + ulUserID;
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Requests the same URL as GetUserInfo.
	 */
	public JsonArrayRequest GetMemberInfo(long ulUserID) {
		String szUrl = HTTPURL + "user/" + ulUserID;
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Passes ulDepartmentID into the company/info path.
	 */
	public JsonArrayRequest GetDepartmentInfo(long ulDepartmentID) {
		String szUrl = HTTPURL + "company/info/" + ulDepartmentID;
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * szUsername is percent-encoded and sent under the phone key, next to the encoded real name.
	 */
	public JsonArrayRequest JoinInCompany(long ulCompanyID, String szUsername,
			String szPassword, String szRealname) {
		String szUrl = HTTPURL + "userjoin";
		try {
			if (szRealname == null) {
				szRealname = "";
			}
			szRealname = URLEncoder.encode(szRealname, "UTF-8");
			if (szUsername == null) {
				szUsername = "";
			}
			szUsername = URLEncoder.encode(szUsername, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JSONObject datajson = new JSONObject();
		try {
			datajson.put("password", szPassword + "");
			// No + "" is needed here because the null check before encoding already guarantees a
			// non-null value.
			datajson.put("realname", szRealname);
			datajson.put("phone", szUsername + "");
			// Numeric ids are sent as JSON strings, not numbers, throughout this class.
			datajson.put("companyid", ulCompanyID + "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				json, new ResponseSuccess(), new ResponseError());

		return jr;
	}

	/**
	 * All four text fields are null-guarded and percent-encoded; the password is the only one sent
	 * unencoded.
	 */
	public JsonArrayRequest CreateCompany(String szUsername, String szPassword,
			String szRealname, String strCompanyName, String strDescription) {
		String szUrl = HTTPURL + "company";
		try {
			if (szUsername == null) {
				szUsername = "";
			}
			szUsername = URLEncoder.encode(szUsername, "UTF-8");
			if (strCompanyName == null) {
				strCompanyName = "";
			}
			strCompanyName = URLEncoder.encode(strCompanyName, "UTF-8");
			if (szRealname == null) {
				szRealname = "";
			}
			szRealname = URLEncoder.encode(szRealname, "UTF-8");
			if (strDescription == null) {
				strDescription = "";
			}
			strDescription = URLEncoder.encode(strDescription, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("password", szPassword + "");
			datajson.put("realname", szRealname + "");
			datajson.put("username", szUsername + "");
			datajson.put("companyName", strCompanyName + "");
			// The description is sent under the theme key.
			datajson.put("theme", strDescription + "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				json, new ResponseSuccess(), new ResponseError());

		return jr;
	}

	/**
	 * Paged GET of one department; startrow, rowcount and the requesting user id go into the
	 * query.
	 */
	public JsonArrayRequest GetDepartment(long ulDepartmentID,
			long ulStartrow, long ulRowcount, long ulUserID) {
		String szUrl = HTTPURL + "department/" + ulDepartmentID;
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("startrow", ulStartrow + "");
		hashParam.put("rowcount", ulRowcount + "");
		hashParam.put("nUserId", ulUserID + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Uses PUT on the department URL to rename it, with the name percent-encoded inside the JSON
	 * body.
	 */
	public JsonArrayRequest UpdateDepartmentName(String szName,
			long ulDepartmentID) {
		String szUrl = HTTPURL + "department/" + ulDepartmentID;
		// A null name becomes "" before encoding, so the body always contains departmentname.
		String szEncodedName = URLEncoder.encode((szName == null) ? "" : szName);
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("departmentname", szEncodedName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * DELETE sends no body, so all four ids are carried in the query string.
	 */
	public JsonArrayRequest DeleteDepartmentMember(long ulUserID,
			long ulDepartmentID, long ulCompanyID, long ulCompanyDepartmentID) {
		String szUrl = HTTPURL + "member";
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("nUserId", ulUserID + "");
		hashParam.put("nDepartmentId", ulDepartmentID + "");
		hashParam.put("nCompanyId", ulCompanyID + "");
		hashParam.put("nCompanyDepartmentId", ulCompanyDepartmentID + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(Method.DELETE, szUrl,
				null, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * strMembers is put into the body exactly as the caller formatted it.
	 */
	public JsonArrayRequest AddMembers(long ulDepartmentID, long ulCompanyID,
			String strMembers) {
		String szUrl = HTTPURL + "department/addMember";
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("nDepartmentId", ulDepartmentID + "");
			datajson.put("nCompanyId", ulCompanyID + "");
			datajson.put("members", strMembers);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				json, new ResponseSuccess(), new ResponseError());

		return jr;
	}

	/**
	 * ulUserID is a boxed Long, so a null id is sent as the text null through the + "" conversion.
	 */
	public JsonArrayRequest CreateDepartment(Long ulUserID, long ulDepartmentID,
			long ulCompanyID, String strDepartmenName, String strMembers) {
		String szUrl = HTTPURL + "department";
		try {
			if (strDepartmenName == null) {
				strDepartmenName = "";
			}
			strDepartmenName = URLEncoder.encode(strDepartmenName,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		JSONObject datajson = new JSONObject();
		try {
			datajson.put("creator", ulUserID+"");
			// The parent key name partentId is what is sent, spelled as it stands.
			datajson.put("partentId", ulDepartmentID + "");
			datajson.put("companyId", ulCompanyID + "");
			datajson.put("departmentName", strDepartmenName);
			datajson.put("members", strMembers);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				json, new ResponseSuccess(), new ResponseError());

		return jr;
	}

	public JsonArrayRequest GetUserInfo(long ulUserid) {
		String szUrl = HTTPURL + "user/" + ulUserid;
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * GET of the user's header-icon resource, with the id in the path.
	 */
	public JsonArrayRequest getImageString(long ulUserid) {
		String szUrl = HTTPURL + "user/headericon/" + ulUserid ;
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Generic single-field update: strType is used as the JSON key and the encoded strValue as its
	 * value, so the caller picks which field changes.
	 */
	public JsonArrayRequest SetUserInfo(long ulUserid, String strValue,
			String strType) {
		String szUrl = HTTPURL + "user/" + ulUserid;
		String szEncodedValue = URLEncoder.encode((strValue == null) ? "" : strValue);

		JSONObject datajson = new JSONObject();
		try {
			datajson.put(strType, szEncodedValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Old and new passwords are sent unencoded in a PUT to the user's password path.
	 */
	public JsonArrayRequest UpdatePassword(long ulUserid, String strOldPassword,
			String strNewPassword) {
		String szUrl = HTTPURL + "user/password/" + ulUserid;

		JSONObject datajson = new JSONObject();
		try {
			datajson.put("oripassword", strOldPassword);
			datajson.put("newpassword", strNewPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Overload that updates location; the district is sent under the region key, and each null
	 * argument becomes "" before encoding.
	 */
	public JsonArrayRequest SetUserInfo(long ulUserid, String strProvince,
			String strCity, String strDistrict) {
		String szUrl = HTTPURL + "user/" + ulUserid;
		String szEncodedProvince = URLEncoder
				.encode((strProvince == null) ? "" : strProvince);
		String szEncodedCity = URLEncoder.encode((strCity == null) ? "" : strCity);
		String szEncodedDistrict = URLEncoder.encode((strDistrict == null) ? ""
				: strDistrict);

		JSONObject datajson = new JSONObject();
		try {
			datajson.put("province", szEncodedProvince);
			datajson.put("city", szEncodedCity);
			datajson.put("region", szEncodedDistrict);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;

	}

	/**
	 * Name, email and address are encoded; mobile and telephone are sent as given.
	 */
	public JsonArrayRequest UpdateMemberInfo(long ulUserid, String strName,
			String strMobile, String strTelephone, String strEmail,
			String strAddress) {
		String szUrl = HTTPURL + "user/" + ulUserid;
		String szEncodedName = URLEncoder.encode((strName == null) ? "" : strName);
		String szEncodedAddress = URLEncoder.encode((strAddress == null) ? ""
				: strAddress);
		String szEncodedEmail = URLEncoder.encode((strEmail == null) ? "" : strEmail);

		JSONObject datajson = new JSONObject();
		try {
			datajson.put("realname", szEncodedName);
			// If strMobile or strTelephone is null, put removes the key, so those fields are then
			// omitted from the update.
			datajson.put("phone", strMobile);
			datajson.put("tel", strTelephone);
			datajson.put("email", szEncodedEmail);
			datajson.put("address", szEncodedAddress);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Updates the contacts field alone, encoding a null as "".
	 */
	public JsonArrayRequest UpdateUserInfo(long ulUserid, String strContact) {
		String szUrl = HTTPURL + "user/" + ulUserid;
		String szEncodedContact = URLEncoder
				.encode((strContact == null) ? "" : strContact);

		JSONObject datajson = new JSONObject();
		try {
			datajson.put("contacts", szEncodedContact);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Uploads a file as a multipart request to the user's URL; note MultipartRequest takes the
	 * error listener before the success listener.
	 */
	public MultipartRequest UploadImage(long ulUserid, String filePartName,
			File file) {
		String szUrl = HTTPURL + "user/" + ulUserid;
		// The suppression applies only to this local variable's declaration, covering its
		// deprecated constructor.
		@SuppressWarnings("deprecation")
		MultipartRequest mr = new MultipartRequest(szUrl, new ResponseError(),
				new ResponseSuccess(), filePartName, file, null);
		return mr;
	}

	/**
	 * Posts feedback text after null-guarding and encoding it; a null boxed ulUserID is sent as
	 * the text null.
	 */
	public JsonArrayRequest FeedBack(Long ulUserID, String strFeedBack) {
		String szUrl = HTTPURL + "feedback";
		try {
			if (strFeedBack == null) {
				strFeedBack = "";
			}
			strFeedBack = URLEncoder.encode(strFeedBack, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("userid", ulUserID+"");
			datajson.put("content", strFeedBack + "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * The user id sits in the path and paging goes in the query string.
	 */
	public JsonArrayRequest GetRecentContact(long ulStartrow, long ulRowcount,
			long ulUserID) {
		String szUrl = HTTPURL + "contact/" + ulUserID;
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("startrow", ulStartrow + "");
		hashParam.put("rowcount", ulRowcount + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Paged GET of join requests for one company, all parameters in the query.
	 */
	public JsonArrayRequest GetJoinedUserList(long ulStartrow,
			long ulRowcount, long ulCompanyID) {
		String szUrl = HTTPURL + "userjoin/joinList";
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("startrow", ulStartrow + "");
		hashParam.put("rowcount", ulRowcount + "");
		hashParam.put("companyid", ulCompanyID + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Answers a join request with PUT; nState is passed to the server as a string unchanged.
	 */
	public JsonArrayRequest AgreeOrDisagree(long ulUserid, long nJoinID, int nState) {
		String szUrl = HTTPURL + "userjoin";
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("userid", ulUserid + "");
			datajson.put("state", nState + "");
			datajson.put("joinid", nJoinID + "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Posts the SSID and credentials as a JSON body to the company's updateData path; the request
	 * carries no query string.
	 */
	public JsonArrayRequest GetUpdateDataByCompanyID(String strSSID, long ulCompanyID,
			String strUsername, String strPassword) {
		String szUrl = HTTPURL + "user/updateData/" + ulCompanyID;
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("username", strUsername);
		hashParam.put("password", strPassword);
		hashParam.put("ssid", strSSID);
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("password", strPassword);
			datajson.put("username", strUsername);
			datajson.put("ssid", strSSID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);
		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * The requesting user id goes in the query while the company id is in the path.
	 */
	public JsonArrayRequest GetDepartmentsAndUsersByCompanyid(long ulCompanyID, long ulUserID) {
		String szUrl = HTTPURL + "company/subDepartments/" + ulCompanyID;
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("nUserId", ulUserID + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * The message is encoded with the default charset and strImage is sent as given under photos.
	 */
	public JsonArrayRequest SendZone(long ulUserID, String strImage, String strMessage) {
		String szUrl = HTTPURL + "zone/" + ulUserID;
		String szMessage = URLEncoder.encode(strMessage);
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("photos", strImage);
			datajson.put("content", szMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray jsonarray = new JSONArray();
		jsonarray.put(datajson);
		JsonArrayRequest jr = new JsonArrayRequest(Method.POST, szUrl,
				jsonarray, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * The path holds the other user's id and the query param userId holds the logged-in user's id.
	 */
	public JsonArrayRequest GetLeaveWord(long ulLocalUserID, long ulFromUserID) {
		// userId 表示登录者用户的 ID，路径中的 userid 表示其他用户的 ID
		String szUrl = HTTPURL + "leaveword/" + ulFromUserID;
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("userId", ulLocalUserID + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Same URL shape as GetLeaveWord, but PUT with the local user id in the body instead of the
	 * query.
	 */
	public JsonArrayRequest UpdateLeaveWord(long ulLocalUserID, long ulFromUserID) {
		String szUrl = HTTPURL + "leaveword/" + ulFromUserID;
		JSONObject datajson = new JSONObject();
		try {
			datajson.put("userId", ulLocalUserID + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Same id convention as GetLeaveWord, plus int paging values in the query string.
	 */
	public JsonArrayRequest GetHistoryWord(long ulLocalUserID, long ulFromUserID, int ulStartrow, int ulRowcount) {
		// userId 表示登录者用户的 ID，路径中的 userid 表示其他用户的 ID
		String szUrl = HTTPURL + "leaveword/history/" + ulFromUserID;
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("userId", ulLocalUserID + "");
		hashParam.put("startrow", ulStartrow + "");
		hashParam.put("rowcount", ulRowcount + "");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Sends the image under chatImageData as the string CMTool.BitmaptoString produces for the
	 * path, along with the caller's key id.
	 */
	public JsonArrayRequest UploadPicture(String strPicturePath, String strKeyID) {
		String szUrl = HTTPURL + "leaveword/uploadChatData";

		JSONObject datajson = new JSONObject();
		try {
			datajson.put("chatImageData", CMTool.BitmaptoString(strPicturePath));
			datajson.put("keyId", strKeyID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * Posts to the same endpoint and key as UploadPicture, but strVoicePath is sent as given
	 * without conversion, plus a voicetime field.
	 */
	public JsonArrayRequest UploadVoice(String strVoicePath, String strKeyID, String strVoiceTime) {
		String szUrl = HTTPURL + "leaveword/uploadChatData";

		JSONObject datajson = new JSONObject();
		try {
			datajson.put("chatImageData", strVoicePath);
			datajson.put("keyId", strKeyID);
			datajson.put("voicetime", strVoiceTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray json = new JSONArray();
		json.put(datajson);

		JsonArrayRequest jr = new JsonArrayRequest(Method.PUT, szUrl,
				json, new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * GET with the local user id in the path and no parameters.
	 */
	public JsonArrayRequest GetUserDownLine(long ulLocalUserID) {
		String szUrl = HTTPURL + "leaveword/allLeavewords/" + ulLocalUserID;
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * The version path ends in a fixed segment and takes no parameters.
	 */
	public JsonArrayRequest GetVersion() {
		String szUrl = HTTPURL + "appversion/2";
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}

	/**
	 * A GET whose query carries the client id unencoded and a fixed devicetye value of "0".
	 */
	public JsonArrayRequest UpdateUserClientID(long ulUserID, String strClientID) {
		String szUrl = HTTPURL + "user/clientid/" + ulUserID;
		HashMap<String, String> hashParam = new HashMap<String, String>();
		hashParam.put("clientid", strClientID);
		hashParam.put("devicetye", "0");
		szUrl = GetUrl(szUrl, hashParam);
		JsonArrayRequest jr = new JsonArrayRequest(szUrl,
				new ResponseSuccess(), new ResponseError());
		return jr;
	}
}

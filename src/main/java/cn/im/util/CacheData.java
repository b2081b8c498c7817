/*
 * Keeps the signed-in user, the department list, the member list, the recent-contact list and the
 * address list in an ACache store as JSON. Each sits under its own fixed key with a one-year save
 * time. Every setter serialises with Gson and overwrites the whole entry, and every getter returns
 * null when the key is absent and otherwise rebuilds fresh objects. The update helpers follow a
 * read, change in memory, write-back cycle on a whole list.
 */
package cn.im.util;

import android.content.Context;

import cn.im.contact.model.ImsDepartmentData;
import cn.im.data.ImsUserModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheData
{
	private ACache mCache;
	private Gson m_Gson;
	private int m_nSaveTime;
	public CacheData(Context Ctx)
	{
		// 365 × 24 × 3600 = 31,536,000, one year counted in seconds.
		m_nSaveTime = 365*24*3600;// 缓存时长为一年的时间
		mCache = ACache.get(Ctx);
		m_Gson = new Gson();
	}
	
	
	public void SetImsUserModel(ImsUserModel User)
	{
		// Converted into a JSONObject so the user is stored in ACache's JSON-object form, which
		// getImsUserModel reads back under the same key and turns back into text for Gson.
		String Data = m_Gson.toJson(User, ImsUserModel.class);
		if(Data != null)
		{	
			try
			{
				JSONObject UserObj = new JSONObject(Data);
				mCache.put("imsuermodel", UserObj,m_nSaveTime);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public ImsUserModel getImsUserModel()
	{
		JSONObject UserObj = mCache.getAsJSONObject("imsuermodel");
		if(UserObj == null)
			return null;
		 return m_Gson.fromJson(UserObj.toString(),ImsUserModel.class);
	}
  /** 设置全部的部门数据**/
  public void SetAllDepartment(List<ImsDepartmentData> alldepData)
  {
	  String alldepData_json = m_Gson.toJson(alldepData);
	  mCache.put("alldepartment",alldepData_json,m_nSaveTime);
  }
	
  /** 获得全部的部门数据**/
  public List<ImsDepartmentData> GetAllDepartment()
  {
	  String jsondata = mCache.getAsString("alldepartment");
	  if(jsondata == null)
		  return null;
	  Gson gson = new Gson();  
	  // The TypeToken subclass keeps the element type that List.class would lose to erasure, so
	  // Gson builds ImsDepartmentData items rather than generic maps.
	  Type collectionType = new TypeToken<List<ImsDepartmentData>>(){}.getType();
      return  gson.fromJson(jsondata, collectionType);
  }
  
  /** 设置全部的成员数据**/
  public void SetAllMember(List<ImsUserModel> alluserData)
  {
	  String alluserData_json = m_Gson.toJson(alluserData);
	  mCache.put("allmember",alluserData_json,m_nSaveTime);
  }
	
  /** 获得全部的成员数据**/
  public List<ImsUserModel> GetAllMember()
  {
	  String jsondata = mCache.getAsString("allmember");
	  if(jsondata == null)
		  return null;
	  Gson gson = new Gson();  
	  Type collectionType = new TypeToken<List<ImsUserModel>>(){}.getType();
	  return  gson.fromJson(jsondata, collectionType);
  }
  

  /* 设置最新联系人数据 */
  public void SetRecentUser(List<ImsUserModel> alluserData)
  {
	  String alluserData_json = m_Gson.toJson(alluserData);
	  mCache.put("recentuser",alluserData_json,m_nSaveTime);
  }
  
  /** 获取最新联系人**/
  public List<ImsUserModel> GetRecentUser()
  {
	  String jsondata = mCache.getAsString("recentuser");
	  if(jsondata == null)
		  return null;
	  Gson gson = new Gson();  
	  Type collectionType = new TypeToken<List<ImsUserModel>>(){}.getType();
	  return  gson.fromJson(jsondata, collectionType);
  }

  /* 设置通讯录数据 */
  public void SetAddressList(List<ImsUserModel> alluserData)
  {
	  String alluserData_json = m_Gson.toJson(alluserData);
	  mCache.put("addresslist",alluserData_json,m_nSaveTime);
  }
  
  /** 获取通讯录数据**/
  public List<ImsUserModel> GetAddressList()
  {
	  String jsondata = mCache.getAsString("addresslist");
	  if(jsondata == null)
		  return null;
	  Gson gson = new Gson();  
	  Type collectionType = new TypeToken<List<ImsUserModel>>(){}.getType();
	  return  gson.fromJson(jsondata, collectionType);
  }
  
  /** 根据ID在缓存的用户列表获得用户的信息**/
  public ImsUserModel getUserModelByID(long ulUserID, List<ImsUserModel> alluserData)
  {
	  // Linear search of the given list, which must not be null, returning the first entry with a
	  // matching ID or null if none matches.
	  Iterator<ImsUserModel> itr = alluserData.iterator(); 
      while(itr.hasNext())   
      {   
    	  ImsUserModel userinfo = itr.next(); 
  		  if(ulUserID == userinfo.m_ulUserID)
  		  {
  			  return userinfo;
  		  }
      } 
      
      return null;
  }
  
  /** 添加用户到最近联系人**/
  public boolean AddUserToRecentUser(long ulUserID)
  {
	  List<ImsUserModel> CurrRecentUserList = GetRecentUser();
	  if(CurrRecentUserList == null)
		  CurrRecentUserList = new ArrayList<ImsUserModel>();
	  
	  // If the ID is already present, this returns false and leaves the list untouched, including
	  // that entry's stored contact time.
	  Iterator<ImsUserModel> itrRecentList = CurrRecentUserList.iterator(); 
      while(itrRecentList.hasNext())   
      {   
    	  ImsUserModel userinfo = itrRecentList.next(); 
  		  if(ulUserID == userinfo.m_ulUserID)
  		  {
  			  return false;
  		  }
      }
      // The new entry carries only the ID and the current Unix time and goes to the front, so the
      // list stays newest-first; for example, adding 7 to [3, 5] stores [7, 3, 5].
      List<ImsUserModel> listtemp = new ArrayList<ImsUserModel>();
	  ImsUserModel im = new ImsUserModel();
	  im.m_ulUserID = ulUserID;
	  im.m_ulContactTime = CMTool.getUnixTime();
	  listtemp.add(im);
	  listtemp.addAll(CurrRecentUserList);
	  SetRecentUser(listtemp);
	  return true;
  }
  
  /** 删除最近联系人中的用户**/
  public void DeleteRecentUserByID(long ulUserID)
  {
	  List<ImsUserModel> CurrRecentUserList = GetRecentUser();
	  if(CurrRecentUserList == null)
		  CurrRecentUserList = new ArrayList<ImsUserModel>();
	  
	  Iterator<ImsUserModel> itrRecentList = CurrRecentUserList.iterator(); 
      while(itrRecentList.hasNext())   
      {   
    	  ImsUserModel userinfo = itrRecentList.next(); 
  		  if(ulUserID == userinfo.m_ulUserID)
  		  {
  			  // The break right after removing through the list stops the iterator from advancing
  			  // over the changed list, which would throw ConcurrentModificationException.
  			  CurrRecentUserList.remove(userinfo);
  			  break;
  		  }
      }
      // Writes back even when no entry matched; with no cached list, this stores an empty one.
      SetRecentUser(CurrRecentUserList);
  }
  
  /** 修改部门名称 **/
  public void UpdateDepartmentName(String DepartName, long ulDepartID)
  {
	  List<ImsDepartmentData> alldepData = GetAllDepartment();
	  if(alldepData != null)
	  {
		  Iterator<ImsDepartmentData> itr = alldepData.iterator(); 
	      while(itr.hasNext())   
	      {   
	    	  ImsDepartmentData imsdeptdata = itr.next(); 
	    	  if(imsdeptdata.m_ulDepartmentID == ulDepartID)
	    	  {
	    		  imsdeptdata.m_strDepartmentName= DepartName;
	    		  break;
	    	  }
	      }
	      // Written back whether or not an ID matched; only the first department with that ID is
	      // renamed.
	      SetAllDepartment(alldepData);
	  }
	  
  }

  /** 更新本地用户信息 **/
  public void UpdateLocalUserInfo(ImsUserModel user)
  {
	  List<ImsUserModel> alluserData = GetAllMember();
	  if(alluserData != null)
	  {
		  // The whole cached entry is replaced by the passed model, and the cache is rewritten
		  // only on a match, so an unknown user or a missing member list leaves storage as it was.
		  for(int i = 0; i < alluserData.size(); i++)
		  {
			  if(user.m_ulUserID == alluserData.get(i).m_ulUserID)
			  {
				  alluserData.set(i, user);  
				  SetAllMember(alluserData);
				  return;
			  }
		  }
	  }
  }
  

  public void ClearAllData()
  {
	  mCache.clear();
  }
  
  
  
}

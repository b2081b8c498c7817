/*
 * Loads a province, city and county hierarchy from a raw JSON resource on first use and caches the
 * parsed array in a static field. The three list getters then walk that array by name, and
 * getCountyList goes down two levels through GetChildren: first the province, then the city inside
 * it. GetProvinces is synchronized, so concurrent first calls parse only once. A failed read
 * returns an empty array without caching it, so the next call tries again.
 */
package cn.im.util;

import android.content.res.Resources;

import cn.im.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 省 -> 市 -> 区县，数据在 res/raw/political_map.json：
 * [{"name": 省, "cities": [{"name": 市, "counties": [区县, ...]}, ...]}, ...]
 * 返回的都是新建的列表，调用者可以往里加项。
 */
public class PoliticalMap
{
	/**
	 * Null until the first successful parse, then shared by all calls.
	 */
	private static JSONArray m_arrProvince;
	
	public static List<String> getProvinceList(Resources res)
	{
		List<String> list = new ArrayList<String>();
		JSONArray arrProvince = GetProvinces(res);
		for (int i = 0; i < arrProvince.length(); i++)
		{
			list.add(arrProvince.optJSONObject(i).optString("name"));
		}
		return list;
	}
	
	public static List<String> getCityList(Resources res, String szProvince)
	{
		List<String> list = new ArrayList<String>();
		// An unknown province name gives an empty array and so an empty list.
		JSONArray arrCity = GetChildren(GetProvinces(res), szProvince, "cities");
		for (int i = 0; i < arrCity.length(); i++)
		{
			list.add(arrCity.optJSONObject(i).optString("name"));
		}
		return list;
	}
	
	public static List<String> getCountyList(Resources res, String szProvince, String szCity)
	{
		List<String> list = new ArrayList<String>();
		JSONArray arrCity = GetChildren(GetProvinces(res), szProvince, "cities");
		// The city is searched only among the chosen province's cities, so a city of the same name
		// elsewhere is not found.
		JSONArray arrCounty = GetChildren(arrCity, szCity, "counties");
		for (int i = 0; i < arrCounty.length(); i++)
		{
			list.add(arrCounty.optString(i));
		}
		return list;
	}
	
	/** 在 arr 中找名为 szName 的项，返回它的 szKey 数组；找不到时返回空数组 **/
	private static JSONArray GetChildren(JSONArray arr, String szName, String szKey)
	{
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject obj = arr.optJSONObject(i);
			// Names are compared exactly and the first match wins, so a later entry with the same
			// name is never reached.
			if (obj.optString("name").equals(szName))
			{
				return obj.optJSONArray(szKey);
			}
		}
		return new JSONArray();
	}
	
	private static synchronized JSONArray GetProvinces(Resources res)
	{
		if (m_arrProvince == null)
		{
			try
			{
				InputStream is = res.openRawResource(R.raw.political_map);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2 * 1024];
				int count = 0;
				// read returns -1 at the end of the stream, and the loop stops on any count that
				// is not positive.
				while ((count = is.read(buffer)) > 0)
				{
					bos.write(buffer, 0, count);
				}
				is.close();
				// All bytes are gathered before decoding, so a multi-byte UTF-8 character split
				// across two buffer reads still decodes correctly.
				m_arrProvince = new JSONArray(bos.toString("UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return new JSONArray();
			}
		}
		return m_arrProvince;
	}
}

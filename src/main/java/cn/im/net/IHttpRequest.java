/*
 * Callback pair through which every REST listener learns of replies. Success carries the tagged
 * reply array, and failure carries a text form of the error.
 */
package cn.im.net;

import org.json.JSONArray;

/**
 * Receives every REST reply handed out by ResponseSuccess and ResponseError; each listener picks
 * its own replies by the "tag" of the first object.
 */
public interface IHttpRequest {
	/**
	 * @param jsonArray [{"tag": 请求的tag, "result": 回复内容}]
	 */
	public void OnHttpRequestSuccess(JSONArray jsonArray);

	public void OnHttpRequestError(String szErrorMsg);
}

// Stand-in for the Umeng social SDK: the status code a share reports (callers compare eCode with 200).
package com.umeng.socialize.bean;

public class StatusCode {
	public static final int ST_CODE_SUCCESSED = 200;
}

// Stand-in for the Getui push SDK's PushConsts: the action code of the broadcast that hands the app its client id.
package com.igexin.sdk;

public class PushConsts {
	public static final int GET_CLIENTID = 10002;
}

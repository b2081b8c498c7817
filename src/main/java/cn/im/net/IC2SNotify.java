package cn.im.net;

/**
 * Events of one EMMTC2SRouter connection, always called on the main thread.
 */
public interface IC2SNotify {
	/**
	 * 连接成功
	 */
	public void OnC2SConnect(String szVersion);

	/**
	 * 收到一个包
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket);

	/**
	 * 连接失败或者连接断开
	 */
	public void OnC2SConnectError();
}

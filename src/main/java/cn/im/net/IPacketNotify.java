/*
 * Single callback through which incoming C2S packets reach registered listeners.
 */
package cn.im.net;

/**
 * Listener registered with MyApplication.AddPacketNotifyListener; gets every packet from the C2S
 * server.
 */
public interface IPacketNotify {
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket);
}

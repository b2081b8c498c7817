/*
 * Holds the application object and forwards outgoing command packets to its SendCmdPacket, also
 * exposing the application to callers; InitAppData does nothing.
 */
package cn.im.app;

import cn.im.net.CmdPacket;

public class GroupMgrCImpl
{
    private MyApplication m_application = null;
	private boolean m_bIsGroupLeaveWordNotified = false;

    public GroupMgrCImpl(MyApplication application)
	{
    	m_application = application;
    }
    
    public void InitAppData() 
    {
    }
    
    public void SendCmdPacket(CmdPacket outPacket)
    {
    	m_application.SendCmdPacket(outPacket);
    }
    
    public MyApplication GetApplication()
    {
    	return m_application;
    }
}

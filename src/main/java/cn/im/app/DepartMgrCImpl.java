/*
 * Stores the application passed in; its InitAppData method has an empty body.
 */
package cn.im.app;

public class DepartMgrCImpl
{
    private MyApplication m_application = null;

    public DepartMgrCImpl(MyApplication application)
	{
    	m_application = application;
    }
    
    public void InitAppData()
    {
	}
}

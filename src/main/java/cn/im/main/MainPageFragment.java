package cn.im.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.control.UserChatActivity;
import cn.im.data.ImsUserModel;
import cn.im.login.WelcomeUtil;
import cn.im.message.adapter.MessageAdapter;
import cn.im.message.control.InviteActivity;
import cn.im.message.control.SystemMessageActivity;
import cn.im.message.model.ImsMessage;
import cn.im.message.model.ImsMessageItem;
import cn.im.message.model.ImsRecentMessage;
import cn.im.net.CmdPacket;
import cn.im.net.IHttpRequest;
import cn.im.net.IPacketNotify;
import cn.im.util.CMTool;
import cn.im.util.CacheData;
import cn.im.util.DBMgr;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message list fragment. It receives packets from the application and from m_responseSuccess, and
 * HTTP results through IHttpRequest. It builds its rows from the cache plus synthetic invite and
 * share rows.
 */
public class MainPageFragment extends BaseFragment implements IPacketNotify, IHttpRequest
{
    private View v;
    private MyApplication m_application;
    private CacheData mCache;

    private ListView m_listMessage;
    private List<ImsRecentMessage> m_data;
    private MessageAdapter m_adapter;
    
    private RequestQueue m_queue;
    private MyBroadcastReceiver m_Receiver;
    private WelcomeUtil m_loginUtil;
    
    private TextView m_textHeadTitle;
    private ProgressBar m_ProgressBar;
    private int m_nStartRow = 0;
    private int m_nRowCount = 10;
    
    private List<Object> m_unOperateList;
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_main_page, null);
        
        m_listMessage = (ListView)v.findViewById(R.id.list_message);
        m_textHeadTitle = (TextView)v.findViewById(R.id.text_title);
        m_ProgressBar = (ProgressBar)v.findViewById(R.id.progress);
        
        m_application = (MyApplication)getActivity().getApplication();
        m_application.AddPacketNotifyListener(this);
        mCache = m_application.GetCacheInstance();
        m_data = new ArrayList<>();
        m_queue  =  m_application.getmRequestQueue();
        // Registered here as well as on the application, so that packets parsed from HTTP
        // responses reach OnC2SReceivedPacket too.
        m_application.m_responseSuccess.AddPacketNotifyListener(this);
        
        if(m_application.IsLogin())
        {
            m_textHeadTitle.setText("消息");
        }
        else
        {
            if(CMTool.CheckNetwork(getActivity()))
            {
                m_loginUtil = new WelcomeUtil(getActivity());
                m_loginUtil.TcpConnect();
                m_textHeadTitle.setText("收取中");
                m_ProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                m_textHeadTitle.setText("未连接");
                m_ProgressBar.setVisibility(View.GONE);
            }
        }

        // Order matters: contacts are appended first, then the invite row and then the share row
        // are each inserted at index 0, so the share row ends on top with the invite row below it.
        GetCacheData();
        
        AddInviteMessage();
        
        AddSysMessageOperation();
        
        m_adapter = new MessageAdapter(getActivity(), m_data);
        m_listMessage.setAdapter(m_adapter);
        
        // Must run after the adapter is created, because it calls
        // m_adapter.notifyDataSetChanged().
        UpdateMessageCount();
        
        GetUserDownline();
        
        m_listMessage.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                int nMessageType = m_data.get(arg2).m_nMessageType;
                
                if(nMessageType == ImsRecentMessage.MessageTypeUser) //联系人列表
                {
                    Intent intent = new Intent(getActivity(), UserChatActivity.class);
                    Bundle bundle = new Bundle();
                    // The lookup can return null, as GetCacheData's check shows; the chat screen
                    // then receives a null extra.
                    ImsUserModel imsUserModel = mCache.getUserModelByID(m_data.get(arg2).m_imsUserModel.m_ulUserID, mCache.GetAllMember());
                    bundle.putSerializable("cn.zhenghe.ImsUserInfo", imsUserModel);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                else  if(nMessageType == ImsRecentMessage.MessageTypeShare) //系统消息
                {
                    startActivity(new Intent(getActivity(), SystemMessageActivity.class));
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                else if(nMessageType == ImsRecentMessage.MessageTypeInvitation)
                {
                    startActivity(new Intent(getActivity(), InviteActivity.class));
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });
        
        m_listMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("是否要删除该聊天?");
                builder.setCancelable(true);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) 
                    {
                      //如果是联系人
                        ImsRecentMessage imsMessage = m_data.get(arg2);
                        // Only contact rows can be deleted; confirming on any other row type
                        // closes the dialog and changes nothing.
                        if(imsMessage.m_nMessageType == ImsRecentMessage.MessageTypeUser)
                        {
                            m_data.remove(arg2);
                            m_adapter.SetList(m_data);
                            // Also removed from the cache, otherwise the next rebuild from
                            // GetRecentUser would bring the row back.
                            m_application.GetCacheInstance().DeleteRecentUserByID(imsMessage.m_imsUserModel.m_ulUserID);
                            // Its unread messages leave the badge with it.
                            m_application.m_IMCImpl.GetImsMessageItemList().remove(m_application.m_IMCImpl.GetFriendMessage(imsMessage.m_imsUserModel.m_ulUserID));
                            ((MainActivity)getActivity()).UpdateMessageCount(0);
                        }
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create();
                builder.show();
                return true;
            }});
        
        m_Receiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyBroadcastReceiver.TAG);
        // Registered on the activity and unregistered in onDestroy.
        getActivity().registerReceiver(m_Receiver, intentFilter);
        return v;
    }
    
    class MyBroadcastReceiver extends BroadcastReceiver
    {
        public static final String TAG = "cn.im.mainpagefragment";

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if(TAG.equals(action))
            {
                // A broadcast without the "bupdate" extra defaults to false and is ignored.
                boolean bUpdate = intent.getBooleanExtra("bupdate", false);
                if(bUpdate)
                {
                    if(m_data == null)
                    {
                        m_data = new ArrayList<>();
                    }
                    else
                    {
                        m_data.clear();
                    }
                    
                    // Same rebuild order as onCreateView. Unread counts are not reapplied here,
                    // unlike in OnMessage.
                    GetCacheData();
                    AddInviteMessage();
                    AddSysMessageOperation();
                    m_adapter.SetList(m_data);
                }
            }
        }
    }
    
    private void UpdateMessageCount()
    {
        //将下载的消息和缓存在内存里的消息同步:
        List<ImsMessageItem> listItem = m_application.m_IMCImpl.GetImsMessageItemList();
        // With no downloaded items it returns before the list refresh and the MainActivity badge
        // update.
        if(listItem == null || listItem.size() <= 0)
            return;
        //1: 利用 m_ulUserID 与缓存用户id做比较(谁发送)
        // 2： 利用toUserID 与缓存列表的用户id做比较(谁接收)
        for(ImsMessageItem imsMessageItem : listItem)
        {
            for(ImsRecentMessage recentMessage : m_data)
            {
                // Rows with user ID 0 are never matched.
                if(recentMessage.m_imsUserModel.m_ulUserID == 0)
                    continue;
                
                // The item matches a row by sender or by receiver. Only the first matching row is
                // updated because of the break.
                if(recentMessage.m_imsUserModel.m_ulUserID == imsMessageItem.m_ulUserID || 
                        recentMessage.m_imsUserModel.m_ulUserID == imsMessageItem.m_imsMessage.m_ulToUserID)
                {
                    recentMessage.m_ulMessageCount = imsMessageItem.m_nMessageCount;
                    recentMessage.m_strMessage = GetLatestMessage(recentMessage.m_imsUserModel.m_ulUserID);
                    break;
                }
            }
        }
        
        m_adapter.notifyDataSetChanged();
        ((MainActivity)getActivity()).UpdateMessageCount(0);
    }
    
    //加入未查看的邀请
    private void AddInviteMessage()
    {
        //检测是否存在邀请
        int nCount = 0;
        // Counts rows before the first invitation row, so nCount equals the size only when there
        // is none. For example, [user, user] gives 2 == 2 and inserts; [user, invite] gives 1 != 2
        // and skips. An empty list gives 0 == 0 and inserts, so at most one invite row exists.
        for(int i = 0; i < m_data.size(); i++)
        {
            if(m_data.get(i).m_nMessageType != ImsRecentMessage.MessageTypeInvitation)
                nCount++;
            else
                break;
        }
        
        if(nCount == m_data.size())
        {
            ImsRecentMessage message = new ImsRecentMessage();        
            message.m_strTitle = "邀请";
            message.m_strMessage = "圈子小太孤单，赶紧去召唤同事";
            message.m_nMessageType = ImsRecentMessage.MessageTypeInvitation;
            m_data.add(0,message);
        }
    }
    
    private void AddSysMessageOperation()
    {
        // Only the first pending packet becomes a row. Any earlier share row is removed first, so
        // at most one exists.
        m_unOperateList = m_application.m_IMCImpl.GetUnOperationMsgList();
        if(m_unOperateList == null || m_unOperateList.size() <= 0)
            return;
        
        for(ImsRecentMessage imsMessage : m_data)
        {
            if(imsMessage.m_nMessageType == ImsRecentMessage.MessageTypeShare)
            {
                m_data.remove(imsMessage);
                // The break is required: removing inside a for-each and then continuing would
                // throw ConcurrentModificationException.
                break;
            }
        }
        
        CmdPacket cmdPacket = (CmdPacket)m_unOperateList.get(0);
        ImsRecentMessage imsMessage = new ImsRecentMessage();
        imsMessage.m_strTitle = cmdPacket.GetAttrib("companyname");
        // Text is realname followed by "申请加入" and the company name taken from the title.
        imsMessage.m_strMessage = String.format("%s申请加入%s", cmdPacket.GetAttrib("realname"), imsMessage.m_strTitle);
        imsMessage.m_nMessageType = ImsRecentMessage.MessageTypeShare;
        m_data.add(0, imsMessage);
    }
    
    private void GetUserDownline()
    {
        // No request is sent unless the cache holds the logged-in user.
        if(mCache == null || mCache.getImsUserModel() == null)
            return;
        
        long ulUserID = mCache.getImsUserModel().m_ulUserID;
        JsonArrayRequest request = m_application.m_responseSuccess.GetUserDownLine(ulUserID);
        // Same string that OnHttpRequestSuccess compares against the response's "tag" field.
        request.setTag("userdownline");
        m_queue.add(request);
    }
    
    public void GetCacheData()
    {
        // If either list is null no contact rows are added. Recent users absent from the member
        // list are skipped.
        List<ImsUserModel> list = mCache.GetRecentUser();
        List<ImsUserModel> listMember = mCache.GetAllMember();
        
        if(list == null || listMember == null)
        {
            return;
        }
        
        for (ImsUserModel imsUserModel : list) 
        {
            ImsUserModel tempUserModel = mCache.getUserModelByID(imsUserModel.m_ulUserID, listMember);
            if(tempUserModel != null)
            {
                // Writes the member's name and edit time into the cached recent-user model itself.
                imsUserModel.m_strRealName = tempUserModel.m_strRealName;
                imsUserModel.m_ulEdittime = tempUserModel.m_ulEdittime;
                AddMessageData(imsUserModel);
            }
        }
    }
    
    private void AddMessageData(ImsUserModel imsUserModel)
    {
        ImsRecentMessage imsMessage = new ImsRecentMessage();
        imsMessage.m_imsUserModel = imsUserModel;
        imsMessage.m_nMessageType = ImsRecentMessage.MessageTypeUser;
        imsMessage.m_strTitle = imsUserModel.m_strRealName;
        imsMessage.m_strMessage = GetLatestMessage(imsUserModel.m_ulUserID); 
        m_data.add(imsMessage);
    }
    
    private String GetLatestMessage(long ulToUserID)
    {
        ImsMessage imsMessage = DBMgr.GetLastImsMsg(mCache.getImsUserModel().m_ulUserID, mCache.getImsUserModel().m_ulUserID, ulToUserID);
        // Rows with no stored message show an empty string.
        return imsMessage != null ? imsMessage.m_szMessage : "";
    }

    @Override
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
    {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
    
        // Only XNS_IM packets are handled; other commands are ignored. HTTP results from OnSuccess
        // also arrive here.
        if (szXNS.equals("XNS_IM"))
        {
            if (szCmd.equals("MESSAGE")) 
            {
                OnMessage(InCmdPacket);
            }
            else if(szCmd.equals("FETCH_USER_DOWNLINE_WORDS"))
            {
                OnFetchUserDownlineWords(InCmdPacket);
            }
            else if(szCmd.equals("LOGIN"))
            {
                OnLogin();
            }
        }
    }
    
    private void OnLogin()
    {
        m_textHeadTitle.setText("消息");
        m_ProgressBar.setVisibility(View.GONE);
    }
    
    private void OnFetchUserDownlineWords(final CmdPacket inCmdPacket)
    {
        // Existence is checked against the cached recent users, not m_data. A user cached but
        // missing from m_data gets no row update.
        long ulUserid = inCmdPacket.GetAttribUL("userid");
        boolean bNotExists = true;
        
        //检测缓存中是否存在该联系人
        List<ImsUserModel> recentList = mCache.GetRecentUser();
        
        if(recentList != null)
        {
            for(ImsUserModel imsUserModel : recentList)
            {
                if(imsUserModel.m_ulUserID == ulUserid)
                {
                    bNotExists = false;
                    break;
                }
            }
        }
        
        if(!bNotExists)
        {
            for(ImsRecentMessage recentMessage : m_data)
            {
                if(recentMessage.m_imsUserModel.m_ulUserID == ulUserid)
                {
                    recentMessage.m_strMessage = inCmdPacket.GetAttrib("msg");
                    recentMessage.m_ulMessageCount = inCmdPacket.GetAttribUL("messagenum");
                    break;
                }
            }
        }
        else
        {
            // Added to the cache before the row, so later rebuilds from GetRecentUser keep this
            // contact.
            mCache.AddUserToRecentUser(ulUserid);
            AddLeaveWordContact(inCmdPacket);
        }
        
        //处理图标上数字
        ImsMessage imsMessage = new ImsMessage();
        m_application.m_IMCImpl.PopCmdPakcetToImsMessage(inCmdPacket, imsMessage);
        // messagenum is the sender's whole unread count, as the row takes it above: a second fetch
        // (the tab made anew, e.g. after a rotation) replaces the entry instead of adding to it.
        m_application.m_IMCImpl.GetImsMessageItemList().remove(m_application.m_IMCImpl.GetFriendMessage(ulUserid));
        m_application.m_IMCImpl.AddImsMessageItem(imsMessage, inCmdPacket.GetAttribUS("messagenum"));
    }
    
    private void AddLeaveWordContact(CmdPacket inCmdPacket)
    {
        long ulUserID = inCmdPacket.GetAttribUL("userid");
        ImsUserModel imsUserModel = new ImsUserModel();
        imsUserModel.m_ulUserID = ulUserID;
        imsUserModel.m_ulContactTime = inCmdPacket.GetAttribUL("lasttime");
        
        ImsRecentMessage imsRecentMessage = new ImsRecentMessage();
        imsRecentMessage.m_imsUserModel = imsUserModel;
        imsRecentMessage.m_nMessageType = ImsRecentMessage.MessageTypeUser;
        imsRecentMessage.m_strMessage = inCmdPacket.GetAttrib("msg");
       
        imsRecentMessage.m_ulMessageCount = inCmdPacket.GetAttribUL("messagenum");

        // The name comes from the address list, while GetCacheData uses the member list.
        ImsUserModel userInfo = mCache.getUserModelByID(ulUserID, mCache.GetAddressList());
        // A sender missing from the address list gets no row, as in GetCacheData; its count
        // still reaches the badge.
        if(userInfo == null)
            return;
        imsUserModel.m_strRealName = userInfo.m_strRealName;
        imsRecentMessage.m_strTitle = userInfo.m_strRealName;
        // New leave-word contacts go to the end of the list, not the top.
        m_data.add(imsRecentMessage);
    }
    
    private void OnMessage(CmdPacket inCmdPacket)
    {
        ImsMessage imsMessage = new ImsMessage();
        m_application.m_IMCImpl.PopCmdPakcetToImsMessage(inCmdPacket, imsMessage);
        
        // count the leading entries that belong to the message's receiver
        int nCount = 0;
        for(ImsRecentMessage recentMessage : m_data)
        {
            if(recentMessage.m_imsUserModel.m_ulUserID != imsMessage.m_ulToUserID)
                break;
            nCount++;
        }

        // Rebuilds unless every row belongs to the receiver. For example, an invite row on top
        // gives nCount 0 and forces a rebuild; an empty list gives 0 == 0 and no rebuild.
        if(nCount != m_data.size())
        {
            //需要刷新
            if(m_data == null)
            {
                m_data = new ArrayList<>();
            }
            else
            {
                m_data.clear();
            }

            GetCacheData();
            AddInviteMessage();
            AddSysMessageOperation();
            m_adapter.SetList(m_data);
            UpdateMessageCount();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the list and the counts each time the fragment returns to the foreground.
        m_adapter.notifyDataSetChanged();
        UpdateMessageCount();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getActivity().unregisterReceiver(m_Receiver);
        m_application.RemovePacketNotifyListener(this);
        m_application.m_responseSuccess.RemovePacketNotifyListener(this);
    }
    
    @Override
    public void OnHttpRequestSuccess(JSONArray jsonArray) 
    {
        String strResult = "";
        try
        {
            // Only the first element of the response array is read. Any exception, including a
            // parse failure inside OnSuccess, goes to OnFailed, with strResult still empty if it
            // failed before "result" was read.
            JSONObject object = jsonArray.getJSONObject(0);
            String tagString = object.getString("tag");
            
            if(tagString.equals("userdownline"))
            {
                strResult = object.getString("result");
                OnSuccess(strResult);
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            OnFailed(strResult);
        }
    }
    
    private void OnSuccess(String strResult) throws JSONException
    {
        JSONArray array = new JSONArray(strResult);
        // Each element is parsed as a packet and dispatched like a TCP packet. A bad element is
        // skipped and the rest are still processed.
        for(int i = 0; i < array.length(); i++)
        {
            try
            {
                String obj = array.getString(i);
                CmdPacket cmdPacket = new CmdPacket();
                cmdPacket.SetString(obj);
                OnC2SReceivedPacket(cmdPacket);
            }
            catch (Exception e) 
            {
            }
        }
        
        // The list and the badge are refreshed once, after all packets are applied.
        if(m_adapter != null)
        {
            m_adapter.SetList(m_data);            
            ((MainActivity)getActivity()).UpdateMessageCount(0);
        }
    }
    
    private void OnFailed(String strResult)
    {
        
    }

    @Override
    public void OnHttpRequestError(String szErrorMsg)
    {
        
    }

}

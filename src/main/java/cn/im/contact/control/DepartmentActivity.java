/*
 * Shows a department directory as a stack of pages in a pager with a breadcrumb row above it, plus
 * a search dialog over the department's members. Each department the user opens adds one
 * DepartmentDetailFragment to m_fragmentsList and one tagged breadcrumb TextView. Tapping a
 * breadcrumb trims both back to that level; the root crumb, the back text or the back key closes
 * the activity. Tapping the search bar slides the whole layout up and then opens a dialog pinned
 * to the top. The dialog grows to full screen when filterData finds matches and shrinks to its
 * header when it finds none.
 */
package cn.im.contact.control;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.adapter.SearchUserAdapter;
import cn.im.data.ImsUserModel;
import cn.im.util.CMTool;
import cn.im.util.CharacterParser;
import cn.im.util.PinyinComparator;
import cn.im.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DepartmentActivity extends FragmentActivity implements View.OnClickListener{
    private TextView m_textTitle;
    private LinearLayout m_layoutScrollView;
    private NoScrollViewPager m_viewPager;
    private FragmentPagerAdapter m_adapter;
    private List<Fragment> m_fragmentsList;
    private MyApplication m_application;
    /**
     * Tag of the root crumb; it sits far above the small positional tags of the level crumbs, so
     * onClick can tell the root apart.
     */
    private static int NFLAG=1000;
    private String m_szTilte;
    private long m_ulDepartmentID;

    //搜索
    private TextView m_textSearch,m_textDialogSearch;
    private Dialog m_dialogSearchPolicy;
    private ListView m_listSearch;
    private SearchUserAdapter  m_adapterSearch;
    /**
     * m_userList holds every cached member of this department; m_searchUserList is replaced by
     * each filter result and is what search item clicks index into.
     */
    private List<ImsUserModel> m_searchUserList,m_userList;
    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;
    private EditText m_editSearch;
    /**
     * Dialog height in pixels when no results are shown: 44dp converted by CMTool.dip2px.
     */
    private int m_nDialogHeader;
    private Window m_dialogWindow;
    private LinearLayout m_layoutSearch;
    private TextView m_textBack;
    private View m_viewRoot;
    /**
     * Top of the visible display frame, subtracted from the screen height so the expanded dialog
     * stops below the status bar.
     */
    private int m_nStatusBarHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_department);
        m_textTitle=(TextView)findViewById(R.id.text_title);
        m_layoutScrollView=(LinearLayout)findViewById(R.id.layout_scrollview);
        m_viewPager=(NoScrollViewPager)findViewById(R.id.vPager);
        m_textSearch=(TextView)findViewById(R.id.edit_search);
        m_layoutSearch=(LinearLayout)findViewById(R.id.linear_search);
        m_textBack=(TextView)findViewById(R.id.text_back);
        m_textBack.setVisibility(View.VISIBLE);
        m_viewPager.setNoScroll(true);
        m_szTilte=getIntent().getStringExtra("title");
        m_ulDepartmentID=getIntent().getLongExtra("departmentid",0);
        m_textTitle.setText(m_szTilte);
        m_textSearch.setText("搜索"+m_szTilte);
        // Must follow reading the title extra, because the second crumb shows m_szTilte.
        AddScrollview();

        m_fragmentsList= new ArrayList<Fragment>();
        // bClick is false because m_adapter is still null here; the first page only has to be in
        // the list before InitViewPager hands that list to the adapter.
        FragmentList(false,m_szTilte,m_ulDepartmentID);
        InitViewPager();

        m_application= (MyApplication) getApplication();
        pinyinComparator=new PinyinComparator();
        characterParser=CharacterParser.getInstance();

        m_searchUserList=new ArrayList<>();
        m_userList=new ArrayList<>();
        m_adapterSearch = new SearchUserAdapter(DepartmentActivity.this,m_searchUserList);
        m_nDialogHeader= CMTool.dip2px(DepartmentActivity.this,44);
        // First child of the content frame, i.e. the inflated layout; this is the view that slides
        // when search opens and closes.
        m_viewRoot=((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        m_textBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            }
        });
        // Consuming every touch, together with setNoScroll, leaves setCurrentItem as the only way
        // to change page.
        m_viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        m_layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the layout up 48dp over 300ms; fillAfter keeps it there while the dialog
                // is open, and the dialog is only created once the slide ends.
                TranslateAnimation a=new TranslateAnimation(0,0,0,-CMTool.dip2px(DepartmentActivity.this,48));
                a.setDuration(300);
                a.setFillAfter(true);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ShowDialog();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                m_viewRoot.startAnimation(a);

            }
        });
    }
    private void AddScrollview(){
        m_layoutScrollView.addView(CreateTextView(NFLAG,"通讯录"));
        m_layoutScrollView.addView(CreateTextView(1,"  > "+m_szTilte));
    }
    private TextView CreateTextView(int nTag,String strName){
        TextView textView=new TextView(this);
        textView.setTag(nTag);
        textView.setTextSize(16);
        textView.setTextColor(getResources().getColor(R.color.blue_text));
        textView.setText(strName);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setOnClickListener(this);
        return textView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = true;
        // Back finishes with the same slide-out as the back text and reports the key as handled;
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
        } else {
            bReturn = super.onKeyDown(keyCode, event);
        }

        return bReturn;
    }
    @Override
    public void onClick(View v) {
        // Every crumb carries an int tag from CreateTextView, so the unboxing cast holds for all
        // views routed here.
        int nTag=(int)v.getTag();
        if (nTag==NFLAG){
            finish();
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
        }else{
            // Number of level crumbs after the root, which equals the number of pages in
            // m_fragmentsList.
            int nCount = m_layoutScrollView.getChildCount()-1;

            if (nCount==0){
                return;
            }
            // Breadcrumb at child index k carries tag k; drop everything after the tapped one
            m_layoutScrollView.removeViews(nTag+1,nCount-nTag);
            // Walking from the end keeps lower indices valid and leaves exactly nTag pages. For
            // example, with 3 pages and tag 1 tapped, removeViews(2,2) drops two crumbs, then
            // fragments 2 and 1 go, leaving one page. Tapping the last crumb removes nothing.
            for (int i=nCount-1;i>=nTag;i--){
                m_fragmentsList.remove(i);
            }
            m_adapter.notifyDataSetChanged();
            // Page nTag-1 is the new last page; it is selected explicitly only when two or more
            // levels were removed, e.g. tapping tag 1 of 3 selects item 0.
            if (nTag<nCount-1){
                m_viewPager.setCurrentItem(nTag-1);
            }
        }
    }
    /**
     * Pushes a page for the given department. With bClick true it also appends a crumb whose tag
     * is the new list size, which equals its child index in the crumb row (root at 0, title at 1).
     * It then refreshes the adapter and jumps to the new last page.
     */
    public void  FragmentList(Boolean bClick,String strName,long ulDepartmentID){
        Fragment departmentDetailFragment=new DepartmentDetailFragment(strName,ulDepartmentID);
        m_fragmentsList.add(departmentDetailFragment);
        if (bClick){
            m_layoutScrollView.addView(CreateTextView(m_fragmentsList.size()," -> "+strName));
            m_adapter.notifyDataSetChanged();
            m_viewPager.setCurrentItem(m_fragmentsList.size()-1);
        }

    }
    private void InitViewPager() {
        // The adapter holds this same list object, so later adds and removes on m_fragmentsList
        // appear after notifyDataSetChanged.
        m_adapter = new FragmentPagerAdapter(getSupportFragmentManager(), m_fragmentsList);
        m_viewPager.setAdapter(m_adapter);
    }

    /**
     * Does not call super and writes nothing to outState, so no fragment or view state is saved
     * for a later restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }
    /**
     * Serves pages straight from the shared fragment list, by position.
     */
    class FragmentPagerAdapter extends FragmentStatePagerAdapter {
        private FragmentManager fm;
        private List<Fragment> fragmentsList;
        public FragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fm = fm;
            this.fragmentsList = fragments;

        }

        @Override
        public int getCount() {
            return fragmentsList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentsList.get(position);
        }
        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged drop and re-request all
            // pages, so trimmed levels disappear instead of staying at their old positions.
            return POSITION_NONE;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);
        }
    }
    /**
     * Builds a new search dialog on each open. It is shown before setContentView, and its window
     * starts at just the 44dp header through DisplayAll(false).
     */
    private void ShowDialog() {
        m_dialogSearchPolicy = new Dialog(this, R.style.myDialogTheme);
        m_dialogSearchPolicy.show();
        m_dialogSearchPolicy.setContentView(R.layout.activity_contact_search);
        m_listSearch = (ListView) m_dialogSearchPolicy.findViewById(R.id.list_policy);
        m_textDialogSearch = (TextView)m_dialogSearchPolicy.findViewById(R.id.text_right);
        m_editSearch = (EditText)m_dialogSearchPolicy.findViewById(R.id.edit_search);
        m_dialogSearchPolicy.setCanceledOnTouchOutside(true);

        // Any cancel (outside tap, back, or the right-hand text) slides the layout back down over
        // 320ms; clearing the animation at the end drops the fillAfter offset.
        m_dialogSearchPolicy.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TranslateAnimation a=new TranslateAnimation(0,0,-CMTool.dip2px(DepartmentActivity.this,48),0);
                a.setDuration(320);
                a.setFillAfter(true);
                m_viewRoot.startAnimation(a);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        m_viewRoot.clearAnimation();
                    }
                });
            }
        });

        m_listSearch.setAdapter(m_adapterSearch);

        // Reloads m_userList from the cache every time the dialog opens.
        GetSearchList();

        m_dialogWindow = m_dialogSearchPolicy.getWindow();
        WindowManager.LayoutParams lp = m_dialogWindow.getAttributes();
        // Top-left gravity pins the dialog to the top edge, so setting only its height makes it
        // grow downward.
        m_dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
        m_dialogWindow.setAttributes(lp);

        Rect frame = new Rect();
        // Needs the activity window to be laid out, which holds here because the dialog opens only
        // after the slide animation ends.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        m_nStatusBarHeight = frame.top;

        m_dialogWindow.setAttributes(DisplayAll(false));

        m_textDialogSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialogSearchPolicy.cancel();
            }
        });
        m_listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // m_searchUserList is the same object that filterData sorted and passed to the
                // adapter, so positions line up with the visible rows.
                ImsUserModel imsUserModel = m_searchUserList.get(position);
                Intent intent = new Intent(DepartmentActivity.this,UserChatActivity.class);
                Bundle bundle =new Bundle();
                bundle.putSerializable("cn.zhenghe.ImsUserInfo",imsUserModel);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
            }
        });
        m_editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit reruns the whole filter on the full current text, starting from an
                // empty result.
                String strKey = m_editSearch.getText().toString();
                m_searchUserList.clear();
                filterData(strKey);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Keeps members whose real name contains the key, whose pinyin spelling starts with it, or
     * whose username contains it, and gives each one a sort letter. An empty key yields an empty
     * result. With matches, the dialog grows to full height and the list is sorted in place and
     * pushed to the adapter. Otherwise the dialog shrinks to its header and a no-results toast
     * appears.
     */
    private void filterData(String filterStr) {
        List<ImsUserModel> filterDateList = new ArrayList<>();

        /** 判断是否为空 **/
        if (TextUtils.isEmpty(filterStr)){
            filterDateList.clear();
        }else{
            filterDateList.clear();
            for (ImsUserModel sortModel : m_userList) {
                String strName = sortModel.m_strRealName;
                String strMobile = sortModel.m_strUsername;
                /** 搜索姓名或手机号 **/
                if (strName.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(strName)
                        .startsWith(filterStr.toString()) || (strMobile != null)
                        && strMobile.indexOf(filterStr.toString()) != -1) {
                    // Example: a pinyin of "zhangsan" gives "Z"; an empty pinyin gives "#" from
                    // the appended sentinel.
                    String pinyin=characterParser.getSelling(sortModel.m_strRealName);
                    // Sort letter is the uppercased first pinyin letter; anything outside A-Z and
                    // an empty name are grouped under "#".
                    String sortString = (pinyin + "#").substring(0, 1).toUpperCase();
                    if (sortString.matches("[A-Z]")) {
                        sortModel.setSortLetters(sortString.toUpperCase());
                    } else {
                        sortModel.setSortLetters("#");
                    }
                    filterDateList.add(sortModel);
                }
            }
        }

        /** 根据a-z进行排序源数据 **/
        m_searchUserList = filterDateList;

        if (filterDateList.size() > 0) {
            m_dialogWindow.setAttributes(DisplayAll(true));
            Collections.sort(filterDateList, pinyinComparator);
            m_adapterSearch.updateListView(filterDateList,filterStr);
        } else {
            // The adapter keeps its previous rows here, but shrinking the window to the header
            // hides them.
            m_dialogWindow.setAttributes(DisplayAll(false));
            Toast.makeText(DepartmentActivity.this, "未查询到结果", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置dialog属性
     */
    public WindowManager.LayoutParams DisplayAll(boolean bHeight){
        //设置dialog属性
        Window dialogWindow = m_dialogSearchPolicy.getWindow();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes();  //获取对话框当前的参数值
        // Mutates and returns the dialog's own attributes, and callers still pass them to
        // setAttributes to apply them. Width is the full screen. When expanded, height is the
        // screen height minus the status bar, e.g. 1920 - 72 = 1848 px; otherwise it is the 44dp
        // header.
        p.width =d.getWidth();
        if (bHeight){
            p.height = d.getHeight()-m_nStatusBarHeight;
        }else{
            p.height = m_nDialogHeader;
        }

        return p;

    }
    /**
     * Only members whose department ID equals this activity's root department are searchable, and
     * members of sub-departments are left out. Clearing first keeps a reopened dialog from
     * duplicating entries.
     */
    private void GetSearchList(){
        m_userList.clear();
        List<ImsUserModel> userList = m_application.GetCacheInstance().GetAllMember();
        for (ImsUserModel imsUserModel : userList){
            if (imsUserModel.m_ulDepartmentID == m_ulDepartmentID){
                m_userList.add(imsUserModel);
            }
        }
    }
}

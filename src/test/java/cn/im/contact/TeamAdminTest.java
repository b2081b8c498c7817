/*
 * Drives the contact and team-administration screens under Robolectric, then checks both what the
 * screens show and what the backend holds afterwards. SetUp gives each test a new company. The
 * test then seeds colleagues and teams directly through Host.Rest with Member and Team, and walks
 * the screens with OpenManage, OpenMembers, OpenProfile and EditProfile. Child screens are reached
 * with Host.Follow, and Return hands their result back, which works only after the child has
 * finished. Outcomes are read back by parsing the company packets from Packets through DeptID and
 * Members.
 */
package cn.im.contact;

import static cn.im.message.JoinApprovalTest.Attr;
import static cn.im.message.JoinApprovalTest.ClickRow;
import static cn.im.message.JoinApprovalTest.Confirm;
import static cn.im.message.JoinApprovalTest.LogOut;
import static cn.im.message.JoinApprovalTest.Login;
import static cn.im.message.JoinApprovalTest.Message;
import static cn.im.message.JoinApprovalTest.Row;
import static cn.im.message.JoinApprovalTest.Texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.im.Host;
import cn.im.R;
import cn.im.app.MyApplication;
import cn.im.contact.control.AddDepartmentMemberActivity;
import cn.im.contact.control.AddSubDepartmentActivity;
import cn.im.contact.control.ContactLabelActivity;
import cn.im.contact.control.DepartmentManageActivity;
import cn.im.contact.control.DepartmentManageMemberActivity;
import cn.im.contact.control.DepartmentUpdateNameActivity;
import cn.im.contact.control.ManageUserInfoActivity;
import cn.im.contact.control.MoreContactsActivity;
import cn.im.contact.control.UserInfoActivity;
import cn.im.main.MainActivity;
import cn.im.net.RequestInstance;
import cn.im.net.ResponseSuccess;
import cn.im.personal.control.AddMemberActivity;
import cn.im.personal.control.DepartmentCreateActivity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The company creator's and a team creator's jobs: teams, their members, colleagues' profiles. */
@RunWith(RobolectricTestRunner.class)
public class TeamAdminTest {
	/** the company of a test: its creator's phone, the ids of company, root department and creator */
	private String m_szAdmin;
	private long m_ulCompanyID, m_ulRootID, m_ulAdminID;
	/** the main screen that OpenManage logged in to */
	private MainActivity m_main;

	/**
	 * Runs before every test, so each test has its own phone number, company and root department.
	 * The three ids are parsed from the login reply's attributes and later go into the REST bodies
	 * that Member and Team build.
	 */
	@Before
	public void SetUp() {
		m_szAdmin = Host.NewPhone();
		Host.NewCompany(m_szAdmin, "123456", "王总", "团队公司" + m_szAdmin);
		String szLogin = Login(m_szAdmin);
		m_ulCompanyID = Long.parseLong(Attr(szLogin, "companyid"));
		m_ulRootID = Long.parseLong(Attr(szLogin, "companyDepartmentId"));
		m_ulAdminID = Long.parseLong(Attr(szLogin, "userid"));
	}

	@Test
	public void CreateATeamWithMembers() throws Exception {
		long ulMing = Member("李明");
		Member("赵红");
		MainActivity main = Host.LoginAs(m_szAdmin, "123456");
		Host.Click(main, R.id.layout_contact);
		// Shown finds only visible views, so this also proves that the company creator sees the
		// add button; in OnlyCreatorsManage an ordinary member gets null here.
		View add = Shown(main, R.id.text_right);
		assertEquals("添加", ((TextView) add).getText().toString());
		add.performClick();
		shadowOf(Host.App()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_create_department).performClick();
		DepartmentCreateActivity create = Host.Turn(Host.Follow(DepartmentCreateActivity.class));
		assertEquals(1, Host.Listening(DepartmentCreateActivity.class));
		Host.Type(create, R.id.edit_team_name, "销售部");
		Host.Click(create, R.id.layout_add_member);
		AddMemberActivity pick = Host.Follow(AddMemberActivity.class);
		ListView list = (ListView) pick.findViewById(R.id.country_lvcountry);
		// The picker lists all three colleagues, the creator included, ordered by the initial of
		// the name.
		assertTrue(Texts(list).matches(".*李明.*王总.*赵红.*"));
		Row(list, "李明").performClick();
		Host.Click(pick, R.id.text_right);
		Return(create, pick);
		// The creator is put into the new team ahead of the picked colleague.
		assertTrue(Texts(create.findViewById(R.id.list_department_member)).matches(".*王总.*李明.*"));
		Host.Click(create, R.id.layout_create_department);
		Host.Toast("创建成功");
		assertTrue(create.isFinishing());

		long ulTeam = DeptID("销售部", m_ulRootID);
		// Checks what the backend stored, not just the screen: the creator first, then the one
		// picked colleague, while the unpicked colleague stays out.
		assertEquals(Arrays.asList(m_ulAdminID, ulMing), Members(ulTeam));
		// the team shows in the department tree with its members once the data is fetched again
		LogOut(main);
		String szMembers = Texts(OpenMembers(ulTeam, "销售部").findViewById(R.id.list_department_member));
		assertTrue(szMembers.matches(".*王总.*李明.*") && !szMembers.contains("赵红"));
	}

	@Test
	public void RenameATeam() throws Exception {
		long ulTeam = Team("研发部", m_ulRootID, m_ulAdminID, m_ulAdminID);
		DepartmentManageActivity manage = OpenManage("研发部");
		Host.Click(manage, R.id.layout_team_name);
		DepartmentUpdateNameActivity update = Host.Follow(DepartmentUpdateNameActivity.class);
		assertEquals("研发部", Host.Text(update, R.id.edit_team_name));
		Host.Type(update, R.id.edit_team_name, "研发中心");
		Host.Click(update, R.id.text_right);
		Host.Toast("更新成功");
		Return(manage, update);
		assertEquals("研发中心", Host.Text(manage, R.id.text_team_name).trim());
		// The packet text carries backslash-escaped quotes, hence the triple backslash in the Java
		// literal, and the new name must be followed by this team's id.
		assertTrue(Packets().contains("<attr name=\\\"departmentname\\\">研发中心</attr><attr name=\\\"departmentid\\\">" + ulTeam));
		// The app's local cache is updated as well; its first department is the renamed team.
		assertEquals("研发中心", ((MyApplication) Host.App()).GetCacheInstance().GetAllDepartment().get(0).m_strDepartmentName);
	}

	@Test
	public void ShareATeamInvite() throws Exception {
		long ulTeam = Team("市场部", m_ulRootID, m_ulAdminID, m_ulAdminID);
		DepartmentManageActivity manage = OpenManage("市场部");
		assertEquals("团队管理", Host.Text(manage, R.id.text_title));
		// Cleared first so that the assertion below proves this tap opened the share panel, not an
		// earlier one.
		UMSocialService.s_bPanelOpened = false;
		Host.Click(manage, R.id.layout_share);
		assertTrue(UMSocialService.s_bPanelOpened);
		assertTrue(UMSocialService.s_listPanelPlatforms.containsAll(Arrays.asList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
				SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA)));
		// the link names the inviter and the team
		String szUrl = ResponseSuccess.INVITEURL + m_ulAdminID + "&&" + ulTeam;
		// The fifth platform only has to be on the panel; its share content is not compared here.
		for (SHARE_MEDIA platform : Arrays.asList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)) {
			assertEquals("王总已经加入市场部，邀请您也加入我们，点击立即加入:" + szUrl,
					UMSocialService.s_mapPanelMedia.get(platform).getShareContent());
			assertEquals(szUrl, UMSocialService.s_mapPanelMedia.get(platform).getTargetUrl());
		}
	}

	@Test
	public void RemoveAMember() throws Exception {
		long ulMing = Member("李明"), ulHong = Member("赵红");
		long ulTeam = Team("客服部", m_ulRootID, m_ulAdminID, m_ulAdminID, ulMing, ulHong);
		DepartmentManageMemberActivity members = OpenMembers(ulTeam, "客服部");
		ListView list = (ListView) members.findViewById(R.id.list_department_member);
		// The creator's own row has no delete button.
		assertEquals(View.GONE, Row(list, "王总").findViewById(R.id.btn_delete).getVisibility());
		Row(list, "李明").findViewById(R.id.btn_delete).performClick();
		assertEquals("确定删除?", Message());
		// 确认, and at once the delete of another member
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This second delete tap is never confirmed, so only the first colleague leaves, and both
		// the list and the backend must show exactly that.
		Row(list, "赵红").findViewById(R.id.btn_delete).performClick();
		Host.Toast("删除成功");
		assertFalse(Texts(list).contains("李明"));
		assertTrue(Texts(list).contains("赵红"));
		assertEquals(Arrays.asList(m_ulAdminID, ulHong), Members(ulTeam));
	}

	@Test
	public void AddMembersToATeam() throws Exception {
		long ulMing = Member("李明");
		Member("赵红");
		long ulTeam = Team("财务部", m_ulRootID, m_ulAdminID, m_ulAdminID);
		DepartmentManageMemberActivity members = OpenMembers(ulTeam, "财务部");
		Host.Click(members, R.id.layout_add_member);
		AddDepartmentMemberActivity add = Host.Follow(AddDepartmentMemberActivity.class);
		ListView list = (ListView) add.findViewById(R.id.country_lvcountry);
		// The list loads asynchronously. Of the three people in the company, only the two not yet
		// in the team are offered, each under its initial's section letter.
		Host.Until(() -> list.getCount() == 2);
		assertTrue(Texts(list).matches("L\\|李明.*Z\\|赵红.*"));
		Row(list, "李明").performClick();
		Host.Click(add, R.id.text_right);
		Host.Toast("添加成功");
		// The backend is checked before Return because the add is sent when the picker's confirm
		// button is tapped.
		assertEquals(Arrays.asList(m_ulAdminID, ulMing), Members(ulTeam));
		Return(members, add);
		assertTrue(Texts(members.findViewById(R.id.list_department_member)).contains("李明"));
	}

	@Test
	public void AddASubDepartment() throws Exception {
		long ulMing = Member("李明");
		long ulTeam = Team("技术部", m_ulRootID, m_ulAdminID, m_ulAdminID);
		DepartmentManageMemberActivity members = OpenMembers(ulTeam, "技术部");
		Host.Click(members, R.id.layout_add_department);
		AddSubDepartmentActivity sub = Host.Follow(AddSubDepartmentActivity.class);
		assertEquals("技术部", Host.Text(sub, R.id.text_department_name));
		Host.Click(sub, R.id.layout_select);
		AddDepartmentMemberActivity pick = Host.Follow(AddDepartmentMemberActivity.class);
		ListView list = (ListView) pick.findViewById(R.id.country_lvcountry);
		// There is only one candidate, because the creator is already in the team.
		Host.Until(() -> list.getCount() == 1);
		Row(list, "李明").performClick();
		Host.Click(pick, R.id.text_right);
		Return(sub, pick);
		// The finished picker must no longer be held by RequestInstance.
		assertFalse(RequestInstance.getInstance().contains(pick));
		assertEquals("1", Host.Text(sub, R.id.text_count));
		Host.Type(sub, R.id.edit_team_name, "前端组");
		Host.Click(sub, R.id.text_right);
		Host.Toast("创建成功");
		// The sub-department is created under the team rather than the root, and it holds only the
		// picked colleague.
		assertEquals(Arrays.asList(ulMing), Members(DeptID("前端组", ulTeam)));
		LogOut(m_main);
		assertTrue(Texts(OpenMembers(ulTeam, "技术部").findViewById(R.id.list_department)).contains("前端组"));
	}

	@Test
	public void EditAColleagueAndTheirExtraNumbers() throws Exception {
		// OpenProfile also creates the colleague being edited.
		UserInfoActivity info = OpenProfile();
		ManageUserInfoActivity manage = EditProfile(info);
		Host.Type(manage, R.id.edit_username, "李小明");
		Host.Type(manage, R.id.edit_telephone, "010-8888");
		Host.Type(manage, R.id.edit_email, "ming@example.com");
		Host.Type(manage, R.id.edit_address, "北京");
		Host.Click(manage, R.id.text_right);
		Host.Toast("修改成功");
		Return(info, manage);
		assertEquals("李小明", Host.Text(info, R.id.text_department));
		assertEquals("010-8888", Host.Text(info, R.id.text_telphone));
		assertEquals("ming@example.com", Host.Text(info, R.id.text_email));
		assertEquals("北京", Host.Text(info, R.id.text_address));
		// The new name reached the backend too, not only the profile screen.
		assertTrue(Packets().contains("李小明"));
	}

	@Test
	public void KeepExtraContactNumbers() throws Exception {
		ManageUserInfoActivity manage = EditProfile(OpenProfile());
		Host.Click(manage, R.id.layout_more_mobile);
		MoreContactsActivity more = Host.Follow(MoreContactsActivity.class);
		assertEquals("李明联系方式", Host.Text(more, R.id.text_title));
		// The right-hand button switches the screen into editing, where the label and number
		// fields take input.
		Host.Click(more, R.id.text_right);
		Host.Click(more, R.id.text_type);
		ContactLabelActivity label = Host.Follow(ContactLabelActivity.class);
		ClickRow((ListView) label.findViewById(R.id.list_type), "工作");
		Return(more, label);
		assertEquals("工作", Host.Text(more, R.id.text_type));
		Host.Type(more, R.id.edit_contact, "01088886666");
		Host.Click(more, R.id.btn_add);
		Host.Click(more, R.id.text_right);
		Host.Toast("更新成功");
		// Saved entries are sent as label:number pairs.
		assertTrue(Packets().contains("工作:01088886666"));
		Host.Click(more, R.id.text_back);
		Return(manage, more);

		// Reopening must show the number again, so it comes from what was saved rather than from
		// the closed screen.
		Host.Click(manage, R.id.layout_more_mobile);
		more = Host.Follow(MoreContactsActivity.class);
		ListView list = (ListView) more.findViewById(R.id.list_contacts);
		assertTrue(Texts(list).contains("01088886666"));

		// relabel it, then add a number: both are kept
		Host.Click(more, R.id.text_right);
		list.getAdapter().getView(0, null, list).findViewById(R.id.text_type).performClick();
		label = Host.Follow(ContactLabelActivity.class);
		ClickRow((ListView) label.findViewById(R.id.list_type), "其他");
		Return(more, label);
		Host.Type(more, R.id.edit_contact, "13900001111");
		Host.Click(more, R.id.btn_add);
		Host.Click(more, R.id.text_right);
		// Both the relabelled entry and the new one must be sent; the new one gets the default
		// label because none was chosen. Until waits for the asynchronous save.
		Host.Until(() -> Packets().contains("其他:01088886666") && Packets().contains("移动:13900001111"));
	}

	/** Numbers typed in rows that the list reuses stay with their own entries; a number may be empty. */
	@Test
	public void EditExtraNumbersInReusedRows() throws Exception {
		// Three entries, the last with an empty number, are given straight to the screen through
		// the contacts extra.
		Intent intent = new Intent(Host.App(), MoreContactsActivity.class).putExtra("contacts", "住宅:111,工作:222,传真:");
		MoreContactsActivity more = Host.Open(MoreContactsActivity.class, intent);
		Host.Click(more, R.id.text_right);
		ListView list = (ListView) more.findViewById(R.id.list_contacts);
		// Two rows are built, for positions 0 and 1, and the first is then typed into while it is
		// still bound to position 0.
		View row = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, null, list);
		((TextView) row.findViewById(R.id.edit_contacts_delete)).setText("112");
		// When row is reused for position 1, the 112 typed into it must stay with the first entry;
		// the 333 typed next belongs to the second entry only.
		list.getAdapter().getView(1, row, list);
		((TextView) row.findViewById(R.id.edit_contacts_delete)).setText("333");
		assertEquals("住宅:112,工作:333,传真:", more.ListToString());
		// Rebound to the entry whose number is empty, the row shows the label and an empty number
		// instead of stale text.
		list.getAdapter().getView(2, row, list);
		assertEquals("传真||", Texts(row));
		// A label tap on a reused row changes the entry the row is bound to now, which is the
		// third one.
		row.findViewById(R.id.text_type).performClick();
		ContactLabelActivity label = Host.Follow(ContactLabelActivity.class);
		ClickRow((ListView) label.findViewById(R.id.list_type), "其他");
		Return(more, label);
		assertEquals("住宅:112,工作:333,其他:", more.ListToString());
	}

	/** The profile shows a colleague's extra numbers once, also after the edit screen returns. */
	@Test
	public void ExtraNumbersShowOnce() throws Exception {
		long ulMing = Member("李明");
		// The contacts value is URL-encoded before it goes into the JSON body, as the names are in
		// Member and Team.
		Host.Rest("PUT", "user/" + ulMing, "[{\"contacts\":\"" + URLEncoder.encode("住宅:111,传真:", "utf-8") + "\"}]");
		MainActivity main = Host.LoginAs(m_szAdmin, "123456");
		Host.Click(main, R.id.layout_contact);
		ClickRow((ListView) Shown(main, R.id.country_lvcountry), "李明");
		UserInfoActivity info = Host.Follow(UserInfoActivity.class);
		ManageUserInfoActivity manage = EditProfile(info);
		Host.Click(manage, R.id.text_back);
		Return(info, manage);
		// Each extra number appears once; coming back from the edit screen without saving must not
		// add the entries a second time.
		assertEquals("住宅|111|传真||", Texts(info.findViewById(R.id.layout_more_contacts)));
	}

	/** A colleague whose name was cleared is listed under "#". */
	@Test
	public void ColleagueWithoutAName() throws Exception {
		// The colleague's name is emptied after the join has been approved.
		Host.Rest("PUT", "user/" + Member("李明"), "[{\"realname\":\"\"}]");
		MainActivity main = Host.LoginAs(m_szAdmin, "123456");
		Host.Click(main, R.id.layout_contact);
		assertTrue(Texts(Shown(main, R.id.country_lvcountry)).contains("#|"));
		// and in the member picker of a new team
		Shown(main, R.id.text_right).performClick();
		shadowOf(Host.App()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_create_department).performClick();
		Host.Click(Host.Follow(DepartmentCreateActivity.class), R.id.layout_add_member);
		assertTrue(Texts(Host.Follow(AddMemberActivity.class).findViewById(R.id.country_lvcountry)).contains("#|"));
	}

	/** Only the company creator adds teams and edits colleagues; only a team's creator manages it. */
	@Test
	public void OnlyCreatorsManage() throws Exception {
		long ulMing = Member("李明");
		String szHong = Host.NewPhone();
		long ulHong = Member(szHong, "赵红");
		// The creator makes the first team and puts the second colleague in it. The other team is
		// made and held by the first colleague alone.
		Team("总部组", m_ulRootID, m_ulAdminID, m_ulAdminID, ulHong);
		Team("李明组", m_ulRootID, ulMing, ulMing);

		MainActivity main = Host.LoginAs(m_szAdmin, "123456");
		Host.Click(main, R.id.layout_contact);
		Host.Click(main, R.id.text_menu2);
		ListView listDept = (ListView) Shown(main, R.id.list_department);
		// The company creator gets the manage button only on the team it created, not on the team
		// a colleague created.
		assertEquals(View.VISIBLE, Row(listDept, "总部组").findViewById(R.id.btn_manage).getVisibility());
		assertEquals(View.GONE, Row(listDept, "李明组").findViewById(R.id.btn_manage).getVisibility());

		LogOut(main);
		main = Host.LoginAs(szHong, "123456");
		Host.Click(main, R.id.layout_contact);
		// An ordinary member sees no add button at all.
		assertEquals(null, Shown(main, R.id.text_right));
		Host.Click(main, R.id.text_menu2);
		listDept = (ListView) Shown(main, R.id.list_department);
		assertEquals(View.GONE, Row(listDept, "总部组").findViewById(R.id.btn_manage).getVisibility());
		assertEquals(View.GONE, Row(listDept, "李明组").findViewById(R.id.btn_manage).getVisibility());
		Host.Click(main, R.id.text_menu1);
		ClickRow((ListView) Shown(main, R.id.country_lvcountry), "王总");
		UserInfoActivity info = Host.Follow(UserInfoActivity.class);
		Host.Click(info, R.id.text_right);
		// The menu on another colleague's profile lacks the edit entry; Item returns null when no
		// text matches.
		assertEquals(null, Item("编辑资料"));
	}

	/** The members "{0:id,1:id}" the pickers send: the creator first, then the picks; a second tap unpicks. */
	@Test
	public void PickedMembersAreSent() throws Exception {
		long ulMing = Member("李明"), ulHong = Member("赵红"), ulGang = Member("张刚");
		long ulTeam = Team("采购部", m_ulRootID, m_ulAdminID, m_ulAdminID);
		DepartmentManageMemberActivity members = OpenMembers(ulTeam, "采购部");
		Host.Click(members, R.id.layout_add_member);
		AddDepartmentMemberActivity add = Host.Follow(AddDepartmentMemberActivity.class);
		ListView list = (ListView) add.findViewById(R.id.country_lvcountry);
		Host.Until(() -> list.getCount() == 3);
		// Worked case: tapping the second, first, third and then the second colleague again leaves
		// the first and third picked. With the creator first, the team becomes creator, first,
		// third.
		Row(list, "赵红").performClick();
		Row(list, "李明").performClick();
		Row(list, "张刚").performClick();
		Row(list, "赵红").performClick();
		Host.Click(add, R.id.text_right);
		Host.Toast("添加成功");
		assertEquals(Arrays.asList(m_ulAdminID, ulMing, ulGang), Members(ulTeam));

		// Opened directly, with no intent, instead of through the contact screen.
		DepartmentCreateActivity create = Host.Open(DepartmentCreateActivity.class, null);
		Host.Type(create, R.id.edit_team_name, "仓储部");
		Host.Click(create, R.id.layout_add_member);
		AddMemberActivity pick = Host.Follow(AddMemberActivity.class);
		ListView listPick = (ListView) pick.findViewById(R.id.country_lvcountry);
		Row(listPick, "赵红").performClick();
		Row(listPick, "张刚").performClick();
		// The third colleague is picked and then unpicked, so only the second colleague joins the
		// creator.
		Row(listPick, "张刚").performClick();
		Host.Click(pick, R.id.text_right);
		Return(create, pick);
		Host.Click(create, R.id.layout_create_department);
		Host.Toast("创建成功");
		assertEquals(Arrays.asList(m_ulAdminID, ulHong), Members(DeptID("仓储部", m_ulRootID)));
	}

	// ---------------------------------------------------------------- setup through the stand-in

	private long Member(String szName) throws Exception {
		// Each colleague gets a fresh phone number, so their joins never collide.
		return Member(Host.NewPhone(), szName);
	}

	/** A colleague: applied to join and approved by the creator. */
	private long Member(String szPhone, String szName) throws Exception {
		// Posts a join application to the company, then scans the first 100 rows of the join list
		// for the packet holding this phone. That packet is approved by the creator with state 1.
		// The new user's id is then read by logging in with the phone.
		Host.Rest("POST", "userjoin", "[{\"password\":\"123456\",\"realname\":\"" + URLEncoder.encode(szName, "utf-8")
				+ "\",\"phone\":\"" + szPhone + "\",\"companyid\":\"" + m_ulCompanyID + "\"}]");
		// The reply is split on the closing packet tag so that each packet is searched on its own.
		for (String szPacket : Host.Rest("GET", "userjoin/joinList?startrow=0&rowcount=100&companyid=" + m_ulCompanyID, null).split("</packet>")) {
			if (szPacket.contains(szPhone)) {
				Host.Rest("PUT", "userjoin", "[{\"userid\":\"" + m_ulAdminID + "\",\"state\":\"1\",\"joinid\":\"" + Attr(szPacket, "joinid") + "\"}]");
			}
		}
		return Long.parseLong(Attr(Login(szPhone), "userid"));
	}

	/** A team made by its creator with these members. */
	private long Team(String szName, long ulParentID, long ulCreator, long... members) throws Exception {
		// Builds the members value as index:id pairs inside braces: members (5, 8) give
		// "{0:5,1:8}", and no members give "{}". Callers put the creator among the members
		// themselves when the creator should belong.
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < members.length; i++) {
			sb.append(i == 0 ? "" : ",").append(i).append(':').append(members[i]);
		}
		Host.Rest("POST", "department", "[{\"creator\":\"" + ulCreator + "\",\"partentId\":\"" + ulParentID + "\",\"companyId\":\""
				+ m_ulCompanyID + "\",\"departmentName\":\"" + URLEncoder.encode(szName, "utf-8") + "\",\"members\":\"" + sb.append('}') + "\"}]");
		// The POST reply is not read; the id is looked up afterwards by name and parent.
		return DeptID(szName, ulParentID);
	}

	/** The company's departments and members as the stand-in holds them. */
	private String Packets() {
		// One GET returns both the department packets and the user packets of the whole company,
		// and DeptID and Members filter that reply.
		return Host.Rest("GET", "company/subDepartments/" + m_ulCompanyID + "?nUserId=0", null);
	}

	private long DeptID(String szName, long ulParentID) {
		for (String szPacket : Packets().split("</packet>")) {
			// Both the name and the parent must match, so same-named teams under different parents
			// are told apart; the first match wins.
			if (szPacket.contains("FETCH_COMPANY_DEPARTMENTS") && szName.equals(Attr(szPacket, "departmentname"))
					&& String.valueOf(ulParentID).equals(Attr(szPacket, "parentid"))) {
				return Long.parseLong(Attr(szPacket, "departmentid"));
			}
		}
		// A department that cannot be found fails the test.
		throw new AssertionError("no department " + szName);
	}

	/** Ids of the department's members, in the stand-in's order. */
	private List<Long> Members(long ulDeptID) {
		List<Long> list = new ArrayList<Long>();
		for (String szPacket : Packets().split("</packet>")) {
			// Only user packets tagged with this department id count, and the list keeps the order
			// of the reply.
			if (szPacket.contains("FETCH_COMPANY_USERS") && String.valueOf(ulDeptID).equals(Attr(szPacket, "departmentid"))) {
				list.add(Long.parseLong(Attr(szPacket, "userid")));
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- the user's taps

	/** 通讯录 → 部门 → the team's 管理 button. */
	private DepartmentManageActivity OpenManage(String szTeam) {
		// Kept in m_main so that a test can log out of this session later.
		m_main = Host.LoginAs(m_szAdmin, "123456");
		Host.Click(m_main, R.id.layout_contact);
		Host.Click(m_main, R.id.text_menu2);
		Row((ListView) Shown(m_main, R.id.list_department), szTeam).findViewById(R.id.btn_manage).performClick();
		return Host.Follow(DepartmentManageActivity.class);
	}

	/** … → 团队管理 → 成员管理. */
	private DepartmentManageMemberActivity OpenMembers(long ulTeam, String szTeam) {
		DepartmentManageActivity manage = OpenManage(szTeam);
		Host.Click(manage, R.id.layout_manage);
		DepartmentManageMemberActivity members = Host.Follow(DepartmentManageMemberActivity.class);
		// The members screen must have been opened for this team; 0 means the extra is missing.
		assertEquals(ulTeam, members.getIntent().getLongExtra("departmentid", 0));
		return members;
	}

	/** 通讯录 → 李明, a new colleague. */
	private UserInfoActivity OpenProfile() throws Exception {
		Member("李明");
		MainActivity main = Host.LoginAs(m_szAdmin, "123456");
		Host.Click(main, R.id.layout_contact);
		ClickRow((ListView) Shown(main, R.id.country_lvcountry), "李明");
		return Host.Follow(UserInfoActivity.class);
	}

	/** 更多 → 编辑资料. */
	private static ManageUserInfoActivity EditProfile(UserInfoActivity info) {
		// The right-hand button opens an action sheet, from which Item picks the entry.
		Host.Click(info, R.id.text_right);
		Item("编辑资料").performClick();
		return Host.Follow(ManageUserInfoActivity.class);
	}

	/** Android hands the finished child's result (a copy, through a parcel) to the screen that started it. */
	private static void Return(Activity parent, Activity child) {
		// The child must have finished itself first, or it has no result to deliver.
		assertTrue(child.isFinishing());
		Intent result = shadowOf(child).getResultIntent();
		if (result != null) {
			// The round trip through a parcel gives the parent a separate copy, so later changes
			// the child makes to its own intent do not reach the parent.
			Parcel parcel = Parcel.obtain();
			result.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			result = Intent.CREATOR.createFromParcel(parcel);
		}
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), result);
		// Runs the work the parent posted while handling the result before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view on screen with this id. */
	private static View Shown(Activity activity, int nId) {
		return Find(activity.getWindow().getDecorView(), view -> view.getId() == nId);
	}

	private static View Find(View view, Predicate<View> cond) {
		// Search is depth-first, with children tried before the view itself; a view that is not
		// shown stops the search of its whole subtree.
		for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = Find(((ViewGroup) view).getChildAt(i), cond);
			if (found != null) {
				return found;
			}
		}
		// Returns null when no visible view matches.
		return view.isShown() && cond.test(view) ? view : null;
	}

	/** The item of the dialog on screen (an action sheet) with this text. */
	private static View Item(String szText) {
		// Searches the latest dialog's window, so it must be called while the sheet is showing.
		return Find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof TextView && szText.equals(((TextView) view).getText().toString()));
	}
}

/*
 * Robolectric tests of group membership flows, each checking dialog texts on screen and the status
 * string StubServer's member record keeps per group id: accepting or declining an invitation,
 * cancelling a pending join request, opening groups from the group list, and finding a group to
 * request. groupsOf reads that per-group map for an account, so the asserts see what the server
 * stored, not only what the screen shows.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group membership answers, the group list (its button is hidden in this flavor) and the group search. */
@RunWith(RobolectricTestRunner.class)
public class TCGroupStatusChangeActivityTest {

    /**
     * Unchecked casts: "members" is a list of maps, and each member's "groups" maps a group id to
     * a status string.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> groupsOf(String mail) {
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.data().get("members"))
            if (mail.equals(m.get("Mb_Mail"))) return (Map<String, Object>) m.get("groups");
        // Null when no member has that mail, in which case a caller's get would throw.
        return null;
    }

    @Test
    public void anInvitationIsAcceptedAfterTheTermsOrDeclined() throws Exception {
        Device device = Device.loggedIn("choi@example.com", "choi1234!");
        try {
            // Login lands on the status screen, which shows the inviting group.
            String screen = device.screen("");
            assertTrue(screen, device.top() instanceof TCGroupStatusChangeActivity);
            assertTrue(screen, screen.contains("개발 테스트 그룹"));
            assertEquals(View.VISIBLE, device.find("agree_button").getVisibility());
            // Agreeing before the terms are ticked shows the terms warning instead of the
            // confirmation.
            assertTrue(device.step("click agree_button").contains("이용약관에 동의해 주세요."));
            device.step("click ok_button");
            // The terms row and the privacy checkbox are both ticked before the accept is
            // confirmed.
            device.step("click use_term_selected_layout");
            device.step("click privacy_term_checkbox");
            assertTrue(device.step("click agree_button").contains("초대를 수락하시겠습니까?"));
            assertTrue(device.step("click ok_button").contains("가입이 완료되었습니다. 그룹으로 이동하시겠습니까?"));
            // After accepting, the dev entry holds "1" and ok_button goes to the course home.
            assertEquals("1", groupsOf("choi@example.com").get("dev"));
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCCourseActivity);
        } finally {
            device.stop();
        }
        // A new login, expected to land on the invitation again since reject_button is clicked at
        // once.
        device = Device.loggedIn("choi@example.com", "choi1234!");
        try {
            assertTrue(device.step("click reject_button").contains("초대를 거절하시겠습니까?"));
            assertTrue(device.step("click ok_button").contains("초대를 거절했습니다."));
            // Declining leaves "5" under dev.
            assertEquals("5", groupsOf("choi@example.com").get("dev"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void aPendingJoinRequestCanBeCancelledOrLeftWaiting() throws Exception {
        Device device = Device.loggedIn("lee@example.com", "lee0000!");
        try {
            // The status screen shows the join request as waiting for approval.
            assertTrue(device.screen("").contains("가입 승인 대기"));
            // closing leaves the request and the login screen, logged out
            device.step("click close_button");
            // Closing logs out to the login screen while the request stays, still "3" under kb.
            assertTrue(device.top() instanceof TCLoginActivity);
            assertEquals("3", groupsOf("lee@example.com").get("kb"));
            // Logging in again returns to the status screen.
            device.step("click login_button");
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCGroupStatusChangeActivity);
            assertTrue(device.step("click status_button").contains("가입 요청을 취소하시겠습니까?"));
            assertTrue(device.step("click ok_button").contains("가입 요청이 취소되었습니다."));
            // Cancelling removes the kb entry altogether.
            assertNull(groupsOf("lee@example.com").get("kb"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void theGroupListShowsEachStatusAndOpensTheChosenGroup() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            String screen = device.step("click group_button");
            assertTrue(device.top() instanceof TCGroupListActivity);
            // Two groups are listed, one awaiting acceptance of an invitation.
            assertTrue(screen, screen.contains("[group_count] 2"));
            assertTrue(screen, screen.contains("초대 수락 대기"));
            // the current group is marked, so the top button goes back instead of logging out
            assertFalse(screen, screen.contains("로그아웃"));
            TCCourseActivityTest.textsApart(device.find("group_view"));

            // Row 1 is the invited group and row 0 the current one; settle runs the click's work
            // before the top screen is checked.
            RecyclerView list = (RecyclerView) device.find("group_view");
            list.getChildAt(1).performClick();
            device.settle();
            assertTrue(device.top() instanceof TCGroupStatusChangeActivity);
            assertTrue(device.screen("").contains("개발 테스트 그룹"));
            device.step("click close_button");
            assertTrue(device.top() instanceof TCGroupListActivity);

            ((RecyclerView) device.find("group_view")).getChildAt(0).performClick();
            device.settle();
            // The current group's row goes straight to its course home.
            assertTrue(device.top() instanceof TCCourseActivity);
        } finally {
            device.stop();
        }
    }

    @Test
    public void theGroupSearchFindsAGroupToJoin() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click group_button");
            device.step("click group_add_button");
            assertTrue(device.top() instanceof TCGroupSearchActivity);
            TCCourseActivityTest.textsApart(device.find("group_search_list"));
            // A name with no match gives the no-result dialog, closed with ok_button before the
            // next search.
            device.step("type search_edit 없는그룹");
            assertTrue(device.step("click search_button").contains("검색 결과가 없습니다."));
            device.step("click ok_button");
            device.step("type search_edit 영업");
            String screen = device.step("click search_button");
            assertTrue(screen, screen.contains("[search_count] 1"));
            assertTrue(screen, screen.contains("영업 교육 그룹"));
            // The adapter's count agrees with the count label: one group.
            assertEquals(1, ((ListView) device.find("group_search_list")).getAdapter().getCount());

            device.step("click group_status_change_button");
            assertTrue(device.top() instanceof TCGroupStatusChangeActivity);
            // Requesting without a name shows the name prompt first.
            assertTrue(device.step("click status_button").contains("이름을 입력해 주세요."));
            device.step("click ok_button");
            device.step("type name_edittext 홍길동");
            device.step("click use_term_selected_layout");
            // Both terms rows are ticked before the request is confirmed.
            device.step("click privacy_term_selected_layout");
            assertTrue(device.step("click status_button").contains("가입을 요청하시겠습니까?"));
            device.step("click ok_button");
            // The request is stored as "3" under sales, the value a pending request holds in the
            // earlier test.
            assertEquals("3", groupsOf("hong@example.com").get("sales"));
        } finally {
            device.stop();
        }
    }
}

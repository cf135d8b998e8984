/*
 * Drives the viewer's table of contents and its highlight popups on a logged-in stub device, then
 * checks both the screen and the stub server's tables. tapTocPage finds a chapter row in the
 * expandable list, expands it when it is closed, and taps a page cell in that chapter's first
 * child row; currentPage reads the pager's index. popupView looks up a view inside the latest
 * popup window and returns null when none is showing, so the highlight test can tell an open menu
 * from an absent one. Each test owns its Device and stops it in finally.
 */
package com.peldavo.touchclass;

import static com.peldavo.touchclass.ViewerSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCViewerTocHighlightTest {

    /** The TOC's chapter row named, its page list opened (when closed), then the page cell with that number tapped. */
    private static String tapTocPage(Device device, String chapter, String page) throws Exception {
        ExpandableListView list = (ExpandableListView) device.find("viewer_curriculum_list");
        View row = UserTaps.shown(list, "curriculum_list_item_layout", chapter);
        // The list mixes group and child rows in one flat order, so the row's flat position is
        // turned into a packed position and then into its group index.
        int group = ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getPositionForView(row)));
        // The page button is pressed only while the group is collapsed, and settle lets the list
        // lay out the new child row before it is looked up below.
        if (!list.isGroupExpanded(group)) {
            row.findViewById(R.id.page_show_button).performClick();
            device.settle();
        }
        // The page cells sit in the group's first child. Its flat position minus the first visible
        // position gives its index among the list's current child views; for example, flat
        // position 3 with first visible 1 is child view 2.
        View pages = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)) - list.getFirstVisiblePosition());
        return UserTaps.tap(device, UserTaps.shown(pages, "page_number_text", page));
    }

    /**
     * The pager's index is zero-based, so the second page of the first chapter reads "1".
     */
    private static String currentPage(Device device) {
        ViewPager pager = (ViewPager) device.find("content_view_pager");
        return String.valueOf(pager.getCurrentItem());
    }

    /** Table of contents: a page of the next chapter is refused before the pages ahead of it are studied and
     *  the viewer stays; the second page of chapter 1 is tapped, then the first of chapter 2, each shown and its
     *  study started at the server. */
    @Test
    public void tocTapMovesToThePageOnceTheStudyOrderAllows() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            // Opens the panel that holds the curriculum list tapTocPage searches.
            device.step("click information_open_button");
            String screen = tapTocPage(device, "2장 차트 만들기", "1");
            assertTrue(screen, screen.contains("이전 차시를 먼저 학습해 주세요."));
            device.step("click ok_button");
            assertTrue(device.top() instanceof TCViewerActivity);
            // The refused tap must leave no page of the second chapter loaded in any WebView.
            assertNull(ViewerSteps.pageWith(device, "차트를 고릅니다"));

            tapTocPage(device, "1장 시작하기", "2");
            device.step("wait 1500");
            assertEquals("1", currentPage(device));
            Map<String, Object> data = StubServer.data();
            // A study log row for page 10112 and this member shows the study was started at the
            // server.
            assertFalse(rows(data, "studylogs", "Mb_Mail", "hong@example.com", "Pg_Id", "10112").isEmpty());

            // The panel is opened again before the second chapter's first page is tapped.
            device.step("click information_open_button");
            screen = tapTocPage(device, "2장 차트 만들기", "1");
            device.step("wait 1500");
            assertTrue(screen, screen.contains("[curriculum_title] 2장 차트 만들기"));
            assertNotNull(ViewerSteps.pageWith(device, "데이터를 선택하고 삽입 메뉴에서 차트를 고릅니다."));
            // Text of the first chapter's page is no longer in any WebView once the second chapter
            // is shown.
            assertNull(ViewerSteps.pageWith(device, "엑셀을 실행하면"));
            assertFalse(rows(data, "studylogs", "Mb_Mail", "hong@example.com", "Pg_Id", "10121").isEmpty());
        } finally {
            device.stop();
        }
    }

    private static View popupView(String id) {
        // Robolectric's application shadow records the latest PopupWindow even after it is
        // dismissed, hence the isShowing check.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) return null;
        // Ids are resolved by name in the app's package at run time.
        return popup.getContentView().findViewById(popup.getContentView().getResources().getIdentifier(id, "id", "com.peldavo.touchclass"));
    }

    /** Highlights: a tap on a highlight of the page opens edit/delete; the stored one is recoloured, one just
     *  written deleted, at the server and in the page; a tap without width shows no menu. */
    @Test
    public void highlightTappedIsRecolouredThenAnotherDeleted() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            WebView page = ViewerSteps.pageWith(device, "셀에 값을 입력하고");
            // Writes a highlight of the word on paragraph 901 through the bridge, then reads back
            // the Hl_Id the server gave it.
            ViewerSteps.bridge(device, page, "callHighLightByWrite", "{\"cuId\":\"901\",\"idx\":1,\"word\":\"키를\"}", "hi_blue");
            Map<String, Object> data = StubServer.data();
            String written = String.valueOf(rows(data, "highlights", "Cu_Id", "901", "Hl_Word", "키를").get(0).get("Hl_Id"));

            // A select with zero width must open no menu.
            ViewerSteps.bridge(device, page, "callHighlightSelect", "{\"x\":10,\"y\":40,\"w\":0,\"h\":16,\"Hl_Id\":\"" + written + "\"}");
            assertNull(popupView("hightlight_delete"));

            // Highlight 2701 is the stored one, already in the server data before this test writes
            // anything.
            ViewerSteps.bridge(device, page, "callHighlightSelect", "{\"x\":10,\"y\":40,\"w\":60,\"h\":16,\"Hl_Id\":\"2701\"}");
            assertEquals(View.VISIBLE, popupView("highlight_edit_layout").getVisibility());
            popupView("hightlight_edit").performClick();
            device.settle();
            assertEquals(View.VISIBLE, popupView("highlight_layout").getVisibility());
            popupView("highlight_green_icon").performClick();
            device.settle();
            assertEquals("hi_green", rows(data, "highlights", "Hl_Id", "2701").get(0).get("Hl_Class"));
            // The new colour reaches the page as a javascript: URL loaded into the WebView.
            assertEquals("javascript:setHigLightEdit('2701', 'hi_green')", shadowOf(page).getLastLoadedUrl());
            // Once a colour is picked, the colour popup is no longer showing.
            assertNull(popupView("highlight_layout"));

            // A second select, this time with a width, opens the menu for the highlight written
            // above.
            ViewerSteps.bridge(device, page, "callHighlightSelect", "{\"x\":10,\"y\":80,\"w\":20,\"h\":16,\"Hl_Id\":\"" + written + "\"}");
            popupView("hightlight_delete").performClick();
            device.settle();
            // The deleted row is gone from the server, while the recoloured 2701 stays as a single
            // row.
            assertTrue(rows(data, "highlights", "Hl_Id", written).isEmpty());
            assertEquals(1, rows(data, "highlights", "Hl_Id", "2701").size());
            // The page is told to remove the tag by the same Hl_Id.
            assertEquals("javascript:removeTagWidthId('" + written + "')", shadowOf(page).getLastLoadedUrl());
        } finally {
            device.stop();
        }
    }
}

package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The store box from the course home: the stored items, opening and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class TCStoreActivityTest {

    @Test
    public void listsOpensAndDeletesStoredItems() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            String screen = device.step("click box_button");
            assertTrue(device.top() instanceof TCStoreActivity);
            assertTrue(screen.contains("[store_content_text] 리본 메뉴 설명이 \"쉬워요\" #엑셀"));
            ListView list = allList(device);
            assertEquals(4, rows(list));
            // no icon-font glyph (our font copy lacks them: empty boxes) on the tabs or rows; the opinion's
            // author name stands right of the avatar
            assertTrue(screen, screen.chars().noneMatch(c -> c >= 0xE000 && c <= 0xF8FF));
            assertTrue(TCCourseActivityTest.onScreen(device.find("store_user_image")).right <= TCCourseActivityTest.onScreen(device.find("store_user_name")).left);

            // a memo opens the memo screen, an opinion its detail
            device.step("item store_list " + position(list, "Memo"));
            assertTrue(device.top() instanceof TCMemoDetailActivity);
            assertTrue(device.step("wait 100").contains("탭 키로도 이동 가능"));
            TCInformationPagesTest.closeUntil(device, TCStoreActivity.class);
            list = allList(device);
            device.step("item store_list " + position(list, "Opinion"));
            assertTrue(device.top() instanceof TCOpinionDetailActivity);
            TCInformationPagesTest.closeUntil(device, TCStoreActivity.class);

            // a long press offers delete; the highlight goes at the server and from the list
            list = allList(device);
            device.step("hold store_list " + position(list, "Highlight"));
            device.step("click desc_button");
            assertEquals(0, table("highlights").size());
            assertEquals(3, rows(allList(device)));

            // an item already gone at the server: the app's error for the refusal, the row stays
            table("favorites").clear();
            list = allList(device);
            device.step("hold store_list " + position(list, "Favorite"));
            screen = device.step("click desc_button");
            assertTrue(screen, screen.contains("[dialog_title] 알림"));
            device.step("click ok_button");
            assertEquals(3, rows(allList(device)));
        } finally {
            device.stop();
        }
    }

    /** A full first page (30 items) shows one loading row below it; a tap on that row opens nothing. */
    @Test
    public void fullPageHasOneLoadingRow() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            for (int i = 0; i < 30; i++) {
                Map<String, Object> favorite = new HashMap<>(table("favorites").get(0));
                favorite.put("Fv_Id", "29" + i);
                table("favorites").add(favorite);
            }
            device.step("click box_button");
            ListView list = allList(device);
            assertEquals(30, rows(list));
            assertEquals(1, list.getFooterViewsCount());
            device.step("item store_list 30");
            assertTrue(device.top() instanceof TCStoreActivity);
        } finally {
            device.stop();
        }
    }

    /** The list of the first tab (all items): the pager's first page. */
    private static ListView allList(Device device) {
        ViewPager pager = (ViewPager) device.find("view_pager");
        return (ListView) pager.getChildAt(0).findViewById(R.id.store_list);
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static int position(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Map && type.equals(((Map<?, ?>) item).get("St_Type"))) return i;
        }
        throw new AssertionError("no " + type);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) StubServer.data().get(name);
    }
}

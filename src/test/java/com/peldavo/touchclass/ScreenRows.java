package com.peldavo.touchclass;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavo.touchclass.stub.device.Device;

/** The shown views of a list row lie apart on screen, and a lock mark that shows draws something. */
public final class ScreenRows {
    private ScreenRows() {}

    /** The list row (the child of its list) holding the shown view with that id name and text. */
    static View row(Device device, String id, String text) {
        View view = UserTaps.shown(device.top().getWindow().getDecorView(), id, text);
        assertNotNull(id + " " + text, view);
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }

    /** Each named view of the row (id name or tag) that is shown has a size and overlaps none of the others shown. */
    static void assertApart(View row, String... names) {
        for (int i = 0; i < names.length; i++) {
            Rect a = box(find(row, names[i]));
            for (int j = i + 1; a != null && j < names.length; j++) {
                Rect b = box(find(row, names[j]));
                assertFalse(names[i] + " " + a + " over " + names[j] + " " + b, b != null && Rect.intersects(a, b));
            }
        }
    }

    /** Each named view of the root that is shown lies inside the root's box (none pushed off its edge). */
    public static void assertInside(View root, String... names) {
        Rect outer = box(root);
        for (String name : names) {
            Rect inner = box(find(root, name));
            assertTrue(name + " " + inner + " out of " + outer, inner == null || outer.contains(inner));
        }
    }

    /** Each named text of the root that is shown keeps its words on one line (a box too narrow breaks them letter by letter). */
    public static void assertOneLine(View root, String... names) {
        for (String name : names) {
            TextView text = (TextView) find(root, name);
            assertTrue(name + " " + (text == null ? "" : text.getText()) + " not on one line", box(text) == null || text.getLineCount() == 1);
        }
    }

    /** The reply field and its send button show inside the screen, the field a third of its width at least (room to type). */
    static void assertSendable(Device device) {
        View screen = device.top().getWindow().getDecorView(), field = find(screen, "comment_edit");
        assertTrue("reply field or send button not shown", field.isShown() && find(screen, "comment_send_button").isShown());
        assertInside(screen, "comment_edit", "comment_send_button");
        assertTrue("comment_edit " + field.getWidth() + " px of " + screen.getWidth(), field.getWidth() >= screen.getWidth() / 3);
    }

    /** The lock mark (tag lock_image) of the row shows, with a drawable of its own size. */
    static void assertLockShown(View row) {
        ImageView lock = (ImageView) row.findViewWithTag("lock_image");
        assertTrue(lock.isShown() && lock.getDrawable() != null && box(lock) != null);
    }

    static View find(View row, String name) {
        int id = row.getResources().getIdentifier(name, "id", row.getContext().getPackageName());
        View view = id != 0 ? row.findViewById(id) : null;
        return view != null ? view : row.findViewWithTag(name);
    }

    /** The view's box on screen; null when it does not show. */
    private static Rect box(View view) {
        if (view == null || !view.isShown()) return null;
        assertTrue(view + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        return TCCourseActivityTest.onScreen(view);
    }
}

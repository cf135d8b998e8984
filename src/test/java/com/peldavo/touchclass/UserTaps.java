package com.peldavo.touchclass;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.peldavo.touchclass.stub.device.Device;

/** What a finger does that the device's click step does not: a tap on a list row, on the shown one of several views. */
final class UserTaps {
    private UserTaps() {}

    /** Taps the row holding the view named: its first clickable ancestor, or the list item itself. */
    static String tapRow(Device device, String id) throws Exception {
        return tap(device, device.find(id));
    }

    static String tap(Device device, View view) throws Exception {
        while (view != null && !view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view != null && !view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (view != null) {
            view.performClick();
        }
        return device.step("wait 0");
    }

    /** A finger's tap on the centre of the view, given to the screen: it reaches whatever is on top there. */
    static String touch(Device device, View view) throws Exception {
        Device.press(device.top().getWindow().getDecorView(), view, 50);
        return device.step("wait 0");
    }

    /** The shown view with that id name whose text (or a text inside it) contains the given one; null when none. */
    static View shown(View root, String id, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        int want = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
        if (root.getId() == want && (text == null || contains(root, text))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean contains(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}

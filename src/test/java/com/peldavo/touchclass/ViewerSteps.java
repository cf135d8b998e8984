package com.peldavo.touchclass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.peldavo.touchclass.stub.device.Device;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Steps the viewer tests share: the way into the viewer, and the page's side of the JavaScript bridge. */
public final class ViewerSteps {
    private ViewerSteps() {}

    /** From the course home: the first course, its detail, "continue studying". */
    static String openViewer(Device device) throws Exception {
        device.step("click course_item");
        // the detail shows its tabs on its second layout pass, which a phone's next frame gives it
        device.top().getWindow().getDecorView().requestLayout();
        device.settle();
        return device.step("click start_button");
    }

    /** Starts the viewer as the app's course screens do, with these extras (name, value, ...). */
    public static void open(Device device, String... extras) throws Exception {
        Intent intent = new Intent(device.top(), TCViewerActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        device.top().startActivity(intent);
        device.settle();
    }

    /** The viewer's page WebViews, in view order. */
    static List<WebView> webViews(View view) {
        List<WebView> out = new ArrayList<>();
        if (view instanceof WebView) out.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(webViews(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The WebView of the page whose HTML holds this text. */
    public static WebView pageWith(Device device, String text) {
        for (WebView web : webViews(device.top().getWindow().getDecorView())) {
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text)) return web;
        }
        return null;
    }

    /** Calls the app's @JavascriptInterface method as the page's script would, then lets the app run. */
    public static String bridge(Device device, WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("TCWebBridge");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        device.settle();
        return device.screen(method);
    }

    /** Rows of a server table that match all the given field values. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(Map<String, Object> data, String table, String... fieldValue) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object list = data.get(table);
        if (list == null) return out;
        for (Map<String, Object> row : (List<Map<String, Object>>) list) {
            boolean match = true;
            for (int i = 0; i < fieldValue.length; i += 2) match &= fieldValue[i + 1].equals(String.valueOf(row.get(fieldValue[i])));
            if (match) out.add(row);
        }
        return out;
    }
}

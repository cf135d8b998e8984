/*
 * Device stand-in, the run itself (see Device): under Robolectric it starts the program from its launcher, reads the
 * steps and prints each screen reached. Not a test of the suite: Device runs it, and so can `-Dtest=Start`.
 */
package com.peldavo.touchclass.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavo.touchclass.stub.server.StubNetwork;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCURL;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int toasts;

    @Test
    public void run() throws Exception {
        String base = StubServer.start();
        StubNetwork.apply(base);
        TCURL.getInst().setDevelopSetting("kb", base, base, true, false);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch, -1);
        print("start");

        String path = System.getProperty(Device.STEPS);
        List<String> steps = path == null ? new ArrayList<>() : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty() || step.startsWith("#")) continue;
            String[] part = step.split("\\s+", 3);
            switch (part[0]) {
                case "click": {
                    View view = find(part[1]);
                    if (view != null) view.performClick();
                    break;
                }
                case "type": {
                    View view = find(part[1]);
                    if (view instanceof TextView) ((TextView) view).setText(part.length > 2 ? part[2] : "");
                    break;
                }
                case "back": {
                    Dialog dialog = dialog();
                    if (dialog != null) dialog.onBackPressed();
                    else top().onBackPressed();
                    break;
                }
                case "wait":
                    idle(Long.parseLong(part[1]));
                    break;
                case "shot":
                    shot(new File(part[1]));
                    break;
                default:
                    System.out.println("unknown step: " + step);
            }
            settle();
            print(step);
            if (stack.isEmpty()) break;
        }
        StubServer.stop();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    private void launch(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("(opens outside the app: " + intent + ")");
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getComponentName().equals(component)) {
                    while (stack.size() > i + 1) close(stack.remove(stack.size() - 1));
                    stack.get(i).controller.newIntent(intent).resume();
                    return;
                }
            }
        }
        if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).controller.pause().stop();
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            intent.setComponent(component);
            stack.add(new Screen(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
        } catch (ClassNotFoundException e) {
            System.out.println("(no such activity: " + component.getClassName() + ")");
        }
    }

    private void close(Screen screen) {
        ActivityController<? extends Activity> controller = screen.controller;
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** Runs the main looper until the app is quiet: started activities are created, finished ones are closed. */
    private void settle() throws InterruptedException {
        for (int quiet = 0, round = 0; quiet < 10 && round < 200; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (!stack.isEmpty()) {
                ShadowActivity shadow = shadowOf(top());
                ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
                if (next != null) {
                    launch(next.intent, next.requestCode);
                    busy = true;
                }
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                launch(started, -1);
                busy = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen screen = stack.get(i);
                if (!screen.controller.get().isFinishing()) continue;
                stack.remove(i);
                close(screen);
                if (i == stack.size() && i > 0) {
                    Activity caller = stack.get(i - 1).controller.get();
                    ShadowActivity finished = shadowOf(screen.controller.get());
                    if (screen.requestCode >= 0) {
                        shadowOf(caller).receiveResult(screen.intent, finished.getResultCode(), finished.getResultIntent());
                    }
                    stack.get(i - 1).controller.start().resume();
                }
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    private void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog dialog = dialog();
        View view = null;
        if (id != 0 && dialog != null && dialog.getWindow() != null) view = dialog.getWindow().getDecorView().findViewById(id);
        if (view == null && id != 0 && !stack.isEmpty()) view = top().getWindow().getDecorView().findViewById(id);
        if (view == null) System.out.println("(no view " + name + " on this screen)");
        return view;
    }

    private void print(String step) {
        System.out.println("== " + step + " -> " + (stack.isEmpty() ? "(app closed)" : top().getClass().getSimpleName()));
        if (!stack.isEmpty()) texts(top().getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            System.out.println("  [dialog " + dialog.getClass().getSimpleName() + "]");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println(indent + name(view) + text);
            else if (hint != null && hint.length() > 0) System.out.println(indent + name(view) + "(hint) " + hint);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
        }
    }

    private String name(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return "[" + app.getResources().getResourceEntryName(view.getId()) + "] ";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void shot(File file) throws Exception {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }
}

/*
 * Device stand-in: plays the phone's and the user's part for the program under Robolectric (the host). start()
 * installs the manifest's content providers as the system would, starts the backend stand-in (stubs/server), applies
 * the app's own develop-domain setting and launches the manifest's launcher activity with the intent a launcher
 * sends. Then steps act as the user:
 *   click <id>        performClick on the view with that id name (a showing dialog first, then the activity)
 *   item <id> <n> [m] taps row n of that list (an AdapterView or a RecyclerView) as a finger does: a touch down and
 *                     up at the row's centre, dispatched to the list, so whichever view of the row listens gets it;
 *                     with m, row m of the list inside row n (a row of the course home's cover style holds a list)
 *   hold <id> [n [m]] a long press on that view, or on that row, as a finger holding it
 *   swipe <id> [right] a finger drawn across that view from right to left (the next page of a pager), or back
 *   type <id> <text>  setText on that view
 *   back              the back key (a showing dialog first)
 *   wait <ms>         lets that much time pass
 *   shot <file>       saves a PNG of the screen
 * After each step the activities that the app started are created as the system would create them, results go back
 * to their callers, finished ones are taken off the stack and started services run; screen() tells what is shown: the activity, each
 * visible text with its view id name, a showing dialog and new toasts.
 * main() reads the steps from the file named as its argument, or from stdin, and runs Start.
 */
package com.peldavo.touchclass.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.stub.server.StubNetwork;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Device {
    public static final String STEPS = "device.steps";
    /** Delays up to this long (a splash, an animation) pass by themselves after a step; longer ones need wait. */
    private static final long SOON_MS = 1000;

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
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int toasts;

    public static void main(String[] args) throws Exception {
        List<String> steps = new ArrayList<>();
        if (args.length > 0) {
            steps.addAll(Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8));
        } else if (System.console() == null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) steps.add(line);
        }
        File file = File.createTempFile("steps", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), steps, StandardCharsets.UTF_8);
        System.setProperty(STEPS, file.getAbsolutePath());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Boots the phone's side (providers, the server stand-in, the develop domain) and launches the launcher. */
    public static Device start() throws Exception {
        Device device = new Device();
        // a new app process: AsyncTask's serial queue starts empty (a task left hanging by an earlier run would block it)
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }));
        device.installProviders();
        // the user allows what the app asks for
        String[] permissions = device.app.getPackageManager()
                .getPackageInfo(device.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) shadowOf(device.app).grantPermissions(permissions);
        String base = StubServer.start();
        StubNetwork.apply(base);
        TCURL.getInst().setDevelopSetting("kb", base, base, true, false);
        device.launch(device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName()), -1);
        device.settle();
        return device;
    }

    /** start(), then the user's part of a login: the coach marks closed, e-mail and password typed, login tapped,
     *  the mobile-data warning accepted. */
    public static Device loggedIn(String mail, String password) throws Exception {
        Device device = start();
        if (device.find("close_button") != null) device.step("click close_button");
        device.step("type email_edit " + mail);
        device.step("type password_edit " + password);
        device.step("click login_button");
        if (device.dialog() != null) device.step("click ok_button");
        return device;
    }

    public void stop() {
        while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
        for (ServiceController<? extends Service> service : services) service.destroy();
        StubServer.stop();
    }

    private void installProviders() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Plays one step and returns the screen reached. */
    public String step(String step) throws Exception {
        String[] part = step.trim().split("\\s+", 3);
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
            case "item":
            case "hold": {
                View view = find(part[1]);
                View target = view;
                if (view != null && part.length > 2) {
                    for (String position : part[2].trim().split("\\s+")) target = target == null ? null : row(list(target), Integer.parseInt(position));
                }
                if (target != null) press(view, target, part[0].equals("hold") ? ViewConfiguration.getLongPressTimeout() * 2 : 50);
                break;
            }
            case "swipe": {
                View view = find(part[1]);
                if (view != null) swipe(view, part.length > 2 && part[2].trim().equals("right"));
                break;
            }
            case "back": {
                Dialog dialog = dialog();
                if (dialog != null) dialog.onBackPressed();
                else if (!stack.isEmpty()) top().onBackPressed();
                break;
            }
            case "wait":
                idle(Long.parseLong(part[1]));
                break;
            case "shot":
                shot(new File(part[1]));
                break;
            default:
                return "unknown step: " + step + "\n";
        }
        settle();
        return screen(step);
    }

    /** Row n of a list, scrolled into view where it is not shown; null (and a note) where the list has no such row. */
    private View row(View list, int position) throws InterruptedException {
        for (int tries = 0; tries < 2; tries++) {
            if (list instanceof AdapterView) {
                AdapterView<?> adapter = (AdapterView<?>) list;
                View row = adapter.getChildAt(position - adapter.getFirstVisiblePosition());
                if (row != null) return row;
                adapter.setSelection(position);
            } else if (list instanceof RecyclerView) {
                RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
                if (holder != null) return holder.itemView;
                ((RecyclerView) list).scrollToPosition(position);
            }
            settle();
        }
        System.out.println("(no row " + position + " in that list)");
        return null;
    }

    /** The view itself where it is a list, else the first list inside it. */
    private static View list(View view) {
        if (view instanceof AdapterView || view instanceof RecyclerView) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A finger on the centre of target, through view (its parent list, or itself): down, held for ms, up. */
    public static void press(View view, View target, long ms) {
        int[] from = new int[2], at = new int[2];
        view.getLocationInWindow(from);
        target.getLocationInWindow(at);
        float x = at[0] - from[0] + target.getWidth() / 2f, y = at[1] - from[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger across the middle of the view, from three quarters of its width to a quarter (or back), in 200 ms, then lets the page settle. */
    private static void swipe(View view, boolean right) {
        float from = view.getWidth() * (right ? 0.25f : 0.75f), to = view.getWidth() * (right ? 0.75f : 0.25f), y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));      // a pager's settling scroll has ended by the next frame
        view.computeScroll();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public boolean closed() {
        return stack.isEmpty();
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
                if (stack.get(i).controller.get().getComponentName().getClassName().equals(component.getClassName())) {
                    while (stack.size() > i + 1) close(stack.remove(stack.size() - 1));
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        stack.get(i).controller.newIntent(intent).resume();
                        return;
                    }
                    close(stack.remove(i)); // without SINGLE_TOP the system finishes it and creates it anew
                    break;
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

    private void run(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info == null ? null : info.serviceInfo.name;
        try {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
        } catch (ClassNotFoundException | NullPointerException e) {
            System.out.println("(no such service: " + intent + ")");
        }
    }

    private void close(Screen screen) {
        ActivityController<? extends Activity> controller = screen.controller;
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** Runs the main looper until the app is quiet: started activities are created, finished ones are closed. */
    public void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long advanced = 0;
        boolean drawn = false;
        for (int quiet = 0, round = 0; quiet < 5 && round < 400; round++) {
            // a running animation keeps the looper busy for ever: after a while only network and screens count
            boolean busy = !looper.isIdle() && round < 50;
            looper.idle();
            // the phone's clock goes on: what the app scheduled for the next moment runs too (a second at most)
            long soon = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            if (soon > 0 && advanced + soon <= SOON_MS) {
                looper.idleFor(Duration.ofMillis(soon));
                advanced += soon;
                busy = true;
            }
            // one list holds every start; the for-result list holds the starts of activities, with their request code
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
                int requestCode = -1;
                if (forResult != null && forResult.intent == started) {
                    requestCode = shadowOf(app).getNextStartedActivityForResult().requestCode;
                }
                launch(started, requestCode);
                busy = true;
            }
            // started services run as the system would run them
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                run(service);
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
            if (!busy && calling()) busy = true;
            if (!busy && quiet == 4 && !drawn && !stack.isEmpty()) {
                // the phone's next frame: a second layout pass over the screen
                top().getWindow().getDecorView().requestLayout();
                drawn = true;
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 2 : 10);
        }
    }

    /** OkHttp names the thread of a call in flight after its URL ("OkHttp http..."). */
    private static boolean calling() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] threads = new Thread[root.activeCount() + 16];
        for (int i = 0, n = root.enumerate(threads, true); i < n; i++) {
            if (threads[i].getName().startsWith("OkHttp http")) return true;
        }
        return false;
    }

    private void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    public Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    public View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog dialog = dialog();
        View view = null;
        if (id != 0 && dialog != null && dialog.getWindow() != null) view = dialog.getWindow().getDecorView().findViewById(id);
        if (view == null && id != 0 && !stack.isEmpty()) view = top().getWindow().getDecorView().findViewById(id);
        if (view == null) System.out.println("(no view " + name + " on this screen)");
        return view;
    }

    /** The screen as text: the activity, each visible text with its view id name, a showing dialog, new toasts. */
    public String screen(String step) {
        StringBuilder out = new StringBuilder("== " + step + " -> " + (stack.isEmpty() ? "(app closed)" : top().getClass().getSimpleName()) + "\n");
        if (!stack.isEmpty()) texts(top().getWindow().getDecorView(), "  ", out);
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            out.append("  [dialog ").append(dialog.getClass().getSimpleName()).append("]\n");
            texts(dialog.getWindow().getDecorView(), "    ", out);
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        if (toasts < shown.size()) out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        toasts = shown.size();
        return out.toString();
    }

    private void texts(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(indent).append(name(view)).append(text).append("\n");
            else if (hint != null && hint.length() > 0) out.append(indent).append(name(view)).append("(hint) ").append(hint).append("\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent, out);
        }
    }

    private String name(View view) {
        if (view.getId() == View.NO_ID || view.getId() == 0) return "";
        try {
            return "[" + app.getResources().getResourceEntryName(view.getId()) + "] ";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The phone's frames have ended the exit animations of views the app removed (the host draws none between
     *  steps): they are no longer drawn over the screen. */
    private static void endExitAnimations(View view) {
        if (!(view instanceof ViewGroup)) return;
        ((ViewGroup) view).clearDisappearingChildren();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endExitAnimations(((ViewGroup) view).getChildAt(i));
    }

    public void shot(File file) throws Exception {
        Dialog dialog = dialog();
        if (dialog == null && stack.isEmpty()) return;
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        endExitAnimations(root);
        // a phone draws its frame at the frame's time: the host's animations have run, and are drawn as they ended
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Builds a small tree in the app files directory: a folder holding one mp4, plus one mp4 and one
 * txt at the top level. It then opens FileDialog filtered to "mp4" and reads the row texts from
 * the dialog's list. Clicking into the folder and then onto a file must hand the file's full path
 * to the callback. Finally NetClient.remove gets one existing and one missing path, and after the
 * main looper drains there must be one removal and one error.
 */
package com.peldavo.nplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavo.common.widget.FileDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J16: the file dialog lists folders through NetClient and hands back the chosen file; NetClient removes files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetClientsTest {

    /**
     * Asks the adapter for each row's view with a null convertView and reads its text; every row
     * must be a TextView, or the cast throws.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return names;
    }

    @Test
    public void fileDialogBrowsesFoldersAndRemovalDeletes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File root = new File(activity.getFilesDir(), "videos");
        new File(root, "week1").mkdirs();
        new File(root, "week1/lesson.mp4").createNewFile();
        new File(root, "intro.mp4").createNewFile();
        new File(root, "notes.txt").createNewFile();

        final List<String> chosen = new ArrayList<>();
        // The constructor alone brings up the dialog, so its result is not kept; idling lets the
        // dialog show before getLatestDialog reads it.
        new FileDialog(activity, chosen::add, root.getPath(), "mp4");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        List<String> shown = names(list);
        // Folders are listed whatever the extension filter is, while files that do not match it,
        // such as notes.txt, are left out.
        assertTrue(shown.contains("week1"));
        assertTrue(shown.contains("intro.mp4"));
        assertFalse(shown.contains("notes.txt"));

        // Clicking a folder refills the same ListView, so the names are read again; the first row
        // is now ".." for going back up.
        shadowOf(list).performItemClick(shown.indexOf("week1"));
        shadowOf(Looper.getMainLooper()).idle();
        shown = names(list);
        assertEquals("..", shown.get(0));
        shadowOf(list).performItemClick(shown.indexOf("lesson.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        // The callback gets the full path built from the root, not just the file name.
        assertEquals(new File(root, "week1/lesson.mp4").getPath(), chosen.get(0));

        final List<String> removed = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        NetClient client = new NetClient();
        // One existing and one missing path, so one onItem and one onError are expected; the
        // listener's results are counted only after the main looper is idled.
        client.remove(new String[] {new File(root, "intro.mp4").getPath(), new File(root, "missing.mp4").getPath()}, new NetClient.OnRemoveListener() {
            public void onSetup(NetClient c) {}
            public void onTearDown(NetClient c) {}
            public void onItem(NetClient c, String item) { removed.add(item); }
            public void onComplete(NetClient c) {}
            public void onError(NetClient c, String domain, int code, String message) { errors.add(message); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, removed.size());
        assertFalse(new File(root, "intro.mp4").exists());
        assertEquals(1, errors.size());
        client.release();
    }
}

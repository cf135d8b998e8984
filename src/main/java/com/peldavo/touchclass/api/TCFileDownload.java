/*
 * Downloads a file from a URL on a background thread into a folder on external storage, shows
 * progress in a notification and reports the result through a popup activity. downLoad stores the
 * id, context, URL and listener in fields, then starts DownloadFileFromURL. That task first sends
 * a HEAD request to read the content type, and downloads only when a type is present and does not
 * contain HTML. The background thread posts toasts through the Handler made in downLoad and fills
 * fileName, filePath and mType, which onPostExecute reads to build the popup intent. The id given
 * to downLoad is used to show, update and cancel the notification.
 */
package com.peldavo.touchclass.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCPopupActivity;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class TCFileDownload {

    OnDownloadLoadListener mLs;
    Context mContext;
    public String mUrl;

    public String fileName;
    public String filePath;
    public String mType;

    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Notification id from downLoad, used by notify in showNotification and onProgressUpdate and
     * by cancel in onPostExecute.
     */
    int _id;

    public interface OnDownloadLoadListener
    {
        public void onDownloadLoadComplete();
    }

    private Handler mHandler;

    /**
     * Safe to call from the background thread because the toast runs on the Handler's thread, but
     * it needs downLoad to have created mHandler first.
     */
    private void sendMessage(String message) {
        mHandler.post(new ToastRunnable(message));
    }

    private class ToastRunnable implements Runnable {
        String mText;

        public ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
        }
    }
    public void downLoad(int id, Context ctx, String url, OnDownloadLoadListener ls)
    {
        // A Handler built with no argument binds to the calling thread's Looper, so downLoad must
        // be called from a Looper thread such as the main thread, and toasts appear there.
        mHandler = new Handler();

        this._id = id;
        mLs = ls;
        mContext = ctx;
        mUrl = url;
        // execute returns at once; the task then reads and writes this object's fields, so a
        // second downLoad on the same object while one runs replaces them.
        new DownloadFileFromURL().execute(url);
    }

    private void showNotification(String fileName) {
        mNotifyManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "Download" matches the channel created below on API 26 and up; on older
        // versions NotificationCompat ignores it.
        mBuilder = new NotificationCompat.Builder(mContext, "Download");

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannelGroup group = new NotificationChannelGroup("The K 캠퍼스", "The K 캠퍼스");
            mNotifyManager.createNotificationChannelGroup(group);
            String CHANNEL_ID = "Download";// The id of the channel.
            CharSequence name = "Download";// The user-visible name of the channel.

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setGroup("The K 캠퍼스");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(false);
            mNotifyManager.createNotificationChannel(notificationChannel);
        }
        mBuilder
                .setSmallIcon(R.drawable.ic_launcher);

        // Text is the file name followed by the downloading string resource; auto cancel removes
        // the notification when tapped.
        mBuilder.setContentTitle(TCSession.getInst().getCpName())
                .setContentText(fileName + mContext.getResources().getString(R.string.tc_file_downloading))
                .setAutoCancel(true);
        // Displays the download notification.
        mNotifyManager.notify(_id, mBuilder.build());
    }

    /**
     * Background Async Task to download file
     * */
    class DownloadFileFromURL extends AsyncTask<String, Integer, String> {

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            // Bytes returned by each read, or -1 at end of stream, which ends the copy loop.
            int count;

            sendMessage("Check Link");

            try {

                // This setting applies only to this HEAD connection.
                HttpURLConnection con = (HttpURLConnection) new URL(f_url[0]).openConnection();
                // Without following redirects, a redirecting link reports the content type of the
                // redirect response rather than that of its target.
                con.setInstanceFollowRedirects(false);

                con.setRequestMethod("HEAD");

                // getContentType sends the request; any failure, including a malformed URL, is
                // treated as HTML below, so nothing is downloaded.
                mType = con.getContentType();
            } catch(FileNotFoundException | ProtocolException | MalformedURLException fne) {
                mType = "text/html";
            } catch (IOException e) {
                mType = "text/html";
            }

            // A null type also falls to the else branch and returns "html". For example
            // "application/pdf" downloads, while "text/html; charset=utf-8" contains the text and
            // does not.
            if(mType != null && !mType.contains("text/html")) {
                Log.i("", "mType" + mType);

                sendMessage("Download Start");

                InputStream input = null;
                FileOutputStream output = null;
                try {
                    URL url = new URL(f_url[0]);
                    URLConnection conection = url.openConnection();
                    // This second connection keeps the default redirect handling, unlike the HEAD
                    // request above.
                    conection.connect();
                    // getting file length
                    int lenghtOfFile = conection.getContentLength();

                    // input stream to read file - with 8k buffer
                    input = new BufferedInputStream(conection.getInputStream(), 8192);

                    // Output stream to write file
                    fileName = f_url[0].substring(f_url[0].lastIndexOf("/") + 1, f_url[0].length());
                    // fileName is everything after the last slash, including any query string:
                    // ".../docs/a.pdf" gives "a.pdf", while ".../docs/" gives an empty name.
                    filePath = Environment.getExternalStorageDirectory().toString() + "/touchclass/";

                    // Names of zero or one character are replaced by a random UUID with no
                    // extension.
                    if (fileName.length() <= 1) {
                        fileName = UUID.randomUUID().toString();
                    }
                    File directory = new File(filePath);
                    // mkdir creates only the last folder; if it fails, the FileOutputStream below
                    // throws and the task returns "error".
                    if(!directory.exists()) {
                        directory.setExecutable(false, true);
                        directory.setReadable(true);
                        directory.setWritable(false, true);
                        directory.mkdir();
                    }
                    // A file of the same name in the folder is overwritten.
                    output = new FileOutputStream(filePath + fileName);

                    byte data[] = new byte[1024];

                    // The notification appears only after the output file opens, so a failure
                    // before this point shows none.
                    showNotification(fileName);

                    long total = 0;
                    long lastTime = System.currentTimeMillis();

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        long currTime = System.currentTimeMillis();

                        // Progress is sent at most once per 500 ms and only when the length is
                        // known, since getContentLength gives -1 otherwise. With total 512000 of
                        // 1024000 it sends 50; total is a long, so total * 100 does not overflow
                        // int.
                        if(currTime - lastTime > 500 && lenghtOfFile > 0) {
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress((int) ((total * 100) / lenghtOfFile));
                            lastTime = currTime;
                        }

                        // writing data to file
                        output.write(data, 0, count);
                    }
                } catch (IOException e) {
                    // The finally block still closes both streams; any partly written file stays
                    // on disk.
                    return "error";
                }
                finally
                {
                    try
                    {
                        if (output != null) {
                            output.flush();
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e)
                    {
                        TCUtil.printStatckTrack(e);
                    }
                }

                return "ok";
            } else {
                return "html";
            }

        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(Integer... progress) {
            // setting progress percentage
            mBuilder.setProgress(100, progress[0], false);

            // Refreshes the notification with the new progress.
            mNotifyManager.notify(_id, mBuilder.build());
        }

        /**
         * After completing background task
         * Cancel the notification and show the result popup
         * **/
        @Override
        protected void onPostExecute(String success) {
            // Both an HTML type and a failed HEAD request land here and always open the popup with
            // "html"; fileName and filePath are then whatever earlier runs left, or null. A null
            // type skips to the else branch.
            if (mType != null && mType.contains("text/html")) {
                Intent intent = new Intent(mContext, TCPopupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("success", success);
                intent.putExtra("fileName", fileName);
                intent.putExtra("filePath", filePath);
                intent.putExtra("url", mUrl);
                mContext.startActivity(intent);
            } else {
                // mNotifyManager is null when the task failed before showNotification ran.
                if(mNotifyManager != null)
                    mNotifyManager.cancel(_id);

                // In the non-HTML case the popup opens only when mUrl is a valid URL, carrying
                // "ok" or "error".
                if(URLUtil.isValidUrl(mUrl)) {
                    Intent intent = new Intent(mContext, TCPopupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("success", success);
                    intent.putExtra("fileName", fileName);
                    intent.putExtra("filePath", filePath);
                    intent.putExtra("url", mUrl);
                    mContext.startActivity(intent);
                }
            }

            // The listener is called after any popup has been started, whatever the result.
            if(mLs != null) {
                mLs.onDownloadLoadComplete();
            }
        }
    }

    public static final int progress_bar_type = 0;

}

/*
 * Captures uncaught exceptions, saves their stack trace to a private file, and posts it as JSON to
 * a webhook endpoint the next time the app starts on Wi-Fi. onCreate puts an inner handler in
 * front of the previous default handler; that handler writes log.txt and then passes the crash on.
 * On a later start, if Wi-Fi is connected, the file is read and its contents are sent by
 * LogSendTask on a background thread. sendLog and SendDeviceInfoTask both build a payload with a
 * "body" string (device model, OS version, time, app version) and a "connectInfo" array holding
 * one titled note. They hand it to post_input_stream, whose null or non-null result is how they
 * tell failure from success.
 */
package com.peldavo.nplayer.utils;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JandiSenderApplication extends Application {
    public final static String TAG = "JandiSenderApplication";
    /**
     * The endpoint is URL followed by CHANNEL, joined fresh on every send, so assigning the public
     * CHANNEL before a send changes where that send goes.
     */
    private static String URL = "https://wh.jandi.com/connect-api/webhook/";
    public static String CHANNEL = "YOUR_WEBHOOK_TOKEN";

    /**
     * The default handler that was installed before this one, kept so the platform's normal crash
     * handling still runs after the trace is saved.
     */
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    @Override
    public void onCreate() {
        // The old handler must be read before ours is installed; in the other order this would
        // read back our own handler, and uncaughtException would call itself.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        super.onCreate();

        // A saved crash log is uploaded only on Wi-Fi; otherwise readFromFile is not called, so
        // the file stays for a later start.
        if(isWifi(getApplicationContext())) {
            String str = readFromFile();
            // readFromFile returns "" when there is no file or reading fails, so the length check
            // skips sending in those cases.
            if(str != null && str.length() > 0) {
                // false keeps the process alive after the upload, since this runs at normal
                // startup.
                LogSendTask task = new LogSendTask(this, str, false);
                task.execute();
                Log.i(TAG, "Exist log file");
            }
        }
    }

    //실재 에러 로그를 수신(발생시)
    UncaughtExceptionHandlerApplication handler = new UncaughtExceptionHandlerApplication();

    //예외 트레이스를 수신하는 메소드
    private String getStackTrace(Throwable aThrowable)
    {
        // printStackTrace writes into the PrintWriter, which fills the StringWriter, so the whole
        // trace ends up as one string.
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);

        // This prints the throwable, with its cause chain, outermost first, all into one
        // string.
        aThrowable.printStackTrace(printWriter);

        String stacktraceAsString = result.toString();
        printWriter.close();

        return stacktraceAsString;
    }

    // Exception 발생 시점에서 호출해도 사용할수 있다!
    public static void sendLog( Context _context, String _message ) {
        // Makes the HTTP request on the calling thread, so on Android it has to run off the main
        // thread, as LogSendTask does. Every failure, including a missing package entry, is caught
        // and printed, so callers get no error back.
        String URL_ = URL + CHANNEL;
        try {
            JSONObject pay = new JSONObject();
            JSONArray connectInfo = new JSONArray();

            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            int version = packageInfo.versionCode;
            String versionName = packageInfo.versionName;

            long now = System.currentTimeMillis();
            Date date = new Date(now);
            // Gives year/month/day followed by 24-hour hours:minutes:seconds in the device's
            // default time zone.
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String time = sdfNow.format(date);

            // The model appears as a bracketed link whose query carries the URL-encoded model,
            // followed by codename, release, time and version; for example, versionName 1.2 with
            // versionCode 12 gives "AppVersion : 1.2(12)".
            pay.put("body", "[[" + Build.MODEL + "]](http://pdadb.net/index.php?m=device&s=list&search_exp=" + Util.urlEncoding(Build.MODEL, "utf-8") + ")" +
                    " " + Build.VERSION.CODENAME +
                    " " + Build.VERSION.RELEASE +
                    " " + time +
                    " " + String.format("AppVersion : %s(%d)", versionName, version));

            JSONObject note = new JSONObject();
            note.put("title", "Notes");
            // String.valueOf turns a null message into the text "null", so the description key is
            // always present.
            note.put("description", String.valueOf(_message));
            connectInfo.put(note);
            pay.put("connectInfo", connectInfo);

            NLog.i(TAG, "" + pay.toString());
            // A null result means the connection, the write, or the HTTP status failed inside
            // post_input_stream.
            InputStream iStream = post_input_stream(_context, URL_, pay.toString(), null);
            if(iStream != null) {
                // Reading the response into a string only serves to log it.
                Log.i("", "log send complete " + Util.convert_stream_to_string(iStream));
            } else {
                Log.i("", "log send fail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs sendLog on a background thread; when built with _processKill set to true, it ends this
     * app's own process once the send has finished.
     */
    public static class LogSendTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private String logString;
        private boolean isProcessKill;

        public LogSendTask(Context _context, String _log, boolean _processKill) {
            context = _context;
            logString = _log;
            isProcessKill = _processKill;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            sendLog(context, logString);

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onPostExecute runs on the main thread after doInBackground returns, so the kill
            // comes only after the request is done, whether it succeeded or not.
            if(isProcessKill) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * MODE_PRIVATE without append replaces any earlier content, so only the latest crash trace is
     * kept in log.txt.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("log.txt", MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            NLog.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's text with line breaks removed, because readLine drops them and the lines
     * are appended directly; returns "" when the file is missing or any error occurs. The file is
     * deleted in any case, so each saved log is read at most once.
     */
    private String readFromFile() {
        String ret = "";
        try {
            String mypath = getApplicationContext().getDir("log", MODE_PRIVATE).getAbsolutePath() + "/log.txt";

            InputStream inputStream = openFileInput("log.txt");
            deleteFile("log.txt");

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }

            deleteFile("log.txt");

        }
        catch (FileNotFoundException e) {
            NLog.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            NLog.e("login activity", "Can not read file: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A non-static inner class, so it can call the enclosing application's writeToFile and reach
     * mUncaughtExceptionHandler.
     */
    class UncaughtExceptionHandlerApplication implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            final String stackTrace = getStackTrace(exception);
            Log.e(TAG, stackTrace);

            // The trace is written synchronously before the crash is passed on, because the
            // process may not survive the next call.
            writeToFile(getStackTrace(exception));
            NLog.i(TAG, "write log");
            mUncaughtExceptionHandler.uncaughtException(thread, exception);
        }
    }

    /**
     * Sends a device-info message to the same endpoint while a progress dialog is shown, and can
     * report the result in an alert. mContext must be able to host a dialog, such as an Activity,
     * because onPreExecute and onPostExecute show dialogs on it.
     */
    public class SendDeviceInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mMessage;
        private boolean mIsShowCompleteMessage = false;
        private Context mContext;
        private ProgressDialog progress;

        public SendDeviceInfoTask(Context _context, String _message) {
            mContext = _context;
            mMessage = _message;
            // The two-argument form shows no result alert.
            mIsShowCompleteMessage = false;

        }

        public SendDeviceInfoTask(Context _context, String _message, boolean _isShowCompleteMessage) {
            mContext = _context;
            mMessage = _message;
            mIsShowCompleteMessage = _isShowCompleteMessage;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(mContext, "", "디바이스 정보 전송 중...");
        }

        @Override
        public Boolean doInBackground(Void... params) {
            String URL_ = URL + CHANNEL;
            try
            {
                JSONObject pay = new JSONObject();
                JSONArray connectInfo = new JSONArray();

                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String time = sdfNow.format(date);

                JSONObject tmp2 = new JSONObject();
                String appVersionName = "";
                int appVersionCode = 0;

                try {
                    // Uses the enclosing application's package manager rather than mContext; if
                    // the lookup fails, the name stays "" and the code stays 0, and the message is
                    // still sent.
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersionName = packageInfo.versionName;
                    appVersionCode = packageInfo.versionCode;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Unlike sendLog, the time comes first and Build.BRAND is added.
                pay.put("body", "Device Info [" + time + "] : [[" + Build.MODEL + "]](http://pdadb.net/index.php?m=device&s=list&search_exp=" + Util.urlEncoding(Build.MODEL, "UTF-8") + ")" +
                        " " + Build.VERSION.CODENAME +
                        " " + Build.VERSION.RELEASE +
                        " " + Build.BRAND +
                        " " + " AppVersion : " + appVersionName +
                        " (" + appVersionCode + ")");

                JSONObject message = new JSONObject();
                message.put("title", "Message");
                message.put("description", String.valueOf(mMessage));
                connectInfo.put(message);
                pay.put("connectInfo", connectInfo);

                InputStream iStream = post_input_stream(getApplicationContext(), URL_, pay.toString(), null);
                if(iStream != null) {
                    Log.i("", "log send complete " + Util.convert_stream_to_string(iStream));
                    // true only when post_input_stream returned a response stream; every other
                    // path falls through to false.
                    return true;
                } else {
                    Log.i("", "log send fail");
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The progress dialog is closed before any result alert, so the two never show at
            // once.
            progress.cancel();

            if(mIsShowCompleteMessage) {
                if(aBoolean) {
                    Util.showAlert(mContext, "", "기기 정보 전송이 완료되었습니다.", "확인");
                } else {
                    Util.showAlert(mContext, "", "기기 정보 전송이 실패 하였습니다. 잠시 후 다시 시도하여 주시기 바랍니다.", "확인");
                }
            }
        }
    }

    /**
     * Returns true if any network reported by getAllNetworkInfo has type name "WIFI" (any letter
     * case) and is connected.
     */
    public static boolean isWifi(Context ctx) {
        ConnectivityManager connMgr =  (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworks = connMgr.getAllNetworkInfo();
        boolean isWiFi = false;
        boolean isMobile = false;

        for (NetworkInfo ni : allNetworks) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) isWiFi = true;

            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if(ni.isConnected()) isMobile = true;
        }

        return isWiFi;
    }

    /**
     * Returns the host part of the parsed URI. The result is null when parsing throws, and also
     * when the string has no host part.
     */
    public static String getDomainName(String url) {
        try {

            URI uri = new URI(url);

            String domain = uri.getHost();

            return domain;

        } catch (Exception e) {

            return null;

        }
    }
    /**
     * POSTs data as UTF-8 JSON and returns the response body stream, or null on any exception.
     * HttpURLConnection's getInputStream throws for error statuses such as 404 or 500, so those
     * also give null. On success the connection stays open, because the caller still reads the
     * stream.
     */
    public static InputStream post_input_stream(Context context, String url, String data, String userid) {
        InputStream iStream = null;
        HttpURLConnection con = null;

        try
        {
            URL _url = new URL(url);
            con = (HttpURLConnection) _url.openConnection();

            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Accept", "application/vnd.tosslab.jandi-v2+json");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            // 10000 ms for connecting and 10000 ms for reading, so a stalled request fails after
            // about ten seconds in either phase.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            OutputStream os = con.getOutputStream();

            os.write(data.getBytes("UTF-8"));
            os.flush();
            os.close();
            iStream = con.getInputStream();
        }
        catch ( Exception e ) {
            e.printStackTrace();
            if (con != null) {
                con.disconnect();
            }
        }

        return iStream;
    }
}

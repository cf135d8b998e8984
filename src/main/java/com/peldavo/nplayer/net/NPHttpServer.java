/*
 * Runs an HttpServer for a client and reports start, stop and uploaded files through
 * OnServerListener. start launches an AsyncTask: on the UI thread it shows a progress dialog and
 * initialises and starts the server, then it copies "htdoc" into the app's files directory in the
 * background. When the copy is done, it reports onStart or onStop depending on whether the server
 * is actually running. Upload reports from HttpServer are posted through a Handler, so listener
 * calls run on the looper of the thread that built this object. The task field stops overlapping
 * starts until the current one finishes.
 */
package com.peldavo.nplayer.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.Util;

import java.io.File;

public class NPHttpServer {
    public final String TAG = "NPHttpServer";
    private HttpServer mHttpServer;
    private String mPrivateRootDir;
    /**
     * Non-null from the moment a start is launched until onPostExecute clears it; while set,
     * further start calls launch nothing.
     */
    private StartAsyncTask task;
    /**
     * Bound to the looper of the constructing thread, so this object has to be created on a thread
     * that has a looper.
     */
    private Handler mHandler = new Handler();
    private OnServerListener onServerListener;
    public interface OnServerListener {
        void onStart();
        void onStop();
        void onPutFile(NPHttpServer server, String path, long offset, long size);
    }

    public void setOnServerListener(OnServerListener listener) {
        onServerListener = listener;
    }

    public NPHttpServer() {
        mHttpServer = new HttpServer();
        mHttpServer.setOnPutFileListener(new HttpServer.OnPutFileListener() {
            @Override
            public void onPutFile(HttpServer server, String path, final long offset, final long size) {
                // Reposted so that the listener runs on the handler's thread, whatever thread the
                // server reported from.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(onServerListener != null)
                            onServerListener.onPutFile(NPHttpServer.this, path, offset, size);
                    }
                });
            }
        });
    }

    private String mAppName;
    /**
     * Returns true only if the server is already running. False means a start is now under way or
     * already pending, and its outcome arrives later through onStart or onStop.
     */
    public boolean start(Context context, String appName, String documentPath, int port) {
        mAppName = appName;

        if(!mHttpServer.isRunning()) {
            if (task == null) {
                task = new StartAsyncTask(context, documentPath, port);
                task.execute();
            }
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Same as the other start, but the task also registers the given user and password before
     * starting the server.
     */
    public boolean start(Context context, String appName, String documentPath, int port, String user, String password) {
        mAppName = appName;

        if(!mHttpServer.isRunning()) {
            if(task == null) {
                task = new StartAsyncTask(context, documentPath, port, user, password);
                task.execute();
            }
            return false;
        }
        else {
            return true;
        }
    }
    
    private class StartAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String documentPath;
        private int port;
        private ProgressDialog progress;
        private String user;
        private String password;
        
        private StartAsyncTask(Context context, String documentPath, int port, String user, String password) {
            this.context = context;
            this.documentPath = documentPath;
            this.port = port;
            this.user = user;
            this.password = password;
            // The private root is always the files directory plus "/htdoc"; the server's document
            // root comes from documentPath instead.
            mPrivateRootDir = context.getFilesDir().getPath()+"/htdoc";
        }
        
        /**
         * Without credentials both fields are null, so onPreExecute adds none.
         */
        private StartAsyncTask(Context context, String documentPath, int port) {
            this.context = context;
            this.documentPath = documentPath;
            this.port = port;
            this.user = null;
            this.password = null;
            mPrivateRootDir = context.getFilesDir().getPath()+"/htdoc";
        }
        
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(onServerListener != null)
                onServerListener.onStop();
            progress = ProgressDialog.show(context, "", context.getString(R.string.please_wait));

            mHttpServer.init(port);

            mHttpServer.setDocumentRoot(documentPath);

            // Both values must be present; a user with a null password registers nothing.
            if(user != null && password != null)
                mHttpServer.addCredential(user, password);

            mHttpServer.start();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Copies "htdoc" into the files directory with Util.copyFileOrDir. It always returns
            // true, so the copy result never reaches onPostExecute.
            File targetdir = new File(context.getFilesDir().getPath());
            if (!targetdir.exists())
                Util.deleteRecursive(targetdir);
            Util.copyFileOrDir(context, targetdir.getPath(), "htdoc");
            return true;
        }

        @Override
        public void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            progress.dismiss();

            Log.i(TAG, "isRunning : " + mHttpServer.isRunning());
            Log.i(TAG, "Address: " + getAddress());

            if(mHttpServer.isRunning()) {
                if (onServerListener != null)
                    onServerListener.onStart();
            }
            else {
                if (onServerListener != null)
                    onServerListener.onStop();
            }
            task = null;
        }

    }

    /**
     * Joins the local IP and the server port with a colon.
     */
    public String getAddress() {
        return getLocalIP() + ":" + getPort();
    }
    
    public String getLocalIP() {
        return HttpServer.getLocalAddress();
    }
    
    public int getPort() {
        return mHttpServer.getPort();
    }
    
    public String getServerName() {
        return Util.getDeviceName();
    }
    
    /**
     * Releasing frees the native context, so the next start has to pass through init again. The
     * listener hears onStop even if the server was not running.
     */
    public void stop(Context context) {
        mHttpServer.stop();
        mHttpServer.release();

        int sdk = android.os.Build.VERSION.SDK_INT;
        if(onServerListener != null)
            onServerListener.onStop();
    }

    public void addCredential(String user, String password) {
        mHttpServer.addCredential(user, password);
    }

    public void removeCredentialAll() {
        mHttpServer.removeCredentialAll();
    }

    public boolean isRunning() {
        return mHttpServer.isRunning();
    }
}

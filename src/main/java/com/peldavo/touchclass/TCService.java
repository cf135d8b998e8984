/*
 * Runs file uploads and downloads in the background, chosen by the "service_type" extra. It stops
 * itself when every task it started has reported back. Each accepted start increments startCount
 * and hands the task a new id. Each finish callback increments endCount and calls
 * stopServiceByEndProcess, which stops the service once the two counts are equal.
 */
package com.peldavo.touchclass;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peldavo.touchclass.api.TCFileDownload;
import com.peldavo.touchclass.api.TCFileUpload;

import java.util.ArrayList;

public class TCService extends Service {

    private final String TAG = "TCService";
    /**
     * startCount counts accepted tasks and endCount counts finished ones; equal counts mean
     * nothing is still running.
     */
    int startCount = 0, endCount = 0;
    /**
     * Task id counter. It is incremented before each use, so the first task gets 1981.
     */
    int id = 1980;
    public TCService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {


    }

    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with no service_type, or with a value other than "upload" or "download", start
        // no task and leave both counters unchanged.
        if (intent != null) {


            String serviceType = intent.getStringExtra("service_type");
            if (serviceType != null) {
                if (serviceType.equals("upload")) {
                    startCount++;
                    id++;

                    // The upload task starts from its constructor with the intent; either the
                    // error or the complete callback counts as the task ending.
                    TCFileUpload task = new TCFileUpload(id, intent, this, new TCFileUpload.OnUpLoadListener() {
                        @Override
                        public void onUpLoadError(String errMessage) {

                            endCount++;

                            stopServiceByEndProcess();
                        }

                        @Override
                        public void onUpLoadComplete(ArrayList resultData) {


                            endCount++;

                            stopServiceByEndProcess();
                        }
                    });
                }
                else if(serviceType.equals("download")){
                    startCount++;
                    id++;

                    TCFileDownload task = new TCFileDownload();
                    // The download takes its URL from the "link" extra; only a completion callback
                    // is registered.
                    task.downLoad(id, getApplicationContext(), intent.getStringExtra("link"), new TCFileDownload.OnDownloadLoadListener() {
                        @Override
                        public void onDownloadLoadComplete() {
                            endCount++;
                            stopServiceByEndProcess();
                        }


                    });
                }



                // The counter wraps after it has been used: a task can get 2101, then it resets to
                // 1980, so the next task gets 1981 again.
                if(id > 2100)
                    id = 1980;


            }

        }
        // Returns the base Service's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {


    }

    /**
     * Synchronized so that the check and the stop act on one consistent pair of counters. A task
     * started before this call still keeps the counts unequal and the service running.
     */
    public synchronized void stopServiceByEndProcess() {
        if (startCount == endCount) {
            stopSelf();

        }
    }
}

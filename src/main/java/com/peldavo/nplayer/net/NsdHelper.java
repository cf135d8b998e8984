/*
 * Uses Android's NsdManager to announce this app's own WebDAV service and to discover services of
 * a chosen type on the local network. Each service found is resolved to a host and port, then
 * handed to one listener on the main thread. getInst keeps one shared instance and installs the
 * resolve and registration listeners, while discoverServices builds a fresh discovery listener on
 * every call. Found services are resolved one at a time through a queue, with
 * mCurResolveServiceInfo marking the resolve in flight. The registered name is kept in
 * mServiceName so the app's own announcement is skipped. stopDiscovery resets the discovery state,
 * and tearDown unregisters the service.
 */
package com.peldavo.nplayer.net;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class NsdHelper {
    public static final String TAG = "NsdHelper";

    /**
     * Context from the first construction; its main looper backs mHandler, so found-service
     * callbacks run on the main thread.
     */
    private Context mContext;
    private Handler mHandler;
    /**
     * DNS-SD service types. registerService always announces WEBDAV_SERVICE_TYPE, and any of these
     * can be passed to discoverServices.
     */
    public static final String FTP_SERVICE_TYPE = "_ftp._tcp";
    public static final String SFTP_SERVICE_TYPE = "_sftp-ssh._tcp";
    public static final String WEBDAV_SERVICE_TYPE = "_webdav._tcp";

    /**
     * Replaced on each discoverServices call and set to null by stopDiscovery or a failed start.
     * stopDiscovery stops only the run whose listener is held here.
     */
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager.RegistrationListener mRegistrationListener;
    private NsdManager.ResolveListener mResolveListener;
    private NsdManager mNsdManager;
    private NsdServiceInfo mService;

    /**
     * The service whose resolve is in flight, or null when idle. While it is non-null, new
     * services queue instead of starting a second resolve. Guarded by NsdHelper.class.
     */
    private NsdServiceInfo mCurResolveServiceInfo;
    /**
     * FIFO of found services waiting for the current resolve to finish; resolveNextService takes
     * from index 0.
     */
    private ArrayList<NsdServiceInfo> mResolveServiceQueue;

    /**
     * Name this app registered under, or null before any registration. Found or resolved services
     * bearing this name are treated as the app itself.
     */
    public String mServiceName = null;
    /**
     * Found services in discovery order, minus those matched by a later loss.
     * getDiscoveryFoundList returns this same list object.
     */
    private ArrayList<NsdServiceInfo> mDiscoveryFoundList;

    private OnServiceFoundListener mOnServiceFoundListener;
    public interface OnServiceFoundListener {
        void onFound(NsdServiceInfo info);
    }

    private static NsdHelper nsdHelper = null;

    /**
     * Lazily creates the single shared instance under the class lock. Only the first caller's
     * context is kept; later contexts are ignored.
     */
    public static NsdHelper getInst(Context context) {
        synchronized (NsdHelper.class) {
            if (nsdHelper == null) {
                nsdHelper = new NsdHelper(context);
                nsdHelper.initializeNsd();
            }
        }
        return nsdHelper;
    }

    /**
     * Sets up state only. A caller using this constructor directly must call initializeNsd before
     * registerService, or registration gets a null listener.
     */
    public NsdHelper(Context context) {
        mContext = context;

        mDiscoveryFoundList = new ArrayList<>();
        mResolveServiceQueue = new ArrayList<>();
        mNsdManager = (NsdManager)mContext.getSystemService(Context.NSD_SERVICE);
        mHandler = new Handler(mContext.getMainLooper());
    }

    public void initializeNsd() {
        initializeResolveListener();
        initializeRegistrationListener();
    }

    /**
     * Takes and resolves the head of the queue, or marks the resolver idle when the queue is
     * empty. Called from each resolve callback with the class lock held.
     */
    private void resolveNextService() {
        if (mResolveServiceQueue.size() > 0) {
            NsdServiceInfo resolveInfo = mResolveServiceQueue.get(0);
            mResolveServiceQueue.remove(0);
            resolveService(resolveInfo);
        } else {
            mCurResolveServiceInfo = null;
        }
    }

    /**
     * Only one resolve is in flight at a time. mCurResolveServiceInfo marks it busy, and services
     * found meanwhile wait in mResolveServiceQueue until the running resolve ends and starts the
     * next one. Both callers hold the NsdHelper.class lock.
     */
    private void resolveService(NsdServiceInfo serviceInfo) {
        // Set before the request, so a discovery callback arriving during it queues the service
        // rather than starting a parallel resolve.
        mCurResolveServiceInfo = serviceInfo;

        // Each request gets its own listener, and both outcomes advance the queue, so a failed
        // resolve does not hold up the services behind it.
        NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Called when the resolve fails. Use the error code to debug.
                Log.e(TAG, "Resolve failed " + errorCode);
                synchronized (NsdHelper.class) {
                    resolveNextService();
                }
            }

            @Override
            public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                synchronized (NsdHelper.class) {
                    Log.e(TAG, "Resolve Succeeded. " + serviceInfo.getServiceName() + " : " + serviceInfo.getHost().getHostAddress() + ", " + serviceInfo.getPort());

                    // A resolved service carrying this app's registered name is not reported to
                    // the listener.
                    if (serviceInfo.getServiceName().equals(mServiceName)) {
                        Log.d(TAG, "Same IP.");
                        return;
                    }

                    // The report is posted to the main looper, and mOnServiceFoundListener is read
                    // when the runnable runs. A listener cleared by stopDiscovery in between is
                    // therefore not called.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnServiceFoundListener != null)
                                mOnServiceFoundListener.onFound(serviceInfo);
                        }
                    });

                    resolveNextService();

                }
            }
        };

        mNsdManager.resolveService(serviceInfo, resolveListener);
    }

    /**
     * Each call replaces mDiscoveryListener with a new object, giving every discovery run its own
     * listener.
     */
    public void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service discovery success"  + service);

                // Skips services named exactly like this app's registration; compareTo is
                // case-sensitive. Other services are recorded, then resolved at once if no resolve
                // is running, or queued otherwise.
                if (mServiceName == null || service.getServiceName().compareTo(mServiceName) != 0) {
                    mDiscoveryFoundList.add(service);
                    Log.e(TAG, "Service discovery success : " + service.getServiceName() + " count : " + mDiscoveryFoundList.size());

                    synchronized (NsdHelper.class) {
                        if (mCurResolveServiceInfo == null) {
                            resolveService(service);
                        } else {
                            mResolveServiceQueue.add(service);
                        }
                    }
                }
            }

            // Matches a lost service (lhs) against a found one (rhs). With dots removed, the found
            // type must occur inside the lost type. The names must then match ignoring case, after
            // "\032" escapes become spaces and other backslashes are dropped, and the ports must
            // be equal. For example "_ftp._tcp." and "_ftp._tcp" both become "_ftp_tcp", and
            // "My\032Server" matches "my server".
            private boolean isNsdServiceInfoCompare(NsdServiceInfo lhs, NsdServiceInfo rhs) {
                if (lhs.getServiceType().replace(".", "").indexOf(rhs.getServiceType().replace(".", "")) != -1) {
                    String lhsServiceName = lhs.getServiceName().replaceAll("\\\\032", " ").replace("\\", "");
                    String rhsServiceName = rhs.getServiceName().replaceAll("\\\\032", " ").replace("\\", "");

                    Log.i(TAG, "isNsdServiceInfoCompare : " + lhsServiceName + ", " + rhsServiceName);

                    if (lhsServiceName.equalsIgnoreCase(rhsServiceName) && lhs.getPort() == rhs.getPort()) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {

                // Only the first match is removed. The break right after remove keeps the for-each
                // iterator from advancing over a list it has just seen changed, which would throw
                // ConcurrentModificationException.
                for (NsdServiceInfo nsd : mDiscoveryFoundList) {
                    if (isNsdServiceInfoCompare(service, nsd)) {
                        mDiscoveryFoundList.remove(nsd);
                        break;
                    }
                }
                Log.e(TAG, "service lost : " + service.getServiceName() + " count : " + mDiscoveryFoundList.size());
                Log.e(TAG, "service lost : " + service.getPort());
                if (mService == service) {
                    mService = null;
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // Clears the field only if this run's listener is still current, so a stale run's
                // failure cannot wipe a newer run's listener.
                if (mDiscoveryListener == this) {
                    mDiscoveryListener = null;
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            }
        };
    }

    /**
     * Builds a listener that only logs; resolveService creates its own per-request listeners.
     */
    public void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Called when the resolve fails. Use the error code to debug.
                Log.e(TAG, "Resolve failed" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(TAG, "Resolve Succeeded. " + serviceInfo);
            }
        };
    }

    public void initializeRegistrationListener() {
        mRegistrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // Records the name the system actually registered. The system may alter the
                // requested name to avoid a clash, so self-filtering must use this final name.
                mServiceName = serviceInfo.getServiceName();
                Log.i(TAG, "onServiceRegistered");
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.i(TAG, "RegistrationFailed");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "onServiceUnregistered");
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.i(TAG, "onUnregistrationFailed " + errorCode);
            }

        };
    }

    /**
     * Announces a WebDAV service over DNS-SD. mServiceName is set at once, so discovery filters
     * the name even before onServiceRegistered, which may then replace it.
     */
    public void registerService(String name, int port) {
        Log.i(TAG, "NSDhelper registerService : " + name);

        NsdServiceInfo serviceInfo  = new NsdServiceInfo();
        serviceInfo.setPort(port);
        serviceInfo.setServiceName(name);
        serviceInfo.setServiceType(WEBDAV_SERVICE_TYPE);
        this.mServiceName = name;


        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    public void discoverServices(String type) {
        // NsdManager first appears in API level 16; on older releases discovery is skipped without
        // any callback.
        if (Build.VERSION.SDK_INT < 16) {
            return;
        }
        initializeDiscoveryListener();
        Log.i(TAG, "discoverServices start");
        mNsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    /**
     * Under the class lock, empties both lists, stops the current run, drops the found-service
     * listener and marks the resolver idle, so the next discovery starts clean. A resolve already
     * in flight can still finish, but it finds an empty queue and no listener unless a new one was
     * set.
     */
    public void stopDiscovery() {
        synchronized (NsdHelper.class) {
        if (mResolveServiceQueue.isEmpty() == false) {
            mResolveServiceQueue.clear();
        }
        if (mDiscoveryFoundList.isEmpty() == false) {
            mDiscoveryFoundList.clear();
        }
        if (mDiscoveryListener != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mDiscoveryListener = null;
        }
        mOnServiceFoundListener = null;
        mCurResolveServiceInfo = null;
        }
    }

    /**
     * Read on the main thread when each resolved service is delivered; null means deliveries are
     * dropped.
     */
    public void setOnServiceFoundListener(OnServiceFoundListener listener) {
        mOnServiceFoundListener = listener;
    }

    public NsdServiceInfo getChosenServiceInfo() {
        return mService;
    }

    public NsdManager getNsdManager() {
        return mNsdManager;
    }

    /**
     * Returns the live list, not a copy, so it changes as discovery callbacks add or remove
     * entries.
     */
    public ArrayList<NsdServiceInfo> getDiscoveryFoundList() {
        return mDiscoveryFoundList;
    }

    /**
     * Unregisters what registerService announced through mRegistrationListener; discovery must be
     * stopped separately with stopDiscovery.
     */
    public void tearDown() {
        mNsdManager.unregisterService(mRegistrationListener);
    }
}

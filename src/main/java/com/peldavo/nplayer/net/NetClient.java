/*
 * Wraps a native file-access client picked by a protocol type string and relays its enumerate and
 * remove events back to Java listeners. A caller builds it with a type (isNetClientType maps a URL
 * prefix to one), starts enumerate or remove with a listener, may cancel, and calls release when
 * done; finalize also calls release. The protected on* methods deliver setup, item, completion,
 * teardown and error events. setRetOnMessageHandler chooses whether they are posted to a Handler
 * on the constructing thread's looper or called directly. release empties and drops that Handler,
 * so in posting mode any event that comes later is discarded.
 */
package com.peldavo.nplayer.net;

import android.os.Handler;

import java.nio.charset.Charset;

public class NetClient {
    public static final String TAG = "NetClient";
    /**
     * When true (the default), every listener event is posted to mHandler; when false, it is
     * called on whatever thread invokes the on* method. The flag is read per event, so a change
     * affects only later events.
     */
    private boolean mIsRetOnMessageHandler = true;
    /**
     * Handle of the native context made in the constructor. Zero means released, and release()
     * checks it so repeated calls, including the one from finalize, free it only once.
     */
    private long mNativeContext;

    public static final String KEY_ITEM_TYPE = "type";
    public static final String KEY_ITEM_INDEX = "index";
    public static final String KEY_ITEM_NAME = "name";
    public static final String KEY_ITEM_URL = "URL";
    public static final String KEY_ITEM_ENCODING = "Encoding";
    public static final String KEY_ITEM_TRANSFER_MODE = "TransferMode";
    public static final String KEY_ITEM_FILE_MODIFIED_DATE = "fileModifiedDate";
    public static final String KEY_ITEM_FILE_SIZE = "fileSize";

    public static final String ITEM_TYPE_DIRECTOY = "Directory";
    public static final String ITEM_TYPE_FILE = "File";
    public static final String ITEM_TYPE_SERVER = "Server";

    /**
     * Receives the events of one enumerate() call. Each item is the text that onItem decoded from
     * UTF-8 bytes, and an error carries a domain, a numeric code and a message.
     */
    public interface OnEnumerateListener {
        public abstract void onSetup(NetClient netClient);
        public abstract void onTearDown(NetClient netClient);
        public abstract void onItem(NetClient netClient, String item);
        public abstract void onComplete(NetClient netClient);
        public abstract void onError(NetClient netClient, String domain, int errCode, String errString);
    }

    /**
     * Same event set as OnEnumerateListener but for remove(). Being a separate type lets Java tell
     * the two groups of on* overloads apart by the listener's static type.
     */
    public interface OnRemoveListener {
        public abstract void onSetup(NetClient netClient);
        public abstract void onTearDown(NetClient netClient);
        public abstract void onItem(NetClient netClient, String item);
        public abstract void onComplete(NetClient netClient);
        public abstract void onError(NetClient netClient, String domain, int errCode, String errString);
    }

    /**
     * Type names that isNetClientType returns and that the constructor takes to choose the native
     * client kind.
     */
    public static final String TYPE_NONE                = "none";
    public static final String TYPE_LOCAL               = "Local";
    public static final String TYPE_FTP                 = "FTP";
    public static final String TYPE_WEBDAV              = "WebDAV";
    public static final String TYPE_GOOGLE_DRIVE        = "Google Dirve";
    public static final String TYPE_SFTP                = "SFTP";
    public static final String TYPE_NFS                 = "NFS";
    public static final String TYPE_SMB                 = "SMB";

    public static String isNetClientType(String uri) {
        String url = uri.toLowerCase();

        if (url.startsWith("http")) return TYPE_WEBDAV;
        if (url.startsWith("ftp")) return TYPE_FTP;
        if (url.startsWith("sftp")) return TYPE_SFTP;
        if (url.startsWith("/")) return TYPE_LOCAL;
        if (url.startsWith("file")) return TYPE_LOCAL;
        if (url.startsWith("smb")) return TYPE_SMB;
        if (url.startsWith("nfs")) return TYPE_NFS;
        if (url.startsWith("googledrive")) return TYPE_GOOGLE_DRIVE;

        return null;
    }

    /**
     * Field initializers run before this body, so mHandler is already bound to the constructing
     * thread's looper, and that thread must have one.
     */
    public NetClient(String type) {
        mNativeContext = newNativeContext(type);
    }

    /**
     * Same as NetClient(TYPE_LOCAL).
     */
    public NetClient() {
        mNativeContext = newNativeContext(TYPE_LOCAL);
    }


    public void setRetOnMessageHandler(boolean val) {
        mIsRetOnMessageHandler = val;
    }

    protected void finalize() {
        release();
    }

    /**
     * Handler cleanup happens under the same lock that each on* method takes before posting. After
     * it, no new runnable can be posted and queued ones are gone, though one already running on
     * the handler thread finishes. The native context is freed only after that.
     */
    public void release() {
        synchronized (this) {
            if (mHandler != null) {
                // removeCallbacksAndMessages(null) drops every queued listener call, so none of
                // them runs after release.
                mHandler.removeCallbacksAndMessages(null);
            }
            mHandler = null;
        }
        if (mNativeContext != 0) {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    /**
     * The listener is handed on as a plain Object; the on* overloads taking OnEnumerateListener
     * relay its events.
     */
    public void enumerate(String path, OnEnumerateListener listener) {
        enumerateNative(path, listener);
    }

    /**
     * Takes several paths at once. The listener is passed on as an Object, and its events are
     * relayed by the OnRemoveListener overloads.
     */
    public void remove(String[] path, OnRemoveListener listener) {
        removeNative(path, listener);
    }

    public void cancel() {
        cancelNative();
    }

    /**
     * Guarded by this object's lock. release sets it to null, after which posting-mode events are
     * silently dropped.
     */
    protected Handler mHandler = new Handler();

    /**
     * All on* methods share one pattern. In posting mode they post the listener call under the
     * lock, and only while mHandler is non-null. Otherwise they call the listener at once on the
     * current thread, even after release.
     */
    protected void onSetup(final OnEnumerateListener listener) {
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSetup(NetClient.this);
                        }
                    });
                }
            }
        } else {
            listener.onSetup(NetClient.this);
        }
    }
    protected void onTearDown(final OnEnumerateListener listener) {
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTearDown(NetClient.this);
                        }
                    });
                }
            }
        } else {
            listener.onTearDown(NetClient.this);
        }
    }
    /**
     * The bytes are decoded as UTF-8 on the calling thread before the mode check, so the posted
     * runnable carries only the finished String. Malformed sequences become replacement characters
     * rather than throwing.
     */
    protected void onItem(final OnEnumerateListener listener, final byte[] itemBytes) {
        final String item = new String(itemBytes, Charset.forName("UTF-8"));
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onItem(NetClient.this, item);
                        }
                    });
                }
            }
        } else {
            listener.onItem(NetClient.this, item);
        }
    }
    protected void onComplete(final OnEnumerateListener listener) {
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(NetClient.this);
                        }
                    });
                }
            }
        } else {
            listener.onComplete(NetClient.this);
        }
    }
    /**
     * The arguments are final captures, so the posted runnable delivers exactly the values given
     * here.
     */
    protected void onError(final OnEnumerateListener listener, final String domain, final int errCode, final String errString) {
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(NetClient.this, domain, errCode, errString);
                        }
                    });
                }
            }
        } else {
            listener.onError(NetClient.this, domain, errCode, errString);
        }
    }

    /**
     * The remove overloads mirror the enumerate ones line for line; only the listener type
     * differs.
     */
    protected void onSetup(final OnRemoveListener listener) {
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSetup(NetClient.this);
                        }
                    });
                }
            }
        } else {
            listener.onSetup(NetClient.this);
        }
    }
    protected void onTearDown(final OnRemoveListener listener) {
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTearDown(NetClient.this);
                        }
                    });
                }
            }
        } else {
            listener.onTearDown(NetClient.this);
        }
    }
    /**
     * Decodes UTF-8 the same way as the enumerate onItem.
     */
    protected void onItem(final OnRemoveListener listener, final byte[] itemBytes) {
        final String item = new String(itemBytes, Charset.forName("UTF-8"));
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onItem(NetClient.this, item);
                        }
                    });
                }
            }
        } else {
            listener.onItem(NetClient.this, item);
        }
    }
    protected void onComplete(final OnRemoveListener listener) {
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(NetClient.this);
                        }
                    });
                }
            }
        } else {
            listener.onComplete(NetClient.this);
        }
    }
    protected void onError(final OnRemoveListener listener, final String domain, final int errCode, final String errString) {
        if (mIsRetOnMessageHandler) {
            synchronized (this) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(NetClient.this, domain, errCode, errString);
                        }
                    });
                }
            }
        } else {
            listener.onError(NetClient.this, domain, errCode, errString);
        }
    }

    /**
     * No native method receives mNativeContext as an argument, and releaseNativeContext is reached
     * only while that field is non-zero.
     */
    private native long newNativeContext(String type);
    private native void releaseNativeContext();
    private native void enumerateNative(String path, Object object);
    private native void removeNative(String[] path, Object object);
    private native void cancelNative();
}

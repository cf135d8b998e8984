/*
 * Name-based publish/subscribe built on java.util.Observable: each notification name maps to one
 * observable, created the first time an observer registers for that name. Posting wraps the name,
 * the user info and an optional object in a map and calls each observer's update synchronously on
 * the posting thread. Only creation of the shared instance is synchronized; the name map itself
 * has no locking.
 */
package com.peldavo.nplayer.utils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class NotificationCenter {
    public final String TAG = "NotificationCenter";
    public static final String NAME = "notificationName";
    public static final String USERINFO = "userInfo";
    public static final String OBJECT = "object";

    private HashMap<String, NCObservable> mObservables = null;
    /**
     * A shared instance created on first call to defaultCenter; the class lock keeps two threads
     * from creating two instances.
     */
    private static NotificationCenter defaultCenter = null;

    public NotificationCenter() {
        mObservables = new HashMap<String, NCObservable>();
    }
    public static NotificationCenter defaultCenter() {
        synchronized (NotificationCenter.class) {
            if(defaultCenter == null)
                defaultCenter = new NotificationCenter();
        }
        return defaultCenter;
    }
    public void addObserver(String notificationName, Observer observer) {
        NCObservable observable = mObservables.get(notificationName);

        if(observable == null) {
            observable = new NCObservable();
            mObservables.put(notificationName, observable);
        }
        observable.addObserver(observer);
    }
    public void removeObserver(String notificationName, Observer observer) {
        Observable observable = mObservables.get(notificationName);
        if(observable != null)
            observable.deleteObserver(observer);

    }
    public void removeObservers(String notificationName) {
        NCObservable observable = mObservables.get(notificationName);
        if(observable != null)
            observable.deleteObservers();
    }
    /**
     * Posting a name that no observer ever registered for does nothing. Observers receive the
     * HashMap as the update argument and read it with the NAME, USERINFO and OBJECT keys.
     */
    public void postNotification(String notificationName, Object userInfo) {
        NCObservable observable = mObservables.get(notificationName);
        if (observable != null) {
            HashMap<String, Object> userInfoMap = new HashMap<String, Object>();
            userInfoMap.put(NAME, notificationName);
            userInfoMap.put(USERINFO, userInfo);

            // Observable.notifyObservers does nothing unless the changed flag is set, and
            // setChanged is protected, which is why NCObservable overrides it: the override makes
            // it callable from here.
            observable.setChanged();
            observable.notifyObservers(userInfoMap);
            // The map is cleared after all observers return, so an observer that keeps a reference
            // to it later finds it empty and must copy any values it needs during update.
            userInfoMap.clear();
        }
    }
    public void postNotification(String notificationName, Object object, Object userInfo) {
        NCObservable observable = mObservables.get(notificationName);
        if (observable != null) {
            HashMap<String, Object> userInfoMap = new HashMap<String, Object>();
            userInfoMap.put(NAME, notificationName);
            userInfoMap.put(OBJECT, object);
            userInfoMap.put(USERINFO, userInfo);

            observable.setChanged();
            observable.notifyObservers(userInfoMap);
            userInfoMap.clear();
        }
    }
    /**
     * Drops every name's observable, so earlier registrations stop receiving posts; the next
     * addObserver for a name starts a fresh observable.
     */
    public void release() {
        mObservables.clear();
    }

    private class NCObservable extends Observable {
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }
}

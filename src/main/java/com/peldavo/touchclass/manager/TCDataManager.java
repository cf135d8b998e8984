/*
 * Keeps one process-wide list of observers and tells each of them when user data changes. Adding
 * and removing lock the instance. Notification iterates over a copy taken under that lock, so
 * observers run without holding it and may add or remove themselves during a callback.
 */
package com.peldavo.touchclass.manager;

import com.peldavo.touchclass.util.Log;

import java.util.ArrayList;

public class TCDataManager {
    ArrayList<TCObserver> observers = new ArrayList<>();

    private static TCDataManager instance;
    /**
     * The class-level lock makes the lazy creation happen once, even when the first calls arrive
     * at the same time.
     */
    public static TCDataManager getInst() {
        synchronized (TCDataManager.class) {
            if (instance == null)
                instance = new TCDataManager();
        }
        return instance;
    }

    private TCDataManager() {}

    public void addObserver(TCObserver observer) {
        if (observer == null)
            return;

        synchronized (this) {
            // Duplicates are ignored, so each observer gets one callback per notification.
            if (!observers.contains(observer)) {
                observers.add(observer);
                Log.e(getClass().getName(), "observers add count : " + observers.size());
            }
        }
    }

    public synchronized void deleteObserver(TCObserver observer) {
        if (observer != null) {
            if (observers.contains(observer)) {
                observers.remove(observer);

                Log.e(getClass().getName(), "observers remove count : " + observers.size());
            }
        }
    }

    /**
     * 사용자 정보 변경에 대한 이벤트 전달
     */
    public void notifyUserDataChange() {
        if (observers != null)
            for (TCObserver observer : snapshotObservers()) {
                // Callbacks run on the thread that calls notifyUserDataChange, in the order the
                // observers were added.
                observer.onUserDataChange();
            }
    }

    private synchronized ArrayList<TCObserver> snapshotObservers() {
        return new ArrayList<>(observers);
    }

    public interface TCObserver {
        void onUserDataChange();
    }
}

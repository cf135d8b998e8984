/*
 * Holds an ordered list of MediaPlayerItem entries and steps through it with next and previous,
 * optionally in a shuffled order. playList picks the active order, shuffledList while shuffle is
 * on and the original list otherwise, and firstItem and lastItem cache its two ends for hasNext,
 * hasPrevious and wrap-around. Repeat and shuffle changes post notifications through
 * NotificationCenter. The state, including both orders, is written to and rebuilt from a Parcel,
 * and the reading constructor recomputes the ends from the active order.
 */
package com.peldavo.nplayer.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.Random;

public class MediaPlayerPlayList implements Parcelable {
    /**
     * Notification names posted on the default NotificationCenter; observers must register with
     * these exact strings.
     */
    public static final String ON_REPEAT_CHANGED_NOTIFIACATON = "onRepeatChanged";
    public static final String ON_REPEAT_MODE_CHANGED_NOTIFIACATON = "onRepeatModeChanged";
    public static final String ON_SHUFFLE_CHANGED_NOTIFIACATON = "onShuffleChanged";

    /**
     * REPEAT_MODE_ALL is the only mode that sets mediaListRepeat; the parcel stores modes as 0, 1
     * and 2 in declaration order.
     */
    public enum REPEAT_MODE {
        REPEAT_MODE_NONE,
        REPEAT_MODE_ONE,
        REPEAT_MODE_ALL
    }

    private boolean shuffle = false;
    private boolean mediaListRepeat = false;
    private MediaPlayerItem currentItem;
    private MediaPlayerItem firstItem;
    private MediaPlayerItem lastItem;
    private ArrayList<MediaPlayerItem> mediaPlayerItemList;
    private ArrayList<MediaPlayerItem> shuffledList;
    /**
     * Position of currentItem in the original list even while shuffled; getCurrentIndex instead
     * reports the position in the active order.
     */
    private int currentItemIndex;

    private REPEAT_MODE mRepeatMode = REPEAT_MODE.REPEAT_MODE_NONE;

    /**
     * Appends to the original order and, while a shuffled order exists, to that order too. The
     * cached ends are taken from the active list.
     */
    public void addItem(MediaPlayerItem item) {
        mediaPlayerItemList.add(item);
        if (shuffledList != null) {
            shuffledList.add(item);
        }

        updateEnds();
    }

    /**
     * Searches the active order with equals, so while shuffle is on the result is a shuffled
     * position; -1 when the item is not found.
     */
    public int indexOfItem(MediaPlayerItem item) {
        ArrayList<MediaPlayerItem> list = playList();
        int length = list.size();
        for (int i = 0; i < length; ++i) {
            if (list.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns an out-of-range index, such as -1 or the list size, into null, which next and previous
     * use to detect running off either end.
     */
    public MediaPlayerItem itemAtIndex(int index) {
        try {
            return playList().get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Matches URLs ignoring case and returns the first hit in the active order.
     */
    public MediaPlayerItem itemFromURL(String url) {
        ArrayList<MediaPlayerItem> list = playList();
        int length = list.size();
        for (int i = 0; i < length; ++i) {
            if (list.get(i).getUrl().equalsIgnoreCase(url)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Compares references with the cached last item; with no current item this is true unless the
     * list is empty, where both are null.
     */
    public boolean hasNext() {
        return currentItem != lastItem;
    }

    public boolean hasPrevious() {

        return currentItem != firstItem;
    }

    /**
     * With no current item it starts at the first item; otherwise it steps back one place in the
     * active order and wraps to the last item when already at the start or when the current item
     * is no longer listed. Example: in [A, B, C] with A current, index 0 gives -1, itemAtIndex
     * returns null, and C becomes current.
     */
    public MediaPlayerItem previous() {
        if (currentItem == null) {
            currentItem = firstItem;
            currentItemIndex = mediaPlayerItemList.indexOf(currentItem);

            return currentItem;
        }

        int index = indexOfItem(currentItem);
        if (index != -1) {
            int previousIndex = index - 1;

            currentItem = itemAtIndex(previousIndex);
            if (currentItem != null) {
                currentItemIndex = mediaPlayerItemList.indexOf(currentItem);
                return currentItem;
            }
        }

        currentItem = lastItem;
        currentItemIndex = mediaPlayerItemList.indexOf(currentItem);
        return currentItem;
    }

    /**
     * Mirrors previous: from C in [A, B, C], index 3 is out of range, so A becomes current; the
     * wrap happens whatever the repeat mode is.
     */
    public MediaPlayerItem next() {
        if (currentItem == null) {
            currentItem = firstItem;
            currentItemIndex = mediaPlayerItemList.indexOf(currentItem);
            return currentItem;
        }

        int index = indexOfItem(currentItem);
        if (index != -1) {
            int nextIndex = index + 1;

            currentItem = itemAtIndex(nextIndex);
            if (currentItem != null) {
                currentItemIndex = mediaPlayerItemList.indexOf(currentItem);
                return currentItem;
            }
        }

        currentItem = firstItem;
        currentItemIndex = mediaPlayerItemList.indexOf(currentItem);
        return currentItem;
    }

    /**
     * Counts the original list, not the active order.
     */
    public int getCount() {
        return mediaPlayerItemList.size();
    }

    public MediaPlayerItem getFirstItem() {
        return firstItem;
    }

    public MediaPlayerItem getLastItem() {
        return lastItem;
    }

    public MediaPlayerItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Position in the active order, found by search on each call, unlike the stored original-list
     * currentItemIndex.
     */
    public int getCurrentIndex() {
        return indexOfItem(currentItem);
    }

    public void setMediaListRepeat(boolean repeat) {
        setMediaListRepeat(repeat, true);
    }

    /**
     * True maps to REPEAT_MODE_ALL and false to REPEAT_MODE_NONE, so an earlier REPEAT_MODE_ONE is
     * replaced. The repeat notification is posted whatever notify is; only the mode notification
     * depends on it.
     */
    public void setMediaListRepeat(boolean repeat, boolean notify) {
        mediaListRepeat = repeat;

        NotificationCenter.defaultCenter().postNotification(ON_REPEAT_CHANGED_NOTIFIACATON, this, repeat);

        if (repeat) {
            mRepeatMode = REPEAT_MODE.REPEAT_MODE_ALL;
        } else {
            mRepeatMode = REPEAT_MODE.REPEAT_MODE_NONE;
        }

        if (notify) {
            NotificationCenter.defaultCenter().postNotification(ON_REPEAT_MODE_CHANGED_NOTIFIACATON, this, mRepeatMode);
        }
    }

    public boolean isMediaListRepeat() {
        return mediaListRepeat;
    }

    public void setRepeatMode(REPEAT_MODE repeatMode) {
        setRepeatMode(repeatMode, true);
    }

    /**
     * Keeps mediaListRepeat in step with the mode, true only for REPEAT_MODE_ALL; with notify, the
     * repeat notification is posted before the mode notification.
     */
    public void setRepeatMode(REPEAT_MODE repeatMode, boolean notify) {
        mRepeatMode = repeatMode;

        if (mRepeatMode == REPEAT_MODE.REPEAT_MODE_ALL) {
            mediaListRepeat = true;
        }
        else {
            mediaListRepeat = false;
        }

        if (notify) {
            NotificationCenter.defaultCenter().postNotification(ON_REPEAT_CHANGED_NOTIFIACATON, this, mediaListRepeat);
            NotificationCenter.defaultCenter().postNotification(ON_REPEAT_MODE_CHANGED_NOTIFIACATON, this, mRepeatMode);
        }
    }

    public REPEAT_MODE getRepeatMode() {
        return mRepeatMode;
    }

    public void setShuffle(boolean shuffle, MediaPlayerItem startItem) {
        setShuffle(shuffle, startItem, true);
    }

    /**
     * Shuffling copies the original list, takes out startItem, shuffles the rest and puts
     * startItem back at the front so playback continues from it. Turning shuffle off drops the
     * shuffled order and takes the ends from the original list.
     */
    public void setShuffle(boolean shuffle, MediaPlayerItem startItem, boolean notify) {
        this.shuffle = shuffle;

        if (this.shuffle) {
            shuffledList = new ArrayList<>(mediaPlayerItemList);
            if (startItem != null) {
                // remove takes out only the first entry equal to startItem.
                shuffledList.remove(startItem);
            }

            Random random = new Random();

            int size = shuffledList.size();

            // Every position is swapped with a random position at or before it.
            for (int i = 0; i < size; ++i) {
                // Example: at i = 2 the draw is 0, 1 or 2, and drawing 2 leaves that item in
                // place.
                int rnd = random.nextInt(i + 1);
                MediaPlayerItem item1 = shuffledList.get(i);
                MediaPlayerItem item2 = shuffledList.get(rnd);

                shuffledList.set(i, item2);
                shuffledList.set(rnd, item1);
            }

            if (startItem != null) {
                shuffledList.add(0, startItem);
            }

            // currentItem is left unchanged, so next and previous find its place in the new order
            // through indexOfItem on their next call.
            firstItem = shuffledList.get(0);
            lastItem = shuffledList.get(shuffledList.size()-1);
        }
        else {
            shuffledList = null;
            firstItem = mediaPlayerItemList.get(0);
            lastItem = mediaPlayerItemList.get(mediaPlayerItemList.size()-1);
        }

        if (notify) {
            NotificationCenter.defaultCenter().postNotification(ON_SHUFFLE_CHANGED_NOTIFIACATON, shuffle);
        }
    }

    /**
     * currentItemIndex becomes -1 when the item is null or not in the original list.
     */
    public void setCurrentItem(MediaPlayerItem currentItem) {
        this.currentItem = currentItem;

        if (this.currentItem == null) {
            NLog.i("", "");
        }

        currentItemIndex = mediaPlayerItemList.indexOf(this.currentItem);
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * Returns the list itself; changing it directly bypasses the shuffled copy and leaves the
     * cached ends stale.
     */
    public final ArrayList<MediaPlayerItem> getOriginalMediaPlayerItemList() {
        return mediaPlayerItemList;
    }

    private ArrayList<MediaPlayerItem> playList() {
        if (shuffle) {
            return shuffledList;
        }
        else {
            return mediaPlayerItemList;
        }
    }

    /**
     * Must run after any change to either list so hasNext, hasPrevious and wrap-around see the
     * current ends.
     */
    private void updateEnds() {
        ArrayList<MediaPlayerItem> list = playList();
        if (list == null || list.isEmpty()) {
            firstItem = null;
            lastItem = null;
        } else {
            firstItem = list.get(0);
            lastItem = list.get(list.size()-1);
        }
    }

    /**
     * Removes the item from both lists and recomputes the ends. Both ends are null if the active
     * list becomes empty.
     */
    public void removeItem(MediaPlayerItem mediaPlayerItem) {
        if (shuffledList != null) {
            shuffledList.remove(mediaPlayerItem);
        }

        if (mediaPlayerItemList != null) {
            mediaPlayerItemList.remove(mediaPlayerItem);
        }

        // Outside shuffle mode any leftover shuffled order is discarded before the ends are taken
        // from the original list.
        if (isShuffle()) {
            updateEnds();
        }
        else {
            shuffledList = null;
            updateEnds();
        }

    }

    // Parcelable

    public static final Parcelable.Creator<MediaPlayerPlayList> CREATOR = new Parcelable.Creator<MediaPlayerPlayList>()
    {
        public MediaPlayerPlayList createFromParcel(Parcel in) {
            return new MediaPlayerPlayList(in);
        }

        public MediaPlayerPlayList[] newArray(int size) {
            return new MediaPlayerPlayList[size];
        }
    };

    public MediaPlayerPlayList() {
        mediaPlayerItemList = new ArrayList<MediaPlayerItem>();
    }

    public MediaPlayerPlayList(Parcel in) {

        // Fields are read in the order writeToParcel writes them: index, shuffle flag, repeat
        // flag, the two counted item arrays, then the repeat mode.
        currentItemIndex = in.readInt();

        shuffle = in.readInt() == 1;
        mediaListRepeat = in.readInt() == 1;

        {
            // A zero count means no array follows, and the list stays empty.
            mediaPlayerItemList = new ArrayList<>();
            if (in.readInt() > 0) {
                Parcelable[] itemArray = in.readParcelableArray(MediaPlayerItem.class.getClassLoader());
                for (Parcelable parcelable : itemArray) {
                    mediaPlayerItemList.add((MediaPlayerItem)parcelable);
                }
            }
        }

        {
            // When shuffle is on but the shuffled count is zero, an empty list is still created,
            // so playList never returns null for a shuffled playlist.
            if (in.readInt() > 0) {
                shuffledList = new ArrayList<>();
                Parcelable[] itemArray = in.readParcelableArray(MediaPlayerItem.class.getClassLoader());
                for (Parcelable parcelable : itemArray) {
                    shuffledList.add((MediaPlayerItem)parcelable);
                }
            }
            else if (shuffle) {
                shuffledList = new ArrayList<>();
            }
        }

        // A code other than 0, 1 or 2 keeps the field's default, REPEAT_MODE_NONE.
        int rMode = in.readInt();
        if (rMode == 0){
            mRepeatMode = REPEAT_MODE.REPEAT_MODE_NONE;
        }
        else if (rMode == 1) {
            mRepeatMode = REPEAT_MODE.REPEAT_MODE_ONE;
        }
        else if (rMode == 2) {
            mRepeatMode = REPEAT_MODE.REPEAT_MODE_ALL;
        }

        // The saved index is a position in the original list; one outside it leaves no current item.
        if (currentItemIndex >= 0 && currentItemIndex < mediaPlayerItemList.size()) {
            currentItem = mediaPlayerItemList.get(currentItemIndex);
        }
        // Ends come from the active order, so a shuffled playlist gets back its shuffled first and
        // last items.
        updateEnds();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * currentItemIndex is written as stored, so it is the original-list position that the reader
     * uses to pick currentItem.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(currentItemIndex);

        out.writeInt(shuffle ? 1: 0);
        out.writeInt(mediaListRepeat ? 1: 0);

        if (mediaPlayerItemList != null) {
            int size = mediaPlayerItemList.size();
            out.writeInt(size);
            if (size > 0) {
                out.writeParcelableArray(mediaPlayerItemList.toArray(new MediaPlayerItem[size]), flags);
            }
        }
        else {
            out.writeInt(0);
        }

        if (shuffledList != null) {
            int size = shuffledList.size();
            out.writeInt(size);
            if (size > 0) {
                out.writeParcelableArray(shuffledList.toArray(new MediaPlayerItem[size]), flags);
            }
        } else {
            out.writeInt(0);
        }

        // These codes must match the ones decoded in MediaPlayerPlayList(Parcel).
        if (mRepeatMode == REPEAT_MODE.REPEAT_MODE_NONE){
            out.writeInt(0);
        }
        else if (mRepeatMode == REPEAT_MODE.REPEAT_MODE_ONE) {
            out.writeInt(1);
        }
        else if (mRepeatMode == REPEAT_MODE.REPEAT_MODE_ALL) {
            out.writeInt(2);
        }
    }

}

package com.peldavo.touchclass.lib;

/**
 * Result of KoreanTextMatcher.match: where the pattern was found, -1 when it was not.
 */
public class KoreanTextMatch {

    private final int mIndex;

    KoreanTextMatch(int index) {
        mIndex = index;
    }

    public boolean success() {
        return mIndex >= 0;
    }
}

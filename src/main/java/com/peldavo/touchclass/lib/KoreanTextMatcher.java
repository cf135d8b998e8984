package com.peldavo.touchclass.lib;

/**
 * Finds a pattern in a text where a lone consonant of the pattern (ㄱ, ㄴ, ...) also matches a
 * Hangul syllable that starts with it (초성검색): "ㄱㄴ" matches "가나다".
 */
public class KoreanTextMatcher {

    private static final char HANGUL_BEGIN = 0xAC00;
    private static final char HANGUL_END = 0xD7A3;
    private static final String CHOSEONG = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    private final String mPattern;

    public KoreanTextMatcher(String pattern) {
        mPattern = pattern;
    }

    public KoreanTextMatch match(String text) {
        if (mPattern == null || text == null) {
            return new KoreanTextMatch(-1);
        }
        int last = text.length() - mPattern.length();
        for (int start = 0; start <= last; start++) {
            int i = 0;
            while (i < mPattern.length() && charMatches(mPattern.charAt(i), text.charAt(start + i))) {
                i++;
            }
            if (i == mPattern.length()) {
                return new KoreanTextMatch(start);
            }
        }
        return new KoreanTextMatch(-1);
    }

    private static boolean charMatches(char p, char c) {
        if (p == c) {
            return true;
        }
        int choseong = CHOSEONG.indexOf(p);
        if (choseong >= 0 && c >= HANGUL_BEGIN && c <= HANGUL_END) {
            return (c - HANGUL_BEGIN) / (21 * 28) == choseong;
        }
        return false;
    }
}

/*
 * Static helpers that build display text: a localized badge description chosen by mode, a grouped
 * number, a spoken-style duration, hashtag markup rendered as colored HTML, and a query with regex
 * metacharacters backslash-escaped. The methods share no state and can be called in any order. The
 * ones that take a Context read their string resources through it.
 */
package com.peldavo.touchclass.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.peldavo.touchclass.R;

public class TCString {
    /**
     * Each known mode picks one format resource and fills it with _class. "ProfileEnd" returns its
     * resource without formatting, and any unknown mode yields an empty string. A null _mode
     * throws NullPointerException.
     */
    public static String getBadgeDescByMode(String _mode, String _class, Context _context) {
        return (_mode.equals("OpinionWrite"))? String.format(_context.getString(R.string.tc_badge_mode_opinionwrite), _class) :
                (_mode.equals("CommentWrite"))? String.format(_context.getString(R.string.tc_badge_mode_commentwrite), _class) :
                (_mode.equals("LikePush"))? String.format(_context.getString(R.string.tc_badge_mode_likepush), _class) :
                (_mode.equals("StorePush"))? String.format(_context.getString(R.string.tc_badge_mode_storepush), _class) :
                (_mode.equals("CommentReceive"))? String.format(_context.getString(R.string.tc_badge_mode_commentreceive), _class) :
                (_mode.equals("LikeReceive"))? String.format(_context.getString(R.string.tc_badge_mode_likereceive), _class) :
                (_mode.equals("StoreReceive"))? String.format(_context.getString(R.string.tc_badge_mode_storereceive), _class) :
                (_mode.equals("OCRegister"))? String.format(_context.getString(R.string.tc_badge_mode_ocregister), _class) :
                (_mode.equals("StudyStart"))? String.format(_context.getString(R.string.tc_badge_mode_studystart), _class) :
                (_mode.equals("ReplyWrite"))? String.format(_context.getString(R.string.tc_badge_mode_replywrite), _class) :
                (_mode.equals("ProfileEnd"))? _context.getString(R.string.tc_badge_mode_profile) :
                (_mode.equals("StudyDelay"))? String.format(_context.getString(R.string.tc_dadge_mode_studydelay), _class) : "";
    }

    public static String getNumberFormatterDecimal(String _value) {
        if (_value != null) {
            // "-" maps to "0"; any other value must parse as an int or NumberFormatException is
            // thrown. For example, "1234567" becomes "1,234,567" where the default locale groups
            // with commas.
            return (_value.equals("-"))? "0" : String.format("%,d", Integer.parseInt(_value));
        }

        return "0";
    }

    public static String convertReportTime(Context _context, int _sec) {
        // Example: 3725 seconds gives hour 1, min 2 (125 / 60) and sec 5.
        int hour = _sec / (60 * 60);
        int min = (_sec % (60 * 60)) / 60;
        int sec = (_sec % (60 * 60)) % 60;

        Resources res = _context.getResources();

        // Only leading zero units are dropped, so 3605 still prints 0 minutes between the hours
        // and seconds. A zero or negative total fails every test and prints zero seconds.
        if (hour > 0) {
            return String.format("%d%s %d%s %d%s", hour, res.getString(R.string.tc_hour), min, res.getString(R.string.tc_minute), sec, res.getString(R.string.tc_sec));
        } else if (min > 0) {
            return String.format("%d%s %d%s", min, res.getString(R.string.tc_minute), sec, res.getString(R.string.tc_sec));
        } else if (sec > 0) {
            return String.format("%d%s", sec, res.getString(R.string.tc_sec));
        } else {
            return String.format("0%s", res.getString(R.string.tc_sec));
        }
    }

    // Replaces <span ...> and </span> tags with colored <font> tags and renders the result as HTML.
    public static Spanned convertHashTag(String _tag) {
        char temp;
        String text = "";

        // The &nbsp; entity becomes a plain space before scanning, so it passes through as text.
        String str = _tag.replaceAll("&nbsp;", " ");
        int len = str.length();
        for(int i = 0; i < len; i++) {
            temp =  str.charAt(i);

            if (temp == '<') {
                String result = "";

                // Reading four characters after '<' needs at least five remaining from i. When
                // fewer remain, result stays empty and only the '<' is emitted.
                if (len - i > 4) {
                    result = "";
                    for(int j = 0; j < 4; j++) {
                        // Reading charAt(i + 1) while advancing i collects the four characters
                        // after '<' and leaves i on the last of them.
                        temp =  str.charAt(i + 1);
                        result = result + temp;
                        i += 1;
                    }
                }

                // Skips the rest of the opening tag up to '>', where the loop stops; the for
                // increment then steps past it. Without a closing '>', the rest of the text is
                // dropped.
                if ("span".equals(result.trim())) {
                    while(i < len) {
                        temp =  str.charAt(i);
                        if (temp == '>') {
                            break;
                        }

                        i += 1;
                    }

                    text = text + "<font color=#40C3BF>";
                } else if ("/spa".equals(result.trim())) {
                    while(i < len) {
                        temp =  str.charAt(i);
                        if (temp == '>') {
                            break;
                        }

                        i += 1;
                    }

                    text = text + "</font>";
                } else {
                    // Any other tag is re-emitted with its four consumed characters, so "<b>hi"
                    // passes through unchanged.
                    text = text + "<" + result;
                }
            } else {
                text = text + temp;
            }
        }

        // Raw newlines are collapsed by HTML rendering, so they are turned into break tags first.
        text = text.replaceAll("\n", "<br>");

        return Html.fromHtml(text);
    }

    /**
     * Backslash-escapes only the listed characters, so "a+b" becomes "a\+b"; every other character
     * is copied unchanged. A null query throws NullPointerException.
     */
    public static String changeSpecialCharacter(String _query) {
        StringBuilder builder = new StringBuilder();

        int len = _query.length();

        for (int i = 0; i < len; i++) {
            char c = _query.charAt(i);
            switch (c) {
                case '[':
                    builder.append("\\[");
                    break;
                case '^':
                    builder.append("\\^");
                    break;
                case '$':
                    builder.append("\\$");
                    break;
                case '?':
                    builder.append("\\?");
                    break;
                case '(':
                    builder.append("\\(");
                    break;
                case ')':
                    builder.append("\\)");
                    break;
                case '{':
                    builder.append("\\{");
                    break;
                case '}':
                    builder.append("\\}");
                    break;
                case '+':
                    builder.append("\\+");
                    break;
                case '*':
                    builder.append("\\*");
                    break;
                case '|':
                    builder.append("\\|");
                    break;
                default:
                    builder.append(c);
                    break;
            }
        }

        String text = builder.toString();

        // Trimming runs after escaping and removes leading and trailing whitespace only.
        return text.trim();
    }
}

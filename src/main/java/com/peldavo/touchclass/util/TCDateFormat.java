package com.peldavo.touchclass.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat for the server's date texts. parse reads the whole text and fails on anything
 * left over; parseDefault is the plain DateFormat parse, which reads the pattern from the start
 * and ignores the rest (e.g. "2020-03-01 10:00:00" with "yyyy-MM-dd").
 */
public class TCDateFormat extends SimpleDateFormat {

    public TCDateFormat(String pattern) {
        super(pattern);
    }

    public TCDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }

    @Override
    public Date parse(String source) throws ParseException {
        if (source == null)
            throw new ParseException("null", 0);
        ParsePosition pos = new ParsePosition(0);
        Date date = parse(source, pos);
        if (date == null || pos.getIndex() != source.length())
            throw new ParseException("Unparseable date: \"" + source + "\"", pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
        return date;
    }

    public Date parseDefault(String source) throws ParseException {
        if (source == null)
            throw new ParseException("null", 0);
        return super.parse(source);
    }
}

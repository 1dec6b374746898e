/*
 * Pulls candidate one-time codes out of the device's SMS inbox.
 */
package com.evteren.shuttle;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SmsReader {
    /**
     * The lookarounds match only a whole run of digits, so an 11-digit phone number gives nothing
     * rather than its first eight digits; \d here matches only ASCII 0-9.
     */
    private static final Pattern TOKEN = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    private final Context context;

    SmsReader(Context context) {
        this.context = context;
    }

    // The first group of 4 to 8 digits of each inbox message that has one, newest first.
    ArrayList<String> readTokens() {
        ArrayList<String> tokens = new ArrayList<>();
        // DEFAULT_SORT_ORDER sorts by date, newest first. Try-with-resources accepts a null
        // cursor, and that case gives an empty list.
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.BODY}, null, null, Telephony.Sms.Inbox.DEFAULT_SORT_ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                // String.valueOf turns a null body into "null", which has no digits and so adds no
                // token.
                Matcher matcher = TOKEN.matcher(String.valueOf(cursor.getString(0)));
                if (matcher.find()) {
                    tokens.add(matcher.group());
                }
            }
        }
        return tokens;
    }
}

package com.lantanix.android.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DBUtils {

    private static final String TAG = DBUtils.class.getSimpleName();

    public static final String DELIMITER = ",";

    /**
     * Converts a longs into a delimited string.
     * @return a delimited string.
     */
    public static String longsToString(Collection<Long> longs) {
        // Example: [1, 2, 3] becomes "1,2,3", and an empty collection becomes "".
        return TextUtils.join(DELIMITER, longs);
    }

    /**
     * Converts a delimited String to longs
     * @return a list of longs
     */
    public static List<Long> stringToLongs(String stringLongs) {
        List<Long> output = new ArrayList<Long>();
        // An empty string splits into no parts, so it yields an empty list.
        String[] splits = TextUtils.split(stringLongs, DELIMITER);
        for (String longString : splits) {
                Log.i(TAG, "longString:" + longString);
            // A part that is not a number throws NumberFormatException, and no partial list is
            // returned.
            long aLong = Long.parseLong(longString);
            output.add(aLong);
        }
        return output;
    }

    /**
     * Converts a collection of longs into an array of string
     * @param longs any collection of long
     * @return an of string format of longs
     */
    public static String[] longsToStrings(Collection<Long> longs) {
        // Gives string arguments in the same order as the collection, for use with
        // makePlaceholders.
        List<String> output = new ArrayList<String>();
        for (Long aLong : longs) {
            output.add(aLong.toString());
        }
        return output.toArray(new String[] {});
    }

    /**
    * Returns n placeholders in a string, for example "?,?" for n = 2. This is
    * useful in IN statement of queries.
    *
    * @param len
    *             number of place holder
    */
   public static String makePlaceholders(int len) {
       String out;
       // A len of zero or less gives an empty string.
       if (len < 1) {
           out = "";
       } else {
           String output = "";
           for (int i = 0; i < len - 1; i++) {
               output += "?,";
           }
           out = output += "?";
       }
       return out;
   }
}

/*
 * Input filter that accepts whatever the generic username filter accepts, plus the percent sign
 * and the at sign.
 */
package com.lantanix.android.util;

import android.text.LoginFilter;

public class EmailFilter extends LoginFilter.UsernameFilterGeneric {

    private static final String extraAllowed = "%@";

    @Override
    public boolean isAllowed(char c)
    {
        return super.isAllowed(c) || (extraAllowed.indexOf(c) != -1);
    }

}

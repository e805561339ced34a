/*
 * Inflates ht_tab_layout as a custom tab indicator and puts the given title in its textView. The
 * view is created with no parent, so the caller attaches it.
 */
package com.lantanix.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lantanix.android.R;

public class HTTabStyle {
    public static View getIndicator(Context cxt, CharSequence title) {
        View view = LayoutInflater.from(cxt).inflate(R.layout.ht_tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);

        return view;
    }
}

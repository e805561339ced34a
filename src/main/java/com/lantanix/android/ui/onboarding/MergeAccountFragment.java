/*
 * Reuses the login form with a merge layout: it shows an explanation naming the account email from
 * the arguments, adds a cancel button that acts as Back, and otherwise leaves validation and
 * submission to LoginFragment.
 */
package com.lantanix.android.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;

import org.jetbrains.annotations.Nullable;

public class MergeAccountFragment extends LoginFragment {
    public static final String EMAIL = "EMAIL";
    public static final String TAG =MergeAccountFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_merge_account, container, false);
        setUpViews(view);
        return view;
    }

    private void setUpViews(View view){
        Bundle bundle = getArguments();
        if(bundle != null) {
            String userEmail = bundle.getString(EMAIL);
            TextView info = (TextView)view.findViewById(R.id.merge_info);
            info.setText(String.format(getString(R.string.account_merge_info),userEmail));
            // Writing the last-username preference before super.setupViews lets the inherited
            // prefill fall back to this email, since newInstance here sets the raw bundle as
            // arguments rather than nesting it the way LoginFragment.newInstance does.
            Common.setSecurePref(HTApplication.getAppContext(), "PREF_LAST_USERNAME",userEmail);
        }
        view.findViewById(R.id.cancel).setOnClickListener(this);
        super.setupViews(view);
    }



    public static MergeAccountFragment newInstance(Bundle bundle) {
        MergeAccountFragment frag = new MergeAccountFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {
            case R.id.cancel:
                // Cancel triggers the activity's Back handling; the call then falls through to
                // super.onClick, which has no case for this id.
                getActivity().onBackPressed();
                break;
        }
        super.onClick(view);
    }
}

/*
 * Builds the expanded view of a sent batch on top of the base fragment's view. It fills the To
 * field with each recipient's email in list order, writes the locally stored user into the From
 * line, and hides the remind, save and reply buttons.
 */
package com.lantanix.android.ui.tracker;

import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.model.SRTSentBatch;
import com.lantanix.android.util.Util;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds a fragment rendering the extended view of a sent batch.
 */
public class SentBatchExpandedFragment extends BatchExpandedFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // The base view must exist first, because every child looked up below comes from it.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The cast throws ClassCastException if the inherited batch is not an SRTSentBatch, so
        // this fragment only suits sent batches.
        final SRTSentBatch sentBatch = (SRTSentBatch) batch;

        final ExpandableMultiRecipientTextView toRecipientView
                    = (ExpandableMultiRecipientTextView) view.findViewById(R.id.toRecipientTextView);

        final List<String> recipientEmails = new LinkedList<>();
        for (SRTSentBatch.Recipient recipient : sentBatch.getRecipients()) {
            recipientEmails.add(recipient.getEmail());
        }

        toRecipientView.setRecipients(recipientEmails);

        final TextView fromTextView = (TextView) view.findViewById(R.id.fromText);
        // The sender shown comes from the secure preference PREF_USER, not from the batch.
        final String localSender = Common.getSecurePref(HTApplication.getAppContext(), "PREF_USER");
        final Spanned fromTextSpanned = Util.htmlFormat(getResources().getString(R.string.srt_from_text), localSender);
        fromTextView.setText(Util.doubleBold(fromTextSpanned));

        // Remove not needed buttons in this use case.
        ((Button) view.findViewById(R.id.remindButton)).setVisibility(View.GONE);
        ((Button) view.findViewById(R.id.saveButton)).setVisibility(View.GONE);
        ((Button) view.findViewById(R.id.replyButton)).setVisibility(View.GONE);

        return view;
    }
}

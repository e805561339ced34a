/*
 * Adapter that lists share participants, one row each, showing the participant's email, an
 * acceptance status line, a profile image and the permission in a spinner the user cannot change.
 * getView inflates a row once and keeps its child views in an ItemHolder tag, so recycled rows are
 * rebound without further lookups. Images are requested from the optional image provider for each
 * bound row. A null participant list becomes an empty list, so both the adapter and
 * getParticipants work on the same non-null list.
 */
package com.lantanix.android.ui.share;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.ui.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParticipantListAdapter extends ArrayAdapter<SRTShare.Participant> {
    /**
     * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
     */
    private static class ItemHolder {
        CircleImageView icon;
        TextView mainText;
        TextView subText;
        Spinner spinner;
    }
    
    /**
     * Builds a new list of permission names in SRTShare.Permission.values() order on every call,
     * so spinner positions match that enum order.
     */
    private SpinnerAdapter getSpinnerAdapter() {
        List<String> resultList = new ArrayList<String>();
        for (SRTShare.Permission item : SRTShare.Permission.values()) {
            resultList.add(item.getName());
        }
        return new ArrayAdapter<String>(getContext(), R.layout.share_spinner_item, resultList);
    }

    /**
     * The same list handed to the superclass, so it holds exactly the items the adapter displays.
     */
    private final List<SRTShare.Participant> participants;
    private final ShareParticipantImageProvider imageProvider;

    public ParticipantListAdapter(Context context, int resource, 
            List<SRTShare.Participant> participantList,
            ShareParticipantImageProvider imageProvider) 
    {
        // Null is replaced by an empty list here and again below, so the adapter shows zero rows
        // instead of failing on a null list.
        super(context, resource, participantList == null ? Collections.<SRTShare.Participant>emptyList() : participantList);
        this.imageProvider = imageProvider;
        this.participants = participantList == null ? Collections.<SRTShare.Participant>emptyList() : participantList; 
    }

    /**
     * Reuses convertView when given and inflates only when it is null, then always rebinds every
     * field because a recycled row still shows the previous participant.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SRTShare.Participant item = getItem(position);

        final ItemHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.shared_member_row, null);

            holder = new ItemHolder();
            holder.icon = (CircleImageView)convertView.findViewById(R.id.member_icon);
            holder.mainText = (TextView)convertView.findViewById(R.id.main_text);
            holder.subText = (TextView)convertView.findViewById(R.id.sub_text);
            holder.spinner = (Spinner)convertView.findViewById(R.id.perm_spinner);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // The provider is optional; without one, the icon keeps whatever image the recycled row
        // last had.
        if (imageProvider != null) {
            imageProvider.requestImage(item.getEmail(), holder.icon);
        }
        holder.mainText.setText(item.getEmail());
        holder.subText.setText(getSubText(item));
        holder.spinner.setAdapter(getSpinnerAdapter());
        // The permission's ID is used as a spinner position, so IDs must equal each permission's
        // index in values() order.
        holder.spinner.setSelection(item.getPermission().getID());
        // Disabled so the spinner only displays the permission and cannot change it.
        holder.spinner.setEnabled(false);

        return convertView;
    }

    /**
     * Accepted participants get plain text; pending invites get the pending string styled italic
     * over its full length.
     */
    private SpannableString getSubText(SRTShare.Participant item) {
        SpannableString result;
        if (item.getAccepted()) {
            result = new SpannableString(getContext().getString(R.string.share_accepted));
        } else {
            result = new SpannableString(getContext().getString(R.string.share_invite_pending));
            result.setSpan(new StyleSpan(Typeface.ITALIC), 0,
                    getContext().getString(R.string.share_invite_pending).length(), 0);
        }
        return result;
    }

    /**
     * Returns the live list backing the adapter, never null, and not a copy.
     */
    public List<SRTShare.Participant> getParticipants() {
        return participants;
    }
}

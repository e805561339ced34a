/*
 * Builds a list tile for a folder share, showing an optional date header, an invite line that
 * counts the participants other than the logged-in user, the folder name, and separate joined and
 * not-joined lists. Rows are inflated once and their views are cached in an ItemHolder through the
 * view tag.
 */
package com.lantanix.android.ui.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TrackerTileSentShare {

    /**
     * When showHeader is false, the date header is hidden with GONE, so the space it would take
     * collapses.
     */
    public static View getView(Context context, final TrackerSentReceivedFragment.HandleTileResponse responseHandler,
                               SRTShare share, View convertView, boolean showHeader) {

        Resources resources = context.getResources();

        ItemHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.srt_tile_share_sent, null);

            holder = new ItemHolder();
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // consume the click so the parent list item doesn't handle it
                }
            });
            holder.senderTitle = (TextView) convertView.findViewById(R.id.senderTitle);
            holder.folderName = (TextView) convertView.findViewById(R.id.folderName);
            holder.joined = (TextView) convertView.findViewById(R.id.joinedText);
            holder.notJoined = (TextView) convertView.findViewById(R.id.notJoinedText);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        if (showHeader) {
            holder.header.setText(Util.getFormattedDate(context, share.getTime(), true));
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        // title
        final SRTShare.Participant me = share.getParticipant(Common.getLoggedInUsername(context));
        // The participant list is copied into a new ArrayList, so removing the logged-in user
        // leaves the share's own list unchanged. remove(me) matches by equals, and it removes
        // nothing when that user is not found in the list.
        List<SRTShare.Participant> participants = new ArrayList<SRTShare.Participant>(share.getParticipants());
        participants.remove(me);

        final String inviteFormat = resources.getString(R.string.srt_tile_sent_invite);
        // otherCount chooses the plural form. For example, four participants including the user
        // give otherCount 3.
        final int otherCount = participants.size();

        CharSequence inviteText = Util.htmlFormat(inviteFormat, resources.getQuantityString(
                R.plurals.people, otherCount, otherCount));
        holder.senderTitle.setText(inviteText);

        // folder name
        holder.folderName.setText(share.getFolderName());

        // join / not joined
        StringBuilder strBuilderJoined = new StringBuilder();
        StringBuilder strBuilderNotJoined = new StringBuilder();

        boolean firstItemJoined = true;
        boolean firstItemNotJoined = true;
        for (SRTShare.Participant participant : participants) {
            // An accept timestamp of 0 is treated as not yet joined. Any other value counts as
            // joined and is formatted as that participant's join date.
            if (participant.getAcceptTS() == 0) {
                // not yet joined
                if (firstItemNotJoined) {
                    firstItemNotJoined = false;
                } else {
                    // A newline is added before every entry except the first, so two pending
                    // participants give "A…\nB…" with no leading blank line.
                    strBuilderNotJoined.append("\n");
                }
                strBuilderNotJoined.append(resources.getString(R.string.has_not_joined,
                        participant.getDisplayableName()));
            } else {
                if (firstItemJoined) {
                    firstItemJoined = false;
                } else {
                    strBuilderJoined.append("\n");
                }
                strBuilderJoined.append(resources.getString(R.string.has_joined,
                        participant.getDisplayableName(), Util.getFormattedDate(context,
                        participant.getAcceptTS(), false)));
            }
        }
        holder.joined.setText(strBuilderJoined);
        // A group with no participants has its view hidden, so an empty list takes no space in the
        // tile.
        holder.joined.setVisibility(strBuilderJoined.length() > 0 ? View.VISIBLE : View.GONE);
        holder.notJoined.setText(strBuilderNotJoined);
        holder.notJoined.setVisibility(strBuilderNotJoined.length() > 0 ? View.VISIBLE : View.GONE);


        return convertView;
    }

    private static class ItemHolder {
        public TextView header;
        public TextView senderTitle;
        public TextView folderName;
        public TextView joined;
        public TextView notJoined;
    }
}

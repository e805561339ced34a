/*
 * Static helpers that build localized tile titles and sent-batch descriptions from the
 * application's resources and plural strings.
 */
package com.lantanix.android.ui.tracker;

import android.content.res.Resources;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.model.SRTSentBatch;
import com.lantanix.android.util.Util;

import java.util.List;

public class TrackerUtil {

    /**
     * The count is formatted into the shortened-sender string, and it also chooses a plural word
     * from files_unenumerated, which gets no count argument. The two parts are joined with a
     * single space.
     */
    public static String generateTitleForReceivedBatch(int fileCount) {
        Resources r = HTApplication.getAppContext().getResources();

        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(r
                .getString(R.string.srt_tile_received_sender_shortened, fileCount))
                .append(' ')
                .append(r.getQuantityString(R.plurals.files_unenumerated, fileCount));

        return titleBuilder.toString();
    }

    /**
     * The count is used twice, once to choose the plural form and once as its argument. The
     * resulting phrase is then inserted into the srt_tile_sent_shortened format.
     */
    public static String generateTitleForSentBatch(int fileCount) {
        String fileCountStr = HTApplication.getAppContext().getResources().getQuantityString(
                R.plurals.files, fileCount, fileCount);
        String shortenedTitleFormat = HTApplication.getAppContext()
                .getResources().getString(R.string.srt_tile_sent_shortened);
        return String.format(shortenedTitleFormat, fileCountStr);
    }

    /**
     * Needs at least one recipient, because every branch reads the first one. Exactly one
     * recipient uses the single-recipient format. Any other count uses the format that shows the
     * first recipient plus the others, so four recipients give the first name plus a "more people"
     * phrase for 3.
     */
    public static CharSequence getSentText(Resources resources, SRTSentBatch batch) {

        List<SRTSentBatch.Recipient> recipients = batch.getRecipients();
        int fileCount = batch.getBatchFiles().size();

        String fileCountStr = resources.getQuantityString(R.plurals.files, fileCount, fileCount);

        String sentFormat;
        CharSequence sentText;

        switch (recipients.size()) {
            case 1:
                // single recipient
                sentFormat = resources.getString(R.string.srt_tile_sent_1recip);
                sentText = Util
                        .htmlFormat(sentFormat, recipients.get(0).getDisplayableName(), fileCountStr);
                break;

            default:
                // first recipient plus a count of the others
                sentFormat = resources.getString(R.string.srt_tile_sent_2recips);
                int otherCount = recipients.size() - 1; // we want other recipients (ie 2 more)
                String otherCountStr = resources.getQuantityString(R.plurals.more_people,
                        otherCount, otherCount);
                sentText = Util.htmlFormat(sentFormat, recipients.get(0).getDisplayableName(),
                        otherCountStr, fileCountStr);
                break;
        }

        return sentText;
    }

}

/*
 * Builds and binds the list row for a received batch that holds several files, and creates the
 * expanded detail fragment for such a batch. getView inflates a row or reuses a recycled one
 * through an ItemHolder stored in its tag. It then runs a fixed series of setup steps that fill
 * the header, thumbnails, sender line, message, download and expiry text, buttons, tile click and
 * password marker from the batch. Every user action is passed to the caller's HandleTileResponse,
 * and nothing here keeps state between calls. Because rows are recycled, each step sets a view
 * both when it applies and when it does not, so no value is left over from the batch the row
 * showed before.
 */
package com.lantanix.android.ui.tracker;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.util.Util;

import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class TrackerTileReceivedBatchMulti {

    public static View getView(final Context context,
            final TrackerSentReceivedFragment.HandleTileResponse responseHandler,
            final SRTReceivedBatch batch, View convertView, boolean showHeader) {
        ItemHolder holder;

        // A null convertView means a new row is inflated and its child views are looked up once; a
        // reused row gets them from its tag instead of calling findViewById again.
        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.srt_tile_batch_received_multi, null);
            holder = setUpItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // setUpDownloadText runs before setUpExpireIndicator and decides whether the indicator is
        // visible; the indicator step then sets its times whether or not it is shown.
        setUpHeader(context, batch, showHeader, holder);
        setUpThumbnail(context, batch, holder);
        setUpSenderTitle(batch, holder);
        setUpMessage(batch, holder);
        setUpDownloadText(batch, holder);
        setUpViewButton(batch, holder, responseHandler);
        setUpSaveButton(batch, holder, responseHandler);
        setUpGeneralTileView(batch, convertView, responseHandler);
        setUpExpireIndicator(batch, holder);
        setUpPasswordProtectedText(batch, holder);

        return convertView;
    }

    private static void setUpPasswordProtectedText(SRTReceivedBatch batch, ItemHolder holder) {
        // A batch without a password hides the marker entirely. One that has a password shows a
        // closed lock until the password has been verified once, and an open lock after that.
        if (batch.requiresPassword()) {
            holder.passwordProtected.setVisibility(View.VISIBLE);
            int drawableId = R.drawable.icon_small_lock_light_gray;
            if (batch.passwordOnceVerified()) {
                drawableId = R.drawable.icon_lock_open_light_gray;
            }

            Drawable drawable = HTApplication.getAppContext().getResources()
                    .getDrawable(drawableId);
            holder.passwordProtected.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,
                    null);
        } else {
            holder.passwordProtected.setVisibility(View.GONE);
        }
    }

    private static void setUpExpireIndicator(SRTReceivedBatch batch, ItemHolder holder) {
        // A batch used up by downloads is forced to show as expired; any other batch gets its
        // creation and expiration times so the indicator can show how much time is left.
        if (batch.isExpiredByDownloads()) {
            holder.expireIndicator.forceExpired();
        } else {
            holder.expireIndicator.setSentTime(batch.getCreationTime());
            holder.expireIndicator.setExpirationTime(batch.getExpirationTime());
        }
    }

    private static void setUpGeneralTileView(final SRTReceivedBatch batch, View convertView,
            final TrackerSentReceivedFragment.HandleTileResponse responseHandler) {
        // Tapping anywhere on the tile does the same as the view button: it asks the handler to
        // expand the tile under a title built from the file count and records an analytics event.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String shortenedTitle = TrackerUtil.generateTitleForReceivedBatch(batch
                        .getBatchFiles().size());
                responseHandler.requestExpandTile(shortenedTitle, batch);
                AnalyticsManager.getInstance().trackEvent("tracker/received/filesdetails");
            }
        });
    }

    private static void setUpSaveButton(final SRTReceivedBatch batch, ItemHolder holder,
            final TrackerSentReceivedFragment.HandleTileResponse responseHandler) {
        // shouldShowButton hides the button for expired or deleted batches. The click listener is
        // attached only when the button is visible, so a recycled row whose button is hidden can
        // keep the listener from its earlier batch.
        int visibility = shouldShowButton(batch);
        holder.saveButton.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            holder.saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    responseHandler.requestSaveFile(batch);
                }
            });
        }
    }

    private static void setUpViewButton(final SRTReceivedBatch batch, ItemHolder holder,
            final TrackerSentReceivedFragment.HandleTileResponse responseHandler) {
        int visibility = shouldShowButton(batch);
        holder.viewButton.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            holder.viewButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String shortenedTitle = TrackerUtil
                            .generateTitleForReceivedBatch(batch.getBatchFiles().size());
                    responseHandler.requestExpandTile(shortenedTitle, batch);
                    AnalyticsManager.getInstance().trackEvent("tracker/received/filesdetails");
                }
            });
        }
    }

    private static void setUpDownloadText(SRTReceivedBatch batch, ItemHolder holder) {
        String text;
        // Holds a color resource id, not a color, until it is resolved through getColor in each
        // branch.
        int textColor = R.color.text_warning;

        final Resources resources = HTApplication.getAppContext().getResources();
        int fileCount = batch.getBatchFiles().size();
        // A deleted batch shows only a plural deletion notice in the warning color, and its expiry
        // indicator is hidden.
        if (batch.getStatus() == SRTBatch.BatchStatus.DELETED) {
            text = resources.getQuantityString(R.plurals.these_files_have_been_deleted, fileCount);
            textColor = resources.getColor(R.color.text_warning);
            holder.expireIndicator.setVisibility(View.GONE);
        } else {
            int numDownloads = batch.getDownloadCount();
            String downloadText;
            String expiredText = null;
            // With, for example, 3 files and 2 downloads, the plural form for 3 is chosen and
            // formatted with (2, 3); with 0 downloads a fixed "not downloaded" string is used
            // instead.
            if (numDownloads > 0) {
                downloadText = resources.getQuantityString(R.plurals.downloaded_of_total,
                        fileCount, numDownloads, fileCount);
            } else {
                downloadText = resources.getString(R.string.not_downloaded);
            }
            if (batch.isExpiredByDownloads()) {
                // Display 'Expired'
                expiredText = resources.getString(R.string.expired);
            } else {
                // For a batch not yet expired by downloads, the expiry text comes from the
                // expiration and creation times; if it is null, the download text is shown on its
                // own.
                expiredText = Util.createFileExpirationText(batch.getExpirationTime(),
                        batch.getCreationTime(), fileCount);
            }
            if (expiredText != null) {
                text = downloadText + ". " + expiredText;
            } else {
                text = downloadText;
            }
            // The text color is OK only when the batch reports the OK download style, and the
            // warning color otherwise.
            textColor = resources
                    .getColor(batch.getDownloadStringStyle() == SRTBatch.StringStyle.OK ? R.color.text_ok
                            : textColor);
            holder.expireIndicator.setVisibility(View.VISIBLE);
        }

        holder.downloadText.setText(text);
        holder.downloadText.setTextColor(textColor);
    }

    private static void setUpSenderTitle(SRTReceivedBatch batch, ItemHolder holder) {
        final Resources resources = HTApplication.getAppContext().getResources();
        String senderFormat = resources.getString(R.string.srt_tile_received_sender);
        int fileCount = batch.getBatchFiles().size();
        String filesText = resources
                .getQuantityString(R.plurals.files, fileCount, fileCount);
        String senderName = batch.getSenderName();
        // Falls back to the sender's email when the sender name is empty; the name is expected to
        // be non-null.
        if (senderName.isEmpty()) {
            senderName = batch.getSenderEmail();
        }
        // Formats the sender and the plural file count (the plural form is picked by fileCount,
        // which is also the argument) into the sender format as HTML.
        holder.senderTitle.setText(Util.htmlFormat(senderFormat, senderName, filesText));
    }

    private static void setUpMessage(SRTReceivedBatch batch, ItemHolder holder) {
        String message = batch.getMessage();
        holder.message.setText(message);
        // The message must be non-null. An empty message hides the view, so no blank line is left
        // in the tile.
        holder.message.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static void setUpThumbnail(final Context context, final SRTReceivedBatch batch,
            final ItemHolder holder) {
        // Both thumbnail views are hidden, yet the strip still gets a fresh adapter over this
        // batch's files each time the row is bound.
        holder.thumbMain.setVisibility(View.GONE);
        holder.thumbList.setVisibility(View.GONE);
        holder.thumbList.setAdapter(new ThumbListAdapter(context, 0, batch.getBatchFiles()));
    }

    private static void setUpHeader(Context context, SRTReceivedBatch batch, boolean showHeader,
            ItemHolder holder) {
        // showHeader is decided by the caller. When it is set, the batch time is shown as a
        // formatted date above the tile; otherwise the header is removed from the layout.
        if (showHeader) {
            holder.header.setText(Util.getFormattedDate(context, batch.getTime(), true));
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }
    }

    private static ItemHolder setUpItemHolder(View convertView) {
        ItemHolder holder = new ItemHolder();
        holder.header = (TextView) convertView.findViewById(R.id.header);
        holder.thumbMain = (ImageView) convertView.findViewById(R.id.thumbMain);
        holder.thumbList = (TwoWayView) convertView.findViewById(R.id.thumbList);
        holder.senderTitle = (TextView) convertView.findViewById(R.id.senderTitle);
        holder.message = (TextView) convertView.findViewById(R.id.message);
        holder.downloadText = (TextView) convertView.findViewById(R.id.downloadText);
        holder.viewButton = (Button) convertView.findViewById(R.id.viewButton);
        holder.saveButton = (Button) convertView.findViewById(R.id.saveButton);
        holder.expireIndicator = (ExpireTimeIndicatorView) convertView
                .findViewById(R.id.expireIndicator);
        holder.passwordProtected = (TextView) convertView.findViewById(R.id.password_protected);
        return holder;
    }

    public static Fragment getExpandedTileFragment(SRTReceivedBatch batch) {
        // Hands the batch to the new fragment through a setter rather than through constructor
        // arguments.
        ReceivedBatchExpandedFragment expanded = new ReceivedBatchExpandedFragment();
        expanded.setBatch(batch);
        return expanded;
    }

    private static class ItemHolder {
        TextView header;
        ImageView thumbMain;
        TwoWayView thumbList;
        TextView senderTitle;
        TextView message;
        TextView downloadText;
        Button viewButton;
        Button saveButton;
        ExpireTimeIndicatorView expireIndicator;
        TextView passwordProtected;
    }

    /**
     * Resource id 0 is passed because getView builds its ImageView in code and never inflates a
     * layout.
     */
    private static class ThumbListAdapter extends ArrayAdapter<SRTBatch.File> {

        public ThumbListAdapter(Context context, int resource, List<SRTBatch.File> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            // New thumbnails are square and center-cropped, with both sides set from the
            // tile_thumblist_size dimension; recycled views keep the layout they were given when
            // first built.
            if (imageView == null) {
                imageView = new ImageView(getContext());

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                int thumblistSize = getContext().getResources().getDimensionPixelSize(
                        R.dimen.tile_thumblist_size);
                TwoWayView.LayoutParams layoutParms = new TwoWayView.LayoutParams(
                        thumblistSize, thumblistSize);
                imageView.setLayoutParams(layoutParms);
            }

            SRTBatch.File file = getItem(position);
            file.getId();

            return imageView;
        }
    }

    /**
     * Returns a visibility constant directly: GONE when the batch has expired or been deleted, and
     * VISIBLE otherwise.
     */
    private static int shouldShowButton(SRTReceivedBatch batch) {
        return batch.isExpired() || batch.getStatus() == SRTBatch.BatchStatus.DELETED ? View.GONE
                : View.VISIBLE;
    }
}

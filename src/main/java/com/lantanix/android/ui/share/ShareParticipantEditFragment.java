/*
 * Shows one participant of a shared folder and lets the user change their permission, resend a
 * pending invitation or remove them. The folder id, participant id and email travel in the
 * fragment arguments; onCreateView covers the content with a progress overlay, registers mCallback
 * with the host activity and asks it for the folder's participants. When the list arrives, the
 * participant with the matching email is picked and the views are bound, or the fragment pops
 * itself if there is none. Permission taps, the resend link and the remove button all call the
 * activity, and their results come back through mCallback, which toggles the overlay and shows
 * errors.
 */
package com.lantanix.android.ui.share;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * edit participant screen
 */
public class ShareParticipantEditFragment extends Fragment {
    private static final String TAG = ShareParticipantEditFragment.class.getSimpleName();
    /**
     * Bundle keys written by createInstance and read by extractFragmentArguments; both sides must
     * use the same constants.
     */
    private static final String ARG_FOLDER_ID = "folder_id";
    private static final String ARG_PARTICIPANT_ID = "participant_id";
    private static final String ARG_PARTICIPANT_EMAIL = "participant_email";

    /**
     * Set in onAttach only when the host is a ShareComposerActivity; onCreateView and every server
     * call rely on it being set, so the host must be that activity.
     */
    private ShareComposerActivity mActivity;

    private long mFolderId;
    private String mParticipantId;
    /**
     * The email is the key matched against the server's participant list; the participant id only
     * appears in log lines here.
     */
    private String mParticipantEmail;

    private PermissionController mPermissionViewsController;
    private TextView mInvitationStatus;
    /**
     * Copied from the participant in setParticipant and used to seed PermissionController; the
     * controller then keeps its own separate current value.
     */
    private SRTShare.Permission mPermission;
    /**
     * Stays null until the participant list arrives and contains a matching email; the content
     * init methods dereference it without checks.
     */
    private SRTShare.Participant mParticipant;
    private View mInvitationStatusPanel;

    /**
     * Looked up in onCreateView before any callback can toggle them, since
     * show/hideProgressOverlay assume both are non-null.
     */
    private View mProgressOverlay;
    private View mContentPanel;


    /**
     * Values go through arguments rather than fields so the framework can restore them when it
     * recreates the fragment.
     */
    public static ShareParticipantEditFragment createInstance(long folderId, String participantId,
            String participantEmail) {
        ShareParticipantEditFragment f = new ShareParticipantEditFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_FOLDER_ID, folderId);
        args.putString(ARG_PARTICIPANT_ID, participantId);
        args.putString(ARG_PARTICIPANT_EMAIL, participantEmail);

        f.setArguments(args);
        return f;
    }

    /**
     * Fragment's life cycle methods (beg) *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extractFragmentArguments();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof ShareComposerActivity) {
            mActivity = (ShareComposerActivity)activity;
        }
    }

    /**
     * With no arguments the fields keep their defaults (0 and null).
     */
    private void extractFragmentArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mFolderId = args.getLong(ARG_FOLDER_ID);
            mParticipantId = args.getString(ARG_PARTICIPANT_ID);
            mParticipantEmail = args.getString(ARG_PARTICIPANT_EMAIL);

            Log.d(TAG,
                  String.format("Args folderId:%d participantId:%s", mFolderId, mParticipantId));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_share_participant_edit, container, false);

        initProgressOverlay(root);
        // true hides the content panel, because nothing is bound to it until the participant is
        // known.
        showProgressOverlay(true);

        // The listener is registered before the request so the participant results reach this
        // fragment's callback.
        mActivity.setShareListener(mCallback);
        // get current folder participants from server
        mActivity.getShareParticipants();

        return root;
    }

    /**
     * Fragment's life cycle methods (end) *
     */

    private ShareComposerActivity.IShareCallback mCallback = new ShareComposerActivity.IShareCallback() {
        // Started events show the overlay and finished events hide it; failures show the server
        // error in an alert.
        @Override
        public void onFolderShareStarted() { }

        @Override
        public void onFolderShareSuccess() {
            showMessage(getString(R.string.share_invitation_resent));
        }

        @Override
        public void onFolderShareFailure(HTServerException e) {
            Util.showSimpleAlertDialogFragment(e);
        }


        @Override
        public void onFolderChangeRequireLoginSuccess() { }

        @Override
        public void onFolderChangeRequireLoginFailure(HTServerException e) {
            Util.showSimpleAlertDialogFragment(e);
        }

        @Override
        public void onGetFolderParticipantsStarted() {
            // Content is hidden again because a reload can rebind it.
            showProgressOverlay(true);
        }

        @Override
        public void onGetFolderParticipantsSuccess(HTFolder folder, Collection<SRTShare.Participant> participants) {
            // The first participant whose email equals the argument email wins; with no match
            // mParticipant keeps its earlier value.
            for (SRTShare.Participant participant : participants) {
                if (mParticipantEmail.equals(participant.getEmail())) {
                    setParticipant(participant);
                    break;
                }
            }
            // Runs even without a match, because initContentViews is what pops the fragment off
            // the back stack in that case; the early return then leaves the overlay up.
            initContentViews(getView());
            if (mParticipant == null) {
                // the fragment is closing, no views to update
                return;
            }
            hideProgressOverlay();

            updateViews();
        }

        @Override
        public void onGetFolderParticipantsFailure(HTServerException e) {
            hideProgressOverlay();
            Util.showSimpleAlertDialogFragment(e);
        }


        @Override
        public void onFolderAccessChangeStarted() {
            // false keeps the current content visible beneath the overlay while the server applies
            // the change.
            showProgressOverlay(false);
        }

        @Override
        public void onFolderAccessChangeSuccess(SRTShare.Participant participant) {
            hideProgressOverlay();
        }

        @Override
        public void onFolderAccessChangeFailure(HTServerException e) {
            hideProgressOverlay();
            // Puts the radio buttons back to the permission that was checked before the failed
            // tap.
            mPermissionViewsController.restorePreviousPermission();

            Util.showSimpleAlertDialogFragment(e);
        }


        @Override
        public void onFolderAccessRemoveStarted() {
            showProgressOverlay(false);
        }

        @Override
        public void onFolderAccessRemoveSuccess() {
            // Only the overlay is hidden; the screen stays open after a removal.
            hideProgressOverlay();
        }
    };

    /**
     * Binds every content view; all the init methods below assume mParticipant is non-null, so
     * they run only in the else branch.
     */
    private void initContentViews(View root) {
        if (mParticipant == null) {
            Log.w(TAG, String
                    .format("No participant found folderId:%d userId:%s, closing...", mFolderId,
                            mParticipantId));
            getFragmentManager().popBackStack();
        }
        else {
            initParticipantImage(root);
            initPermissionViewsController(root);
            initEmailView(root);
            initInvitationStatus(root);
            initRemoveButton(root);
            initInvitationStatusPanel(root);
        }
    }


    private void initParticipantImage(View root) {
        ImageView thumbnailView = (ImageView)root.findViewById(R.id.user_image);
        // The participant's email is the key the image provider loads and caches by.
        mActivity.getParticipantImageProvider().requestImage(mParticipant.getEmail(), thumbnailView);
    }


    private void initProgressOverlay(View root) {
        mProgressOverlay = root.findViewById(R.id.loading_progress_indicator_panel);
        mContentPanel = root.findViewById(R.id.content_panel);
    }

    /**
     * hideContent is true for participant loads and false for permission changes and removals,
     * which keep the content visible.
     */
    private void showProgressOverlay(boolean hideContent) {
        if (hideContent){
            mContentPanel.setVisibility(View.GONE);
        }
        mProgressOverlay.setVisibility(View.VISIBLE);
    }

    private void hideProgressOverlay() {
        mContentPanel.setVisibility(View.VISIBLE);
        mProgressOverlay.setVisibility(View.GONE);
    }

    private void initInvitationStatus(View root) {
        mInvitationStatus = (TextView)root.findViewById(R.id.user_invitation_status);
    }

    private void updateInvitationStatus() {
        // Accepted invitations show in normal type, pending ones in italics.
        if (hasParticipantAcceptedInvitation()) {
            mInvitationStatus.setText(R.string.share_accepted);
            mInvitationStatus.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        else {
            mInvitationStatus.setText(R.string.share_invite_pending);
            mInvitationStatus.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        }

        // Re-evaluates the remove button, because its visibility depends on the same accepted
        // flag.
        initRemoveButton(getView());
    }

    private void initInvitationStatusPanel(View root) {
        mInvitationStatusPanel = root.findViewById(R.id.invitation_status_panel);
        TextView invitationStatus = (TextView)root.findViewById(R.id.invitation_status);

        String invitationPending = getString(R.string.share_invitation_pending);

        SpannableStringBuilder ssb = new SpannableStringBuilder(invitationPending);
        String tapToResend = getString(R.string.share_tap_to_resend);
        // If the pending text already ends with the tap-to-resend text, nothing is appended and no
        // link is set, so the view keeps its layout text.
        if(!invitationPending.endsWith(tapToResend)) {
            ssb.append(tapToResend);
            // link to a distinct part of the TextView
            int spanStart = invitationPending.length();
            // The link covers only the appended part: for a 20-character pending text and a
            // 13-character tap text, the span runs from 20 to 33, exclusive at both ends.
            int spanEnd = spanStart + tapToResend.length();
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Log.d(TAG, "Resending invitation email: " + mParticipant.getEmail());
                    List<String> emails = new ArrayList<String>(1);
                    emails.add(mParticipant.getEmail());
                    String resendInvitationMessage = getActivity().getString(R.string.share_resend_invitation_message);
                    // Resends through the normal share call, with only this participant's email
                    // and the permission the screen shows. On success mCallback shows the
                    // "resent" toast.
                    mActivity.shareFolder(mFolderId, emails, resendInvitationMessage,
                            mPermissionViewsController.getCurrentPermission());
                    // Tracked on each tap, before the share result is known.
                    AnalyticsManager.getInstance().trackEvent("EVENT_SHARE_REINVITE");
                }
            }, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Paints the link range with the TextView's current text color.
            ssb.setSpan(new ForegroundColorSpan(invitationStatus.getCurrentTextColor()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            invitationStatus.setText(ssb);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            invitationStatus.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private boolean hasParticipantAcceptedInvitation() {
        return mParticipant.getAccepted();
    }

    /**
     * Looks the participant up by user id in the locally stored folder; returns null when the
     * folder has no participant list or no id matches.
     */
    private SRTShare.Participant getHTFolderParticipant(long folderId, String participantId) {
        HTFolder folder = HTFolderDBHelper.getHTFolder(folderId);

        List<SRTShare.Participant> participants = folder.getParticipants();
        if (participants != null) {
            for (SRTShare.Participant p : participants) {
                if (participantId.equals(p.getUserId())) {
                    return p;
                }
            }
        }

        return null;
    }

    private void initRemoveButton(View root) {
        Button removeButton = (Button)root.findViewById(R.id.remove_participant);
        // Only participants who accepted can be removed here; for pending ones the button is
        // hidden. This runs both from initContentViews and from every updateInvitationStatus.
        if(mParticipant != null && mParticipant.getAccepted()) {
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, String.format("Removing participant:%s folderId:%d", mParticipant.getEmail(), mFolderId));
                    // The outcome arrives through the onFolderAccessRemove callbacks.
                    mActivity.removeFolderAccess(mFolderId, mParticipant);
                }
            });
        } else {
            removeButton.setVisibility(View.GONE);
        }
    }

    private void initPermissionViewsController(View root) {
        mPermissionViewsController = new PermissionController();
        // Each radio button is registered with the permission it stands for; findPermissionForView
        // later maps a tapped button back through this map.
        mPermissionViewsController.addPermissionView(root, R.id.permission_read_only, SRTShare.Permission.READ_ONLY);
        mPermissionViewsController.addPermissionView(root, R.id.permission_write, SRTShare.Permission.READ_AND_EDIT);

        // Falls back to read-only when the participant carries no permission.
        SRTShare.Permission currentPermission = SRTShare.Permission.READ_ONLY;
        if(mPermission != null) {
             currentPermission = mPermission;
        }
        mPermissionViewsController.setCurrentPermission(currentPermission);
    }


    private void initEmailView(View root) {
        TextView emailView = (TextView)root.findViewById(R.id.user_email);
        // Shows the displayable name, not the raw email, even though the view is the email field.
        emailView.setText(mParticipant.getDisplayableName());
    }

    private void updateViews() {
        mPermissionViewsController.updateViews();
        // The resend panel is visible only while the invitation is still pending.
        mInvitationStatusPanel.setVisibility(hasParticipantAcceptedInvitation() ? View.GONE : View.VISIBLE);
        updateInvitationStatus();
    }

    private void showMessage(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Also copies the participant's permission into mPermission, which seeds the radio buttons.
     * null clears the participant but leaves mPermission unchanged.
     */
    public void setParticipant(SRTShare.Participant participant) {
        mParticipant = participant;
        if (mParticipant != null) {
            mPermission = mParticipant.getPermission();
            Log.d(TAG, String.format("Participant participant:%s permission:%s", mParticipant, mPermission));
        }
    }

    /**
     * Keeps the checked permission, the one before the last tap, and the radio buttons in step,
     * and sends each user change to the server.
     */
    private class PermissionController implements CompoundButton.OnCheckedChangeListener {
        private SRTShare.Permission mPermission;
        private Map<SRTShare.Permission, RadioButton> mViewPermissionMap = new HashMap<SRTShare.Permission, RadioButton>();
        /**
         * False while updateViews checks buttons itself, so programmatic changes are not taken for
         * user taps.
         */
        private boolean mListenOnChanges = true;
        /**
         * One level of undo, set on each user change and consumed by restorePreviousPermission
         * after a server failure.
         */
        private SRTShare.Permission mPreviousPermission;

        public PermissionController() { }

        public void addPermissionView(View root, int viewId, SRTShare.Permission permission) {
            RadioButton v = (RadioButton)root.findViewById(viewId);
            // Every registered button shares this one listener.
            v.setOnCheckedChangeListener(this);
            mViewPermissionMap.put(permission, v);
        }

        public void setCurrentPermission(SRTShare.Permission permission) {
            mPermission = permission;
        }

        public SRTShare.Permission getCurrentPermission(){ return mPermission; }

        public void updateViews() {
            if (mPermission != null) {
                // setChecked fires onCheckedChanged; without switching listening off, each refresh
                // would start another server update.
                mListenOnChanges = false;
                Set<SRTShare.Permission> keys = mViewPermissionMap.keySet();
                for (SRTShare.Permission permission : keys) {
                    mViewPermissionMap.get(permission).setChecked(permission.equals(mPermission));
                }
                mListenOnChanges = true;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The checked flag is not read; the new permission is whichever permission belongs to
            // the button that changed.
            if (mListenOnChanges) {
                mPreviousPermission = mPermission;
                mPermission = findPermissionForView(compoundButton);
                Log.d(ShareParticipantEditFragment.TAG, String.format("Permission change initialized for user:%s permission:%s folderId:%d", mParticipant.getEmail(), mPermission, mFolderId));
                // Rechecks the buttons so that exactly the one for the new permission is checked.
                updateViews();
                updatePermissionOnServer();
            }
        }

        /**
         * Does nothing when there is no saved value; clearing it after use means a second failure
         * cannot restore it again.
         */
        public void restorePreviousPermission() {
            if(mPreviousPermission != null){
                mPermission = mPreviousPermission;
                mPreviousPermission = null;
                updateViews();
            }
        }

        private void updatePermissionOnServer() {
            // The outcome arrives through the onFolderAccessChange callbacks, whose failure path
            // calls restorePreviousPermission.
            mActivity.changeFolderAccess(mFolderId, mParticipant, mPermission);
        }

        private SRTShare.Permission findPermissionForView(CompoundButton compoundButton) {
            for (Map.Entry<SRTShare.Permission, RadioButton> entry : mViewPermissionMap.entrySet()) {
                // Buttons are matched by view id; a button that was never registered ends in
                // IllegalStateException.
                if(entry.getValue().getId() == compoundButton.getId()) {
                    return entry.getKey();
                }
            }
            throw new IllegalStateException();
        }
    }
}

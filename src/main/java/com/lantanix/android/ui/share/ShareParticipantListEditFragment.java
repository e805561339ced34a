/*
 * Shows the participants of a shared folder and lets the user invite people, open one
 * participant's permission editor, or flip the folder's require-login switch. The host
 * ShareComposerActivity does the server work: onCreateView registers this fragment as its share
 * listener, onResume asks it for participants, and the outcome comes back through the
 * IShareCallback methods, which update the list and the visibility of the progress bar, list,
 * switch and invite button. When a load leaves no participants besides the logged-in user, the
 * invite dialog opens on its own unless the folder is already marked shared or a share has just
 * succeeded. Each switch change is sent to the activity, and the switch stays disabled until the
 * success or failure callback re-enables it according to PolicyShareControlVRI.
 */
package com.lantanix.android.ui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicyShareControlVRI;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Edit permissions for shared folder participants, add a new participant.
 */
public class ShareParticipantListEditFragment extends Fragment implements ShareComposerActivity.IShareCallback, CompoundButton.OnCheckedChangeListener, ShareParticipantsLoader.OnErrorListener {

    private static final String TAG = ShareParticipantListEditFragment.class.getSimpleName();

    /**
     * Set only in onAttach, and only when the host is a ShareComposerActivity; onCreateView,
     * onResume and the callbacks call methods on it, so the fragment must be hosted by that
     * activity.
     */
    private ShareComposerActivity mActivity;
    private Button invite;
    /**
     * Resolved from the same view id as bottomButtonContainer; this reference gets the click
     * handler, and the other one is shown and hidden.
     */
    private RelativeLayout inviteButton;
    private RelativeLayout bottomButtonContainer;
    private LinearLayout listViewContainer;
    private TextView dirName; // dir name
    private ToggleButton mToggleButton;
    private ProgressBar progressBar;
    private RelativeLayout switchContainer;
    private ListView participantListView;
    /**
     * Set after a successful share and never cleared here; it keeps an empty participant reload
     * from reopening the invite dialog automatically.
     */
    private boolean successfullyShared = false;
    private static final String ARG_FOLDER_ID = "folder_id";
    /**
     * Taken from the fragment arguments and handed to the participant edit fragment; stays 0 when
     * no arguments were set.
     */
    private long folderId;
    /**
     * Read from the host intent's folder_id extra, -1 when absent; used only to refresh the folder
     * after a successful share.
     */
    private long folderID;

    /**
     * Factory that stores the folder id in the arguments, so onCreate can read it back through
     * extractFragmentArguments.
     */
    public static ShareParticipantListEditFragment createInstance(long folderId) {
        ShareParticipantListEditFragment fragment = new ShareParticipantListEditFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_FOLDER_ID, folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extractFragmentArguments();
    }

    private void extractFragmentArguments() {
        Bundle args = getArguments();
        if (args != null) {
            folderId = args.getLong(ARG_FOLDER_ID);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof ShareComposerActivity) {
            mActivity = (ShareComposerActivity) activity;
        }
        // The intent id is read on every attach, before super.onAttach, independently of the
        // argument id.
        setFolderID(activity);
        super.onAttach(activity);
    }

    private void setFolderID(Activity activity) {
        folderID = activity.getIntent().getLongExtra("folder_id", -1);
        Log.d(TAG, "setting folder id: " + folderID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the participant edit fragment reloads the
        // list; the result arrives in onGetFolderParticipantsSuccess or
        // onGetFolderParticipantsFailure.
        mActivity.getShareParticipants();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_layout, container, false);

        findViews(rootView);
        attachListeners();
        setDirName();
        // Registers the listener before onResume makes the first participant request, so that
        // request's callbacks reach this fragment.
        mActivity.setShareListener(this);
        // Starts in the loading state: progress visible, bottom area, switch, invite button and
        // list hidden, until a participant callback replaces it.
        showLoading(true);

        return rootView;
    }

    /**
     * Opens the invite dialog unless the intent's folder_shared extra is true; when there are no
     * extras, or the extra is absent, the flag is false and the dialog opens.
     */
    private void setShareDialog() {
        boolean isShared = false;
        Bundle extra = mActivity.getIntent().getExtras();
        if (extra != null) {
            isShared = extra.getBoolean("folder_shared");
            Log.d(TAG, "setShareDialog | isShared: " + Boolean.toString(isShared));
        }
        if (!isShared) {
            openInviteDialog();
        }
    }

    private void setDirName() {
        Bundle extra = mActivity.getIntent().getExtras();
        if (extra != null) {
            dirName.setText(extra.getString("folder_name"));
        }
    }

    private void findViews(View rootView) {
        invite = (Button)rootView.findViewById(R.id.invite_button);
        dirName = (TextView)rootView.findViewById(R.id.directoryName);
        mToggleButton = (ToggleButton)rootView.findViewById(R.id.toggle_button);
        progressBar = (ProgressBar)rootView.findViewById(R.id.loading_progress_indicator);
        participantListView = (ListView)rootView.findViewById(R.id.shared_list_view);
        inviteButton = (RelativeLayout)rootView.findViewById(R.id.invite_button_container);
        listViewContainer = (LinearLayout)rootView.findViewById(R.id.participant_list_view_container);
        bottomButtonContainer = (RelativeLayout)rootView.findViewById(R.id.invite_button_container);
        switchContainer = (RelativeLayout)rootView.findViewById(R.id.shared_switch_container);
    }

    private void showListViewContainer(boolean value) {
        if (value) {
            listViewContainer.setVisibility(View.VISIBLE);
        }
        else {
            listViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the indicator shows only the bottom container; the require-login switch container
     * becomes visible again only through showEmptyList(false).
     */
    private void showLoadIndicator(boolean value) {
        if (value) {
            progressBar.setVisibility(View.VISIBLE);
            showBottomContent(false);
        }
        else {
            progressBar.setVisibility(View.GONE);
            showBottomContent(true);
        }
    }

    private void showInviteButton(boolean value) {
        if (value) { invite.setVisibility(View.VISIBLE); }
        else { invite.setVisibility(View.GONE); }
    }

    private void attachListeners() {
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInviteDialog();
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInviteDialog();
            }
        });

        mToggleButton.setOnCheckedChangeListener(this);

        participantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list adapter is a ParticipantListAdapter, so each item is a participant; its
                // id and email identify the row in the edit fragment.
                SRTShare.Participant participant = (SRTShare.Participant) adapterView.getItemAtPosition(position);
                String participantId = participant.getUserId();
                String participantEmail = participant.getEmail();
                showParticipantEditFragment(participantId, participantEmail);
            }
        });

        participantListView.setClickable(true);
    }

    /**
     * Hiding also hides the switch container, but showing leaves the switch's visibility
     * unchanged.
     */
    private void showBottomContent(boolean value) {
        if (value) { bottomButtonContainer.setVisibility(View.VISIBLE); }
        else {
            bottomButtonContainer.setVisibility(View.GONE);
            switchContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Loading and content are opposites: true shows the progress bar and hides the invite button
     * and list, and false reverses all three.
     */
    private void showLoading(boolean value) {
        showLoadIndicator(value);
        showInviteButton(!value);
        showListViewContainer(!value);
    }

    /**
     * Empty state shows only the invite button. Non-empty state shows the list, bottom container
     * and switch and hides the standalone invite button.
     */
    private void showEmptyList(boolean isEmpty) {
        if (isEmpty) {
            showLoadIndicator(false);
            showListViewContainer(false);
            showBottomContent(false);
            showInviteButton(true);
        }
        else {
            showLoadIndicator(false);
            showListViewContainer(true);
            showBottomContent(true);
            switchContainer.setVisibility(View.VISIBLE);
            showInviteButton(false);
        }
    }

    private void showParticipantEditFragment(String userID, String userEmail) {
        ShareParticipantEditFragment shareParticipantEditFragment = ShareParticipantEditFragment.createInstance( folderId, userID, userEmail);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Replaces the host's content frame and adds the change to the back stack, so Back returns
        // here and onResume reloads participants.
        fragmentTransaction.replace(R.id.content_frame, shareParticipantEditFragment).addToBackStack(null).setBreadCrumbTitle(getActivity().getTitle()).commit();
    }

    private void openInviteDialog() {
        // Passes the current participants' emails to the dialog; before any list has loaded, this
        // is an empty list.
        ShareAddParticipantDialogFragment dialog = ShareAddParticipantDialogFragment.createDialog(getCurrentParticipants());
        dialog.show(getFragmentManager(), ShareAddParticipantDialogFragment.class.getName());
    }

    @Override
    public void onFolderShareStarted() {
        // Swaps the invite button for the progress bar while the share request runs; a success or
        // failure callback changes the layout again.
        invite.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFolderShareFailure(HTServerException ex) {
        Log.d(TAG, String.format("onFolderShareFailure | errorCode: [%d] errorMessage: [%s] errorTitle: [%s]",
                ex.getErrorCode(), ex.getTitle(), ex.getMessage()));
        Util.showSimpleAlertDialogFragment(ex);

        showLoading(false);
        // Leaves the loading state, then chooses the empty or filled layout from what the list
        // already holds.
        showEmptyList(!hasParticipants());
    }

    private boolean hasParticipants() {
        // Null-safe, so the method returns false both before the first load and when the list is
        // empty.
        return participantListView != null && participantListView.getAdapter() != null && participantListView.getAdapter().getCount() > 0;
    }

    @Override
    public void onFolderShareSuccess() {
        Util.showSimpleAlertDialogFragment(getFragmentManager(), R.string.share_dialog_success_title, R.string.share_dialog_success_message, android.R.string.ok, null);
        PolicyShareControlVRI policy = PolicyManager.getInstance().getPolicy(PolicyShareControlVRI.class);
        Log.d(TAG, "Changing require login according to policy: " + policy.isEnabled());
        // Applies the policy's default require-login setting to the newly shared folder, then
        // reloads participants and refreshes the folder under the intent's id.
        mActivity.changeRequireLogin(policy.isEnabled());
        mActivity.getShareParticipants();
        mActivity.refreshFolder(folderID);
        // Marks the share as done so that an empty reload does not reopen the invite dialog.
        successfullyShared = true;
    }

    @Override
    public void onFolderChangeRequireLoginFailure(HTServerException ex) {
        Log.d(TAG, String.format("onFolderChangeRequireLoginFailure | errorCode: [%d] errorMessage: [%s] errorTitle: [%s]",
                ex.getErrorCode(), ex.getTitle(), ex.getMessage()));
        enableSwitchButtonAccordingToPolicy();
        // The failed change was the user's switch flip, so inverting the current state restores
        // the previous value without sending another request.
        initSwitchButton( ! mToggleButton.isChecked());
        Util.showSimpleAlertDialogFragment(ex);
    }

    @Override
    public void onFolderChangeRequireLoginSuccess() {
        // Re-enables the switch that onCheckedChanged disabled, but only if the policy allows user
        // override.
        enableSwitchButtonAccordingToPolicy();
    }

    @Override
    public void onGetFolderParticipantsStarted() {
    }

    @Override
    public void onGetFolderParticipantsSuccess(HTFolder folder, Collection<SRTShare.Participant> participants) {
        // Copies the collection so it can be filtered; the logged-in user is never shown or
        // counted.
        List<SRTShare.Participant> filteredList = removeCurrentlyLoggedInUser(new ArrayList<>(participants));

        if (filteredList.size() > 0) {
            showFilledListView(filteredList);
            // The switch is set from the folder's permissions before the policy decides whether it
            // can be changed.
            initSwitchButton(folder.getPermissions().requiresLogin);
            enableSwitchButtonAccordingToPolicy();
            showEmptyList(false);
        }
        else {
            showEmptyList(true);

            // The automatic invite dialog is offered only when no share has succeeded during this
            // fragment's life.
            if (! successfullyShared) {
                setShareDialog();
            }
        }
    }

    @Override
    public void onGetFolderParticipantsFailure(HTServerException ex) {
        Log.d(TAG, String.format("onGetFolderParticipantsFailure | errorCode: [%d] errorMessage: [%s] errorTitle: [%s]",
                ex.getErrorCode(), ex.getTitle(), ex.getMessage()));
        // Any failure to load participants falls back to the empty state, which leaves only the
        // invite button.
        showEmptyList(true);
        Util.showSimpleAlertDialogFragment(ex);
    }

    @Override
    public void onFolderAccessChangeStarted() {
    }

    @Override
    public void onFolderAccessChangeSuccess(SRTShare.Participant participant) {
    }

    @Override
    public void onFolderAccessChangeFailure(HTServerException ex) {
        Util.showSimpleAlertDialogFragment(ex);
    }

    @Override
    public void onFolderAccessRemoveStarted() {
    }

    @Override
    public void onFolderAccessRemoveSuccess() {
    }

    /**
     * Builds a new adapter on every load, so the list always matches the latest result;
     * getCurrentParticipants reads from this adapter.
     */
    private void showFilledListView(List<SRTShare.Participant> participants) {
        participantListView.setAdapter(new ParticipantListAdapter(getActivity(), R.layout.shared_member_row,
                participants, mActivity.getParticipantImageProvider()));

        showEmptyList(false);
    }

    private void initSwitchButton(boolean value) {
        // Removes the listener while setting the value, so a programmatic change does not reach
        // onCheckedChanged and send a require-login request.
        mToggleButton.setOnCheckedChangeListener(null);
        mToggleButton.setChecked(value);
        mToggleButton.setOnCheckedChangeListener(this);
    }

    private void enableSwitchButtonAccordingToPolicy() {
        PolicyShareControlVRI policy = PolicyManager.getInstance().getPolicy(PolicyShareControlVRI.class);
        // Whether the user may change require-login depends only on the policy's user-override
        // flag, not on the switch's current value.
        mToggleButton.setEnabled(policy.isUserOverride());
    }

    /**
     * Keeps participants whose email differs exactly, case-sensitively, from the logged-in
     * username; e.g. [a@x, me@x] with me@x logged in gives [a@x].
     */
    private List<SRTShare.Participant> removeCurrentlyLoggedInUser(List<SRTShare.Participant> participants) {
        List<SRTShare.Participant> participantsFilteredList = new ArrayList<>(participants.size());
        String loggedInUserEmail = Common.getLoggedInUsername(getActivity());
        for (SRTShare.Participant participant : participants) {
            if ( ! participant.getEmail().equals(loggedInUserEmail)) {
                participantsFilteredList.add(participant);
            }
        }

        return participantsFilteredList;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Disabled until the server answers, so the user cannot send overlapping changes; the
        // require-login callbacks re-enable it.
        mToggleButton.setEnabled(false);
        mActivity.changeRequireLogin(isChecked);
    }

    @Override
    public void onError(final HTServerException ex) {
        // Called by ShareParticipantsLoader on a failed server fetch; it shows the empty state and
        // a dismissible dialog with the exception message.
        showEmptyList(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_default_title)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setMessage(ex.getMessage());
        builder.create().show();
    }

    /**
     * Collects emails from the adapter's list, which already excludes the logged-in user; returns
     * an empty list when no adapter is set.
     */
    public ArrayList<String> getCurrentParticipants() {
        ArrayList<String> participants = new ArrayList<>();
        if (participantListView != null && participantListView.getAdapter() != null) {
            List<SRTShare.Participant> items = ((ParticipantListAdapter)participantListView.getAdapter()).getParticipants();
            for (SRTShare.Participant item : items) {
                participants.add(item.getEmail());
            }
        }
        return participants;
    }
}

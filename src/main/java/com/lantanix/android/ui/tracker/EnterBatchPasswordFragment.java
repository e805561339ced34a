package com.lantanix.android.ui.tracker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.operation.CheckBatchPasswordOperation;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;
import com.lantanix.android.util.RetainedDataWithCallback;
import com.lantanix.android.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Asks for a batch's password and checks it through CheckBatchPasswordRetainedData, so the result
 * is delivered through the retained data rather than to this fragment directly. After acceptance
 * it runs the action given to newInstance. The hosting Activity must implement
 * TrackerSentReceivedFragment.HandleTileResponse.
 */
public class EnterBatchPasswordFragment extends Fragment implements CheckBatchPasswordOperation.CheckBatchPasswordCallback, RetainedDataWithCallback.IRetainedDataCallbackProvider<CheckBatchPasswordOperation.CheckBatchPasswordCallback> {
    /**
     * Action codes for newInstance. ACTION_NO_ACTION (0) is also the fallback when no action is
     * stored.
     */
    public static final int ACTION_SHOW_DETAILS = 1;
    public static final int ACTION_PREVIEW_FILE = 2;
    public static final int ACTION_SAVE_FILE = 3;
    public static final int ACTION_SHOW_DETAILS_AND_PREVIEW = 4;
    private static final String TAG = EnterBatchPasswordFragment.class.getSimpleName();
    private static final String FRAGMENT_STATE = "fragment_state";
    private static final String KEY_BATCH_PARCELABLE = "com.lantanix.android.ui.tracker.KEY_BATCH_PARCELABLE";
    private static final String ACTION = "com.lantanix.android.ui.tracker.EnterBatchPasswordFragment.ACTION";
    /**
     * Local whitespace rejections and server rejections with code 158 both count toward this
     * limit.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int ACTION_NO_ACTION = 0;
    private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    /**
     * The handler for this fragment.
     */
    private final Handler handler = new Handler();
    /**
     * The password-protected batch.
     */
    private SRTBatch batch;
    /**
     * Number of failed password attempts.
     */
    private int retryCount = 0;
    private TrackerSentReceivedFragment.HandleTileResponse responseHandler;

    private TextView acquirePasswordText;
    private TextView passwordProtectedText;
    private EditText password;
    private ProgressBar progressBar;
    private Button continueButton;

    private int action = ACTION_NO_ACTION;

    /**
     * Factory method used to create a new instance of this object.
     *
     * @param action Future action to perform with the batch once the batch password has been verified and entered.
     * @return The newly created instance of this object.
     */
    public static EnterBatchPasswordFragment newInstance(int action) {
        final Bundle args = new Bundle(1);
        args.putInt(ACTION, action);

        final EnterBatchPasswordFragment fragment = new EnterBatchPasswordFragment();
        fragment.setArguments(args);

        return (fragment);
    }

    /**
     * Called when this Fragment is first attached to the Activity.  Will set up
     * the listener that handles feedback from the user.
     *
     * @param activity The Activity this Fragment is attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setUpResponseHandler(activity);
    }

    /**
     * Called to do the initial creation of a Fragment.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The batch comes only from saved state or setBatch. A fresh instance needs setBatch
        // before its view is created, or setUpViews leaves the layout's default text.
        restoreState(savedInstanceState);
    }

    /**
     * Called to create and draw the fragment’s UI.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_enter_batch_password, container, false);
        // This runs after restoreState, so the argument action replaces any action restored from
        // saved state whenever the view is created.
        fetchArguments();
        findViews(view);
        setUpViews();
        setUpListeners();
        return (view);
    }

    /**
     * If the activity has been recreated from a saved state, restore the fragment's state.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            restoreFragmentState(savedInstanceState);
        }
    }

    /**
     * Restore the fragment's state.
     */
    private void restoreFragmentState(Bundle savedInstanceState) {
        Log.d(TAG, "savedInstanceState: " + savedInstanceState);
        final Bundle state = savedInstanceState.getParcelable(FRAGMENT_STATE);
        Log.d(TAG, "fragment state: " + state);
        if (null != state) {
            batch = state.getParcelable(KEY_BATCH_PARCELABLE);
            // The ACTION key is reused inside the nested state bundle.
            action = state.getInt(ACTION, ACTION_NO_ACTION);
            Log.d(TAG, "restored batch: " + batch);
            Log.d(TAG, "restored action: " + action);
        }
    }

    /**
     * Fetch the arguments passed to this fragment, and if they exist, store them.
     */
    private void fetchArguments() {
        final Bundle args = getArguments();
        if (null != args) {
            action = args.getInt(ACTION, ACTION_NO_ACTION);
        }
    }

    /**
     * Called when the Fragment is no longer resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The check is discarded only when the fragment is really removed. During recreation it is
        // left in place so a pending result can still arrive.
        if (isRemoving()) {
            removeCurrentRetainedData();
        }
        Util.hideSoftKeyboard(password);
    }

    /**
     * Pop out from the frame layout.
     */
    private void popFromBackStack() {
        final FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager && isAdded()) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Pop out from frame layout after 500ms delay.
     */
    private void popFromBackStackDelayed() {
        // isAdded is checked again because the fragment may have been detached within the 500 ms
        // delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final FragmentManager fragmentManager = getFragmentManager();
                if (null != fragmentManager && isAdded()) {
                    fragmentManager.popBackStack();
                }
            }
        }, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves under FRAGMENT_STATE as a nested bundle, which restoreFragmentState reads back.
        saveFragmentState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Save fragment's state about the given batch.
     */
    private void saveFragmentState(Bundle outState) {
        final Bundle state = new Bundle();
        state.putParcelable(KEY_BATCH_PARCELABLE, batch);
        state.putInt(ACTION, action);
        Log.d(TAG, "saved batch: " + batch);
        Log.d(TAG, "saved action: " + action);
        Log.d(TAG, "Saved state bundle: " + state);
        outState.putParcelable(FRAGMENT_STATE, state);
        Log.d(TAG, "outstate bundle: " + outState);
    }

    /**
     * Sets up the listener to handle user feedback from this Fragment.
     *
     * @param activity The Activity this Fragment is attached.
     */
    private void setUpResponseHandler(Activity activity) {
        try {
            // Casting at attach time makes a host without the interface fail immediately, with a
            // message naming the interface.
            responseHandler = (TrackerSentReceivedFragment.HandleTileResponse) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity '" + activity + "' must implement " + TrackerSentReceivedFragment.HandleTileResponse.class.getSimpleName() + " interface");
        }
    }

    /**
     * Sets up the views of the fragment.
     */
    private void setUpViews() {
        if (null != batch) {
            // Set up the message
            setPasswordProtectedText();
            // set up the acquire password text
            setAcquirePasswordText();
        }
    }

    /**
     * Set up the acquire password text
     */
    private void setAcquirePasswordText() {
        // Non-received batches use the default sender string, giving "<acquire_password>
        // <sender_default>.".
        String senderName = getString(R.string.sender_default);
        if (batch instanceof SRTReceivedBatch) {
            senderName = ((SRTReceivedBatch) batch).getSenderName();
        }
        final StringBuilder acquireText = new StringBuilder(getString(R.string.acquire_password));
        acquireText.append(' ').append(senderName).append('.');
        acquirePasswordText.setText(acquireText.toString());
    }

    /**
     * Set up the password-protected text
     */
    private void setPasswordProtectedText() {
        final int numFiles = batch.getBatchFiles().size();

        String senderName = getString(R.string.sender_default);
        if (batch instanceof SRTReceivedBatch) {
            senderName = ((SRTReceivedBatch) batch).getSenderName();
        }

        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        final Resources resources = HTApplication.getAppContext().getResources();

        stringBuilder
                .append(senderName)
                .append(' ')
                .append(getString(R.string.password_protected))
                .append(' ')
                .append(resources.getQuantityString(R.plurals.this_these, numFiles, numFiles))
                .append(' ')
                .append(resources.getQuantityString(R.plurals.files_unenumerated, numFiles, numFiles))
                .append('.');
        // The bold span starts at 0 because the sender name is appended first. It covers exactly
        // the name's length.
        stringBuilder.setSpan(STYLE_BOLD, 0, senderName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        passwordProtectedText.setText(stringBuilder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Set up listeners for the views in this fragment.
     */
    private void setUpListeners() {
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Don't allow to continue if password is empty or invalid
                continueButton.setEnabled(isPasswordNotEmpty(s.toString()) && isPasswordValid(s.toString()));
            }
        });
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE is consumed. Other actions return false and keep their
                // default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        handleContinueButtonClick();
                        return true;
                }
                return false;
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleContinueButtonClick();
            }
        });
    }

    /**
     * Find all the views in the fragment layout, and set them up.
     * @param view The inflated fragment View.
     */
    private void findViews(View view) {
        acquirePasswordText = view.findViewById(R.id.acquire_password_text);
        passwordProtectedText = view.findViewById(R.id.password_protected_text);
        password = view.findViewById(R.id.password);
        progressBar = view.findViewById(R.id.progress_bar);
        continueButton = view.findViewById(R.id.continue_button);
    }

    /**
     * Handles the Continue button click event.
     */
    private void handleContinueButtonClick() {
        Util.hideSoftKeyboard(password);

        final String passwordString = password.getText().toString();
        if (isPasswordNotEmpty(passwordString)) {
            if (isPasswordValid(passwordString)) {
                checkPassword(passwordString);
            } else {
                handleInvalidPassword(getActivity());
                displayInvalidPassword(R.string.incorrect_password);
            }
        } else {
            displayInvalidPassword(R.string.password_cannot_be_empty);
        }
    }

    /**
     * Handles the logic when the batch’s password is invalid, such as having too many password requests,
     * or reaching the maximum number of retries.
     *
     * @param context The context used to show messages.
     */
    private void handleInvalidPassword(Context context) {
        retryCount += 1;
        // Example with MAX_RETRY_COUNT 3: the first failure leaves 2 attempts and the second
        // leaves 1. The third pops the fragment and reports password_not_verified to the host.
        if (retryCount >= MAX_RETRY_COUNT) {
            popFromBackStack();
            responseHandler.passwordRejected(context.getString(R.string.password_not_verified));
        } else {
            // display number of attempts remaining
            final int numAttemptsLeft = MAX_RETRY_COUNT - retryCount;
            Toast
                    .makeText(
                            context,
                            context.getResources().getQuantityString(R.plurals.n_attempts_left, numAttemptsLeft, numAttemptsLeft),
                            Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Helper method to update the UI whenever the batch password is invalid.
     *
     * @param errorMessageId The error message id to be displayed.
     */
    private void displayInvalidPassword(int errorMessageId) {
        password.setError(getString(errorMessageId));
    }

    /**
     * Check the validity of the batch password with the Mobile Server.
     */
    private void checkPassword(String password) {
        Log.d(TAG, "checkPassword");

        final MCSRTManager.BatchType type = getBatchType();

        // Any earlier check is dropped first, so only one CheckBatchPasswordRetainedData exists
        // under its TAG.
        removeCurrentRetainedData();
        final CheckBatchPasswordRetainedData retainedData = CheckBatchPasswordRetainedData.createWithArguments(type, batch.getId(), password, this);
        // The target fragment links the retained data back to this fragment, which supplies the
        // callback through getCallback.
        retainedData.setTargetFragment(this, 0);
        RetainedData.setRetainedData(getActivity(), retainedData,  CheckBatchPasswordRetainedData.TAG);

        // The busy state stays until a result arrives. Only a code-158 rejection re-enables
        // Continue here; the other outcomes close or act on the batch.
        this.password.setError(null);
        progressBar.setVisibility(View.VISIBLE);
        continueButton.setEnabled(false);
    }

    /**
     * Removes the current retained data if it exists.
     */
    private void removeCurrentRetainedData() {
        final CheckBatchPasswordRetainedData retainedData = (CheckBatchPasswordRetainedData) RetainedData.getRetainedData(getActivity(), CheckBatchPasswordRetainedData.TAG);
        if (null != retainedData) {
            RetainedData.removeRetainedData(getActivity(), retainedData);
        }
    }

    /**
     * Gets the batch type.
     *
     * @return BatchType.SENT or BatchType.Received.
     */
    private MCSRTManager.BatchType getBatchType() {
        MCSRTManager.BatchType type;

        SRTBatch.BatchType batchType = batch.getType();
        // Any type other than RECEIVED is treated as SENT.
        if (batchType.equals(SRTBatch.BatchType.RECEIVED)) {
            type = MCSRTManager.BatchType.RECEIVED;
        } else {
            type = MCSRTManager.BatchType.SENT;
        }

        return (type);
    }

    public SRTBatch getBatch() {
        return batch;
    }

    public void setBatch(SRTBatch batch) {
        this.batch = batch;
    }

    @Override
    public void onPasswordAccepted(MCSRTManager.Batch batch) {
        removeCurrentRetainedData();
        // The accepted batch is cast to MCSRTManager.ReceivedBatch, so any other Batch type throws
        // ClassCastException here.
        final SRTReceivedBatch receivedBatch = new SRTReceivedBatch((MCSRTManager.ReceivedBatch) batch);
        callAcceptAction(receivedBatch);
    }

    private void callAcceptAction(SRTReceivedBatch receivedBatch) {
        // Preview and save close this fragment after the delay. The show-details actions leave it
        // on the back stack.
        switch (action) {
            case ACTION_SHOW_DETAILS:
                responseHandler.expandTile(receivedBatch);
                break;
            case ACTION_PREVIEW_FILE:
                responseHandler.viewFile(receivedBatch);
                popFromBackStackDelayed();
                break;
            case ACTION_SAVE_FILE:
                responseHandler.saveFile(receivedBatch);
                popFromBackStackDelayed();
                break;
            case ACTION_SHOW_DETAILS_AND_PREVIEW:
                responseHandler.expandTile(receivedBatch);
                responseHandler.viewFile(receivedBatch);
                break;
            case ACTION_NO_ACTION:
            default:
                // do nothing
        }
    }

    @Override
    public void onPasswordRejected(MCSRTManager.Batch batch, HTServerException ex) {
        Log.d(TAG, "onPasswordRejected: " + batch + ", " + ex.getErrorCode() + ", " + ex.getMessage() + ", " + ex.getTitle());
        HTApplication.getAppContext();
        // Code 158 keeps the fragment open for another attempt and counts toward the retry limit.
        // Every other code closes it and passes the server message to the host.
        switch (ex.getErrorCode()) {
            case ERROR_CODE_INVALID_PASSWORD:
                removeCurrentRetainedData();
                handleInvalidPassword(getActivity());
                password.setError(ex.getMessage());
                progressBar.setVisibility(View.GONE);
                continueButton.setEnabled(true);
                break;
            default:
                removeCurrentRetainedData();
                popFromBackStack();

                responseHandler.passwordRejected(ex.getMessage());
                break;
        }
    }

    @Override
    public CheckBatchPasswordOperation.CheckBatchPasswordCallback getCallback() {
        return this;
    }

    private boolean isPasswordNotEmpty(String password) {
        // A null password counts as empty.
        return password != null && !password.isEmpty();
    }

    private boolean isPasswordValid(String password) {
        // Any whitespace makes the password invalid: "a b" fails and "ab" passes.
        return !password.matches(".*\\s+.*");
    }
}

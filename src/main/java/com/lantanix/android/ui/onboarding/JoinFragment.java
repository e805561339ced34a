/*
 * Presents the sign-up form and keeps its Join button enabled only while every field passes
 * validation and a network connection exists, then hands a valid form to the hosting activity. One
 * InputValidator instance watches text and focus on the fields, running the same chain of checks
 * that a Join tap runs again before sending the request. Network changes arrive through a listener
 * registered in onResume and removed in onPause. They are ignored while updateViews has marked
 * account creation as ongoing. The terms link is a clickable span appended to the terms text that
 * routes taps to the activity.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.util.EmailFilter;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.util.regex.Matcher;

/**
 * Handles the sign up.  This can be done by providing values for all of the fields.
 */
public class JoinFragment extends Fragment implements View.OnClickListener {
   public static final String TAG = JoinFragment.class.getSimpleName();
   /**
    * Key under which newInstance nests the caller's bundle inside the fragment arguments.
    */
   private static final String ARGUMENTS = "com.lantanix.android.ui.onboarding.JoinFragment.ARGUMENTS";
   /**
    * Shortest accepted password: a 5-character password fails validPasswordLength, a 6-character
    * one passes.
    */
   private static final int MIN_PASSWORD_LENGTH = 6;
   private static final IntentFilter NETWORK_ACTION_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

   private ProgressBar progressBar;
   private EditText firstName;
   private EditText lastName;
   private EditText email;
   private EditText password;
   private EditText confirmPassword;
   private JoinFragmentListener fragmentListener;
   private InputValidator inputValidator = new InputValidator();
   private Button join;
   private TextView tos;
   /**
    * Set by updateViews; while true the network listener leaves the inputs alone, so a connection
    * change cannot re-enable them mid-creation.
    */
   private boolean createUserOngoing;
   private final NetworkStateHolder.NetworkStateListener networkListener = new NetworkStateHolder.NetworkStateListener() {
      /** {@inheritDoc} */
      @Override
      public void onNetworkConnectionChanged(boolean hasConnection) {
         if (createUserOngoing) {
            return;
         }
         // Losing the connection disables Join and the terms link outright; regaining it enables
         // both first, then the validation below turns Join back off if any field fails.
         join.setEnabled(hasConnection);
         tos.setEnabled(hasConnection);

         if (hasConnection) {
           /*
            * Manage the enable state of the button by validating all of the fields.
            */
            inputValidator.updateJoinButtonEnableState();
         }
      }
   };

   /**
    * Used to create a new instance of this class with the proper arguments.
    *
    * @param args Initialization arguments.
    * @return The newly created fragment.
    */
   public static JoinFragment newInstance(Bundle args) {
      // The caller's bundle, which may be null, is nested under ARGUMENTS rather than used
      // directly as the arguments.
      JoinFragment fragment = new JoinFragment();
      Bundle arguments = new Bundle();
      arguments.putBundle(ARGUMENTS, args);
      fragment.setArguments(arguments);
      return fragment;
   }

   /** {@inheritDoc} */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_join, container, false);
      setUpViews(view);

      Util.showKeyboard(getActivity());
      // Runs once on the freshly inflated, empty fields, so Join starts disabled.
      inputValidator.updateJoinButtonEnableState();

      return view;
   }

   /** {@inheritDoc} */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      setUpJoinFragmentListener(activity);
   }

   /**
    * Sets the instance JoinFragment listener to be the activity that this fragment is attached to.
    *
    * @param activity The Activity that this fragment is attached to.
    */
   private void setUpJoinFragmentListener(Activity activity) {
      try {
         // The cast is checked at attach time and rethrown with a message naming the required
         // interface, so a host that does not implement it fails before the form is shown.
         fragmentListener = (JoinFragmentListener) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException("Activity '" + activity + "' must implement "
                                      + JoinFragmentListener.class.getSimpleName()
                                      + " interface");
      }
   }

   /**
    * Register the network listener.
    */
   @Override
   public void onResume() {
      super.onResume();
      // Registering here and removing in onPause limits updates to the resumed period, when the
      // views exist.
      NetworkStateHolder.registerListener(networkListener);
   }

   /**
    * Unregister the network listener.
    */
   @Override
   public void onPause() {
      super.onPause();
      Util.hideKeyboard(getActivity(), firstName);
      NetworkStateHolder.unregisterListener(networkListener);
   }

   /** {@inheritDoc} */
   @Override
   public void onClick(View v) {
      // Only the Join button is routed here; the terms link receives its taps through the
      // clickable span.
      switch (v.getId()) {
         case R.id.join_button:
            handleJoinButtonClick();
            break;
      }
   }

   private void handleTOSClick() {
      // With no listener the tap is ignored.
      if (fragmentListener != null) {
         Util.hideKeyboard(getActivity(), firstName);
         fragmentListener.onTOSSelected();
      }
   }

   private void handleJoinButtonClick() {
      // The full check runs again because the IME Go action reaches this method regardless of the
      // button's enabled state; any failure, including a password mismatch, is logged and no
      // request is sent.
      try {
         inputValidator.validateInput();
         if (fragmentListener != null) {
            // The confirmation field is only compared during validation, never sent.
            fragmentListener.onCreateUserRequested(firstName.getText().toString(),
                                                   lastName.getText().toString(),
                                                   email.getText().toString(),
                                                   password.getText().toString());
         }
      } catch (IllegalArgumentException e) {
         Log.w(TAG, "Invalid input: " + e.toString());
      }
   }

   /**
    * Enables or disables the user input.
    *
    * @param isCreateUserOngoing If account creation is ongoing, disable the input and show
    *                            the progress bar.  If not ongoing, enable the input and hide
    *                            the progress bar.
    */
   public void updateViews(boolean isCreateUserOngoing) {
      // Stored so the network listener can tell the form is busy.
      createUserOngoing = isCreateUserOngoing;
      progressBar.setVisibility(isCreateUserOngoing ? View.VISIBLE : View.INVISIBLE);
      firstName.setEnabled(!isCreateUserOngoing);
      lastName.setEnabled(!isCreateUserOngoing);
      email.setEnabled(!isCreateUserOngoing);
      password.setEnabled(!isCreateUserOngoing);
      confirmPassword.setEnabled(!isCreateUserOngoing);
      join.setEnabled(!isCreateUserOngoing);
      // Disabling the terms view also changes the link color, since the span's updateDrawState
      // reads tos.isEnabled().
      tos.setEnabled(!isCreateUserOngoing);
   }

   /**
    * Set the views.
    *
    * @param view The root view from which to retrieve the views.
    */
   private void findViews(View view) {
      progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
      firstName = (EditText) view.findViewById(R.id.join_first_name);
      lastName = (EditText) view.findViewById(R.id.join_last_name);
      email = (EditText) view.findViewById(R.id.join_email);
      password = (EditText) view.findViewById(R.id.join_password);
      confirmPassword = (EditText) view.findViewById(R.id.join_confirm_password);
      join = (Button) view.findViewById(R.id.join_button);
      tos = (TextView) view.findViewById(R.id.terms_of_service);
   }

   /**
    * Sets up the view objects.
    *
    * @param view The root view.
    */
   private void setUpViews(View view) {
      // Views must be found before the listeners and the span are attached to them.
      findViews(view);
      setUpListeners();
      setUpTosTextView();
      email.setFilters(new InputFilter[]{new EmailFilter()});
   }

   private void setUpTosTextView() {
     /*
      * Concatenate the non clickable TOS text and the clickable terms link.
      */
      String agreeToTerms = getString(R.string.agree_to_terms);
      // The link span starts at this length, so it covers exactly the appended link only when the
      // TextView's layout text is as long as agree_to_terms; for example, a 30-character agree
      // text followed by a 16-character link gives a span from 30 to 46.
      int length = agreeToTerms.length();
      Spannable spannable = Spannable.Factory.getInstance().newSpannable(tos.getText() + getString(R.string.terms_link));
      spannable.setSpan(new ClickableSpan() {
         @Override
         public void onClick(View widget) {
            handleTOSClick();
         }

          /** {@inheritDoc} */
         @Override
         public void updateDrawState(TextPaint ds) {
            // The terms view is disabled both without a network and while creation is ongoing, so
            // both states draw the link in the disabled color.
            super.updateDrawState(ds);
           /*
            * Use a lighter color while the TOS link is disabled.
            */
            ds.setColor(tos.isEnabled() ?
                        getResources().getColor(R.color.ht_orange) :
                        getResources().getColor(R.color.ht_orange_disable));
            // With the underline removed, color alone marks the link.
            ds.setUnderlineText(false);
         }
      }, length, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      tos.setText(spannable);
      // LinkMovementMethod dispatches touches on the text to the ClickableSpan; without it the
      // link would not respond.
      tos.setMovementMethod(LinkMovementMethod.getInstance());
   }

   private void setUpListeners() {
      join.setOnClickListener(this);
      confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the Go action is handled; it is reported as handled even without a connection,
            // in which case nothing is sent.
            switch (actionId){
               case EditorInfo.IME_ACTION_GO:
                  if (NetworkStateHolder.hasNetworkConnection()) {
                     handleJoinButtonClick();
                  }
                  handled = true;
                  break;
            }
            return handled;
         }
      });

      // Every field revalidates on each change; email and confirmPassword also get focus listeners
      // for inline error messages.
      firstName.addTextChangedListener(inputValidator);
      lastName.addTextChangedListener(inputValidator);
      email.addTextChangedListener(inputValidator);
      password.addTextChangedListener(inputValidator);
      email.setOnFocusChangeListener(inputValidator);
      confirmPassword.addTextChangedListener(inputValidator);
      confirmPassword.setOnFocusChangeListener(inputValidator);
   }

  /*-------------------------------------- NESTED CLASS --------------------------------------*/

   public interface JoinFragmentListener {
      void onTOSSelected();

      void onCreateUserRequested(String firstName,
                                 String lastName,
                                 String email,
                                 String password);
   }

   /**
    * One instance serves all fields: text changes drive the Join button's state, and focus loss on
    * email or confirmPassword sets field errors.
    */
   private class InputValidator implements TextWatcher, View.OnFocusChangeListener {
      /** {@inheritDoc} */
      public void afterTextChanged(Editable s) {
      }

      /** {@inheritDoc} */
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      /** {@inheritDoc} */
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Runs on every keystroke in any watched field.
         updateJoinButtonEnableState();
      }

      /**
       * Checks to see if the input for a screen is valid. If the input is valid, the Join button
       * will be enabled, if not, the button will be disabled.
       */
      public void updateJoinButtonEnableState() {
         // Checks run in order and the first failure throws, so later checks are skipped; the
         // network check comes after enabling Join because it can turn it off again and also sets
         // the terms link.
         try {
            validateRequiredFieldsFilledOut();
            validateEmail();
            validatePasswordsAreEqual();
            validPasswordLength();
            join.setEnabled(true);
            checkForNetworkConnection();
         } catch (IllegalArgumentException e) {
            // On invalid input only Join is disabled; the terms link keeps its previous state.
            join.setEnabled(false);
         }
      }

      private void checkForNetworkConnection() {
         boolean connected = NetworkStateHolder.hasNetworkConnection();
         join.setEnabled(connected);
         tos.setEnabled(connected);
      }

      /** {@inheritDoc} */
      public void onFocusChange(View v, boolean hasFocus) {
         if (!hasFocus) {
            // Email is checked before the passwords, so an invalid email sets only the email
            // error; both errors are cleared only when both checks pass, and a mismatch leaves any
            // earlier email error in place.
            if ((v == email) || (v == confirmPassword)) {
               try {
                  validateEmail();
                  validatePasswordsAreEqual();
                  email.setError(null);
                  confirmPassword.setError(null);
               } catch (NotEqualsPasswordException e) {
                  confirmPassword.setError(e.getMessage());
               } catch (IllegalArgumentException e) {
                  email.setError(getString(R.string.invalid_email));
               }
            }
         }
      }

      /**
       * Same chain as updateJoinButtonEnableState without the network step; the caller catches the
       * IllegalArgumentException it throws.
       */
      private void validateInput() throws IllegalArgumentException {
         validateRequiredFieldsFilledOut();
         validateEmail();
         validatePasswordsAreEqual();
         validPasswordLength();
      }

      private void validPasswordLength() {
         if(password.getText().toString().length() < MIN_PASSWORD_LENGTH)
            throw new IllegalArgumentException();
      }

      private boolean isEmpty(EditText view) {
         // Only the exact empty string fails, so a field holding just spaces counts as filled.
         return view.getText().toString().equals("");
      }

      private void checkNotEmptyOrThrow(EditText editText) {
         if (isEmpty(editText)) {
            throw new IllegalArgumentException();
         }
      }

      private void validateRequiredFieldsFilledOut() {
         checkNotEmptyOrThrow(firstName);
         checkNotEmptyOrThrow(lastName);
         checkNotEmptyOrThrow(email);
         checkNotEmptyOrThrow(password);
         checkNotEmptyOrThrow(confirmPassword);
      }

      private void validatePasswordsAreEqual() {
         if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
            // A distinct subclass lets onFocusChange show the mismatch message on confirmPassword
            // instead of the email error.
            throw new NotEqualsPasswordException();
         }
      }

      private void validateEmail() {
         // matches() requires the whole text to fit the pattern, not just a substring.
         Matcher matcher = Common.Regex.VALID_EMAIL_REGEX.matcher(email.getText().toString());
         if (!matcher.matches()) {
            throw new IllegalArgumentException();
         }
      }
   }

   /**
    * Exception used to explicitly communicate with the valid input checker
    * that the password does not match.
    */
   private class NotEqualsPasswordException extends IllegalArgumentException {
      /**
       * Being an inner class lets the constructor read the fragment's string resources for its
       * message.
       */
      public NotEqualsPasswordException() {
         super(getString(R.string.password_mismatch));
      }
   }
}

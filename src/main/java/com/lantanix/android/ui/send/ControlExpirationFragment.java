/*
 * Expiration control in the send composer, made of a switch, a spinner of preset options and a
 * date picker for the CUSTOM option. Spinner positions map to SendExpiration.ExpirationDate by
 * ordinal. Each choice becomes a SendExpiration that the onDateSet chain writes into the
 * activity's SendOperationData before calling notifyDataChanged. updateViews then reads that data
 * back to set the switch and the spinner. The day being picked in an open date dialog is kept in
 * instance state, and the dialog is reopened when the fragment is recreated.
 */
package com.lantanix.android.ui.send;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.lantanix.android.R;

import java.util.Calendar;
import java.util.Date;

public class ControlExpirationFragment extends SendControlFragment implements AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, ExpirationDateAdapter.ICurrentExpirationProvider {

    /**
     * Bundle keys for whether the date dialog was open and for the day it was showing.
     */
    public static final String EXTRA_CALENDAR_DAY = "CALENDAR_DAY";
    public static final String EXTRA_CALENDAR_IS_SHOWING = "CALENDAR_IS_SHOWING";
    public static final String EXTRA_CALENDAR_MONTH = "CALENDAR_MONTH";
    private static final String EXTRA_CALENDAR_YEAR = "CALENDAR_YEAR";

    private Spinner mSpinner;
    private ExpirationDateAdapter mSpinnerAdapter;
    /**
     * Set to false each time the dialog is shown and to true when a date is confirmed, so the
     * dismiss listener can tell a confirmed pick from backing out.
     */
    private boolean mDateHasBeenPicked;

    /**
     * Last day tapped in the calendar view. Year 0 means none has been tracked, and month is
     * zero-based as in Calendar.
     */
    private int year;
    private int month;
    private int day;

    private DatePickerDialog dialog;

    public ControlExpirationFragment() {
        super(new ExpirationControlStateProvider(), R.layout.fragment_send_composer_control_expiration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setUpSpinner(rootView);

        // Instance state exists only on recreation; on a first launch no dialog is restored.
        if (savedInstanceState != null) {
            restoreDatePicker(savedInstanceState);
        }

        return rootView;
    }

    private void restoreDatePicker(Bundle savedInstanceState) {
        boolean isShowing = savedInstanceState.getBoolean(EXTRA_CALENDAR_IS_SHOWING);
        // If the dialog was open but no year was saved, getInt gives 0 and showDatePicker falls
        // back to the stored custom date or today.
        if (isShowing) {
            year = savedInstanceState.getInt(EXTRA_CALENDAR_YEAR);
            month = savedInstanceState.getInt(EXTRA_CALENDAR_MONTH);
            day = savedInstanceState.getInt(EXTRA_CALENDAR_DAY);
            showDatePicker();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved unless a dialog was created, and the date is saved only after the
        // calendar view has reported a tapped day.
        if (dialog != null) {
            outState.putBoolean(EXTRA_CALENDAR_IS_SHOWING, dialog.isShowing());
            if (year != 0) {
                outState.putInt(EXTRA_CALENDAR_YEAR, year);
                outState.putInt(EXTRA_CALENDAR_MONTH, month);
                outState.putInt(EXTRA_CALENDAR_DAY, day);
            }
        }
    }

    @Override
    protected void setViewListeners() {

        setListenerForSwitch(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning the switch on writes the default expiration; turning it off removes
                    // the expiration entirely.
                    ControlExpirationFragment.this.onDateSet(SendExpiration.DEFAULT_EXPIRATION);
                } else {
                    clearDate();
                }
                updateViews();
            }
        });

        // attach the listener after the spinner's initial selection has been applied
        mSpinner.post(new Runnable() {
            public void run() {
                mSpinner.setOnItemSelectedListener(ControlExpirationFragment.this);
            }
        });

    }

    private void clearDate() {
        onDateSet((SendExpiration) null);
    }

    @Override
    protected void unsetViewListeners() {
        super.unsetViewListeners();
        // Detaching the listener keeps later programmatic selections from writing an expiration.
        mSpinner.setOnItemSelectedListener(null);
    }

    private void setUpSpinner(View rootView) {
        mSpinner = (Spinner) rootView.findViewById(R.id.expirationDateSpinner);

        ExpirationDateAdapter adapter = new ExpirationDateAdapter(getActivity(),
                R.layout.fragment_send_expiration_spinner_layout,
                android.R.id.text1,
                this);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Spinner position i is read back as ExpirationDate.values()[i], so entry i of this array
        // labels the enum constant with ordinal i.
        String[] expirationOptions = getResources().getStringArray(R.array.file_expiration_options);
        adapter.addAll(expirationOptions);

        mSpinnerAdapter = adapter;
        mSpinner.setAdapter(mSpinnerAdapter);
    }

    @Override
    protected void updateViews(SendOperationData sendOperationData) {
        boolean isControlEnabled = isExpirationControlEnabled(sendOperationData);
        mToggleButton.setChecked(isControlEnabled);

        if (isControlEnabled) {
            mSpinner.setVisibility(View.VISIBLE);
            SendExpiration expiration = sendOperationData.getExpiration();
            if (expiration != null) {
                // The enum ordinal is the spinner index. setSelection is called only when the
                // index differs, which avoids a redundant selection event.
                int selectedIndex = expiration.getDateEnum().ordinal();
                int currentSpinnerIndex = mSpinner.getSelectedItemPosition();
                if (currentSpinnerIndex != selectedIndex) {
                    mSpinner.setSelection(selectedIndex);
                }
                // Redraws the rows, which read the current expiration through getCurrentExpiration
                // because this fragment was passed to the adapter.
                mSpinnerAdapter.notifyDataSetChanged();
            }
        } else {
            mSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void applyPolicySettings() {
        super.applyPolicySettings();

        mSpinner.setEnabled(getStateProvider().isAvailable());
    }

    private boolean isExpirationControlEnabled() {
        SendOperationData sendOperationData = getSendOperationData();
        // With no send data the control counts as off.
        return sendOperationData != null ? isExpirationControlEnabled(sendOperationData) : false;
    }

    private boolean isExpirationControlEnabled(SendOperationData sendOperationData) {
        return stateProvider.isEnabled(sendOperationData);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long arg3) {
        // Selections are ignored while the switch is off.
        if (isExpirationControlEnabled()) {
            SendExpiration.ExpirationDate expirationDateEnum = SendExpiration.ExpirationDate.values()[position];
            switch (expirationDateEnum) {
                case CUSTOM: {
                    // CUSTOM writes nothing yet; the expiration changes only once the dialog
                    // reports a date.
                    showDatePicker();
                    break;
                }
                default:
                    // Preset options are stored with a null date.
                    onDateSet(expirationDateEnum);

            }
        }
    }

    private void showDatePicker() {

        // Starting day, from lowest to highest priority: today, then a stored CUSTOM date, then a
        // day tracked from the calendar view or restored from instance state.
        Calendar calendar = Calendar.getInstance();

        Date initialDate = null;
        SendExpiration expiration = getCurrentExpiration();
        if (expiration != null && expiration.getDateEnum() == SendExpiration.ExpirationDate.CUSTOM) {
            initialDate = expiration.getDate();
            if (initialDate != null) {
                calendar.setTime(initialDate);
            }
        }

        if (year != 0) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
        }

        dialog = new DatePickerDialog(getActivity(),
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Records each tapped day so onSaveInstanceState can keep the pending choice across
        // recreation.
        CalendarView calendarView = dialog.getDatePicker().getCalendarView();

        if (calendarView != null) {
            CalendarView.OnDateChangeListener listener = new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    ControlExpirationFragment.this.year = year;
                    ControlExpirationFragment.this.month = month;
                    ControlExpirationFragment.this.day = dayOfMonth;
                }
            };

            calendarView.setOnDateChangeListener(listener);
        }

        // The range runs from today's midnight to the same midnight three months later, for
        // example 15 May to 15 August.
        long today = getCurrentDateInMillis(0);
        dialog.getDatePicker().setMinDate(today);

        long threeMonthsFromToday = getCurrentDateInMillis(3);
        dialog.getDatePicker().setMaxDate(threeMonthsFromToday);
        // The clearing listeners are added only when no custom date existed before. Backing out of
        // a new custom pick removes the expiration, while backing out of an edit keeps the old
        // date.
        if (initialDate == null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    clearDate();
                    dialog = null;
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (!mDateHasBeenPicked) {
                        clearDate();
                        dialog = null;
                    }
                }
            });
        }

        // Reset before showing, so a pick confirmed in an earlier dialog does not stop this
        // dialog's dismiss listener from clearing.
        mDateHasBeenPicked = false;
        dialog.show();
    }

    private long getCurrentDateInMillis(int extraMonth) {
        // Calendar.add clamps the day to the target month, so 30 November plus 3 months gives the
        // last day of February.
        Calendar calendar = Calendar.getInstance();
        // start from today's midnight
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, extraMonth);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // With nothing selected, the switch is turned off.
        mToggleButton.setChecked(false);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Set first because the dialog also dismisses after a date is set, and the dismiss
        // listener must not clear it.
        mDateHasBeenPicked = true;

        // The enum comes from the spinner's current position rather than being fixed to CUSTOM.
        SendExpiration.ExpirationDate expirationDateEnum = getSpinnerSelectedItem();

        // Calendar.getInstance holds the current time and set only changes year, month and day, so
        // the date keeps the current time of day.
        Date date = createDate(year, monthOfYear, dayOfMonth);
        onDateSet(expirationDateEnum, date);
        // With the field null, onSaveInstanceState no longer records the dialog as showing.
        dialog = null;
    }

    private void onDateSet(SendExpiration.ExpirationDate expirationDateEnum) {
        onDateSet(expirationDateEnum, null);
    }

    private void onDateSet(SendExpiration.ExpirationDate expirationDateEnum, Date date) {
        SendExpiration sendExpiration = new SendExpiration(expirationDateEnum, date);
        onDateSet(sendExpiration);
    }

    /**
     * An unchanged value, including null replacing null, returns early without notifying. If the
     * activity has no data, notifyDataChanged is still called.
     */
    private void onDateSet(SendExpiration sendExpiration) {
        if (getActivity() instanceof ISendOperationDataProvider) {
            ISendOperationDataProvider provider = (ISendOperationDataProvider) getActivity();
            SendOperationData sendOperationData = provider.getSendOperationData();
            if (sendOperationData != null) {
                SendExpiration oldValue = sendOperationData.getExpiration();
                if (sendExpiration != null ? sendExpiration.equals(oldValue) : sendExpiration == oldValue) {
                    // nothing's been updated, skip processing
                    return;
                }

                sendOperationData.setExpiration(sendExpiration);
            }

            provider.notifyDataChanged();
        }
    }

    private Date createDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, monthOfYear, dayOfMonth);

        return cal.getTime();
    }

    private SendExpiration.ExpirationDate getSpinnerSelectedItem() {
        // Maps the spinner position back to the enum by ordinal, the same mapping used in
        // onItemSelected.
        int selectedIndex = mSpinner.getSelectedItemPosition();
        SendExpiration.ExpirationDate[] values = SendExpiration.ExpirationDate.values();
        return values[selectedIndex];
    }

    @Override
    public SendExpiration getCurrentExpiration() {
        SendOperationData sendOperationData = getSendOperationData();
        return sendOperationData != null ? sendOperationData.getExpiration() : null;
    }

}

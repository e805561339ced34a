/*
 * A switch that turns restricted recipient access on or off for the send. updateViews sets the
 * switch from the state provider's reading of the send data. Toggling it stores the flag in the
 * activity's SendOperationData and calls notifyDataChanged so other controls can refresh.
 */
package com.lantanix.android.ui.send;

import android.app.Activity;
import android.widget.CompoundButton;

import com.lantanix.android.R;

public class ControlRestrictAccessFragment extends SendControlFragment {
    public ControlRestrictAccessFragment() {
        super( new RestrictAccessControlStateProvider(), R.layout.fragment_send_composer_control_restrict_access );
    }

    @Override
    protected void updateViews( SendOperationData sendOperationData ) {
        // Only the checked state is synced here; enabled state and visibility are left to the
        // superclass.
        mToggleButton.setChecked( stateProvider.isEnabled( sendOperationData ) );
    }

    @Override
    protected void setViewListeners() {

        CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                setRestrictAccessEnabled( isChecked );
            }
        };

        setListenerForSwitch( switchListener );
    }

    private void setRestrictAccessEnabled( boolean isChecked ) {
        Activity activity = getActivity();
        if ( activity instanceof ISendOperationDataProvider ) {
            ISendOperationDataProvider provider = (ISendOperationDataProvider)activity;
            final SendOperationData data = provider.getSendOperationData();
            // The write and the notification are skipped when the activity is not a provider or
            // holds no send data.
            if ( data != null ) {
                data.setRestrictAccessEnabled( isChecked );
                provider.notifyDataChanged();
            }
        }
    }

}

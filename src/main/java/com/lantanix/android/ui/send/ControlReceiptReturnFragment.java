/*
 * A switch that sets whether a return receipt is requested for the send. updateViews mirrors the
 * state provider's reading of the send data onto the switch. Toggling the switch writes the flag
 * into the activity's SendOperationData and notifies the activity.
 */
package com.lantanix.android.ui.send;

import android.app.Activity;
import android.widget.CompoundButton;

import com.lantanix.android.R;

public class ControlReceiptReturnFragment extends SendControlFragment {

    public ControlReceiptReturnFragment() {
        super( new ReceiptReturnControlStateProvider(), R.layout.fragment_send_composer_control_receipt_return );
    }

    @Override
    protected void updateViews( SendOperationData sendOperationData ) {       
        mToggleButton.setChecked( stateProvider.isEnabled( sendOperationData ) );
    }
    
    @Override
    protected void setViewListeners() {
        setListenerForSwitch( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setReceiptReturnEnabled( isChecked );
            }
        } );
    }

    private void setReceiptReturnEnabled( boolean receiptReturnEnabled ) {
        Activity activity = getActivity();
        if ( activity instanceof ISendOperationDataProvider ) {
            ISendOperationDataProvider provider = (ISendOperationDataProvider)activity;
            final SendOperationData data = provider.getSendOperationData();
            // Nothing is written or notified when the activity is not a data provider or has no
            // send data.
            if ( data != null ) {
                data.setReceiptReturnEnabled( receiptReturnEnabled );
                provider.notifyDataChanged();
            }
        }
    }

}

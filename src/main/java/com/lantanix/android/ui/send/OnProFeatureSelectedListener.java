package com.lantanix.android.ui.send;

import android.app.FragmentManager;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;

import com.lantanix.android.R;
import com.lantanix.android.ui.PaywallErrorDialog;

/**
 * Listener that is used in non-pro account features.
 * Used to notify the user that he should upgrade its account in order to use this feature.
 */
public class OnProFeatureSelectedListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private FragmentManager fragmentManager;

	public OnProFeatureSelectedListener(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	// Invoked when a view is clicked.
	@Override
	public void onClick(View v)
	{
		showUpgradeToProAccountDialog();
	}

	//Invoked by a CompoundButton changes its state.
	@Override
	public void onCheckedChanged(final CompoundButton compoundButton, final boolean b)
	{
		showUpgradeToProAccountDialog();
		compoundButton.setOnCheckedChangeListener(null);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Reverts only if the button still holds the value the user chose. Otherwise the
				// listener stays detached.
				if (compoundButton.isChecked() == b)
				{
					compoundButton.setChecked(!b);
					compoundButton.setOnCheckedChangeListener(OnProFeatureSelectedListener.this);
				}
			}
		}, 30);
	}

	private void showUpgradeToProAccountDialog()
	{
		PaywallErrorDialog.createErrorDialog(R.string.go_pro_dialog_title,
				 R.string.go_pro_dialog_message).showInForeground();
	}
}

/*
 * Renders the expiration spinner, mapping each position by ordinal onto
 * SendExpiration.ExpirationDate, so items must be added in the same order as that enum. The closed
 * spinner row shows the option label in parentheses beside the concrete date it stands for.
 * Drop-down rows keep the plain label, with the current month filled in for the end-of-month
 * entry. The custom date comes from an ICurrentExpirationProvider supplied by the owner.
 */
package com.lantanix.android.ui.send;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantanix.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

class ExpirationDateAdapter extends ArrayAdapter<CharSequence>
{
	/**
	 * May be null, in which case the custom option never shows a picked date.
	 */
	private final ICurrentExpirationProvider expirationProvider;
	private int textViewResourceId;

	interface ICurrentExpirationProvider
	{
		SendExpiration getCurrentExpiration();
	}

	public ExpirationDateAdapter(Context context, int resourceId, int textViewResourceId,
	                             ICurrentExpirationProvider expirationProvider)
	{
		super(context, resourceId, textViewResourceId);
		this.textViewResourceId = textViewResourceId;
		this.expirationProvider = expirationProvider;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// Reuses the recycled row when one is given and inflates the two-text layout only
		// otherwise.
		if (null == row)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getApplicationContext()
			                                                      .getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.fragment_send_expiration_spinner_layout, parent, false);
		}

		TextView selectedOption = (TextView)row.findViewById(R.id.selectedOption);
		TextView actualDate = (TextView)row.findViewById(R.id.actualDate);

		// Default label is the item in parentheses; the cases below may replace or clear it.
		String selectedOptionString = '(' + String.valueOf(getItem(position)) + ')';
		CharSequence actualDateString = "";

		//Get the proper Expiration Date
		SendExpiration.ExpirationDate expirationDateEnum =
				SendExpiration.ExpirationDate.values()[position];

		Resources res = getContext().getResources();
		Locale locale = res.getConfiguration().locale;

		SimpleDateFormat dateFormat =
				new SimpleDateFormat(res.getString(R.string.date_format_month_shortened), locale);

		switch (expirationDateEnum)
		{
			case NEVER:
				// Never has no date, so its label goes in the date column and the parenthesised
				// column stays empty.
				actualDateString = getItem(position);
				selectedOptionString = "";
				break;
			case END_OF_MONTH:
				SimpleDateFormat monthNameDateFormat =
					new SimpleDateFormat(res.getString(R.string.date_format_month_name_only), locale);
				// The parenthesised item text is used as a format pattern taking the current month
				// name; the date is then computed as for any fixed option.
				selectedOptionString = String.format(selectedOptionString,
				                             monthNameDateFormat.format(Calendar.getInstance().getTime()));
				// Intentional fall-through!
			default:
				Date date = SendExpiration.getDateForDateEnum(expirationDateEnum);
				actualDateString = dateFormat.format(date);
				break;
			// With no custom date picked yet, the row keeps the parenthesised label and an empty
			// date.
			case CUSTOM:
				Date pickedDate = getPickedCustomDate();
				if (pickedDate != null)
				{
					actualDateString = dateFormat.format(pickedDate);
					selectedOptionString = "";
				}
				break;
		}

		actualDate.setText(actualDateString);
		selectedOption.setText(selectedOptionString);

		return row;
	}

	@Nullable
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View row = super.getDropDownView(position, convertView, parent);
		final TextView textView = (TextView)row.findViewById(textViewResourceId);

		textView.setOnTouchListener(null);
		// Only the end-of-month label needs the month name filled in, using the text the
		// superclass just set as the format.
		if (position == SendExpiration.ExpirationDate.END_OF_MONTH.ordinal())
		{
			formatEndOfMonthTextView(textView);
		}
		return row;
	}

	private Date getPickedCustomDate()
	{
		if (expirationProvider != null)
		{
			SendExpiration expiration = expirationProvider.getCurrentExpiration();
			if (expiration != null && expiration.getDateEnum() == SendExpiration.ExpirationDate.CUSTOM)
			{
				return expiration.getDate();
			}
		}
		return null;
	}

	private void formatEndOfMonthTextView(TextView textView)
	{
		if (textView != null)
		{
			Resources res = getContext().getResources();
			Locale locale = res.getConfiguration().locale;
			SimpleDateFormat monthNameDateFormat =
				new SimpleDateFormat(res.getString(R.string.date_format_month_name_only), locale);

			String format = textView.getText().toString();
			String optionString =
				String.format(format, monthNameDateFormat.format(Calendar.getInstance().getTime()));
			textView.setText(optionString);
		}
	}
}

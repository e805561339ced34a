/*
 * Holds a send's expiry either as a preset or as a custom date, and turns presets into concrete
 * Dates on every getDate call, so a preset's date follows the clock. It parcels as the enum and
 * then the stored date, and is rebuilt through the same constructor, so the rule that CUSTOM needs
 * a date is checked on both paths. Presets resolve to 23:59:59 local time on their target day,
 * except NEVER, which resolves to the NEVER_EXPIRE timestamp.
 */
package com.lantanix.android.ui.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class SendExpiration implements Parcelable {

	/**
	 * Millisecond value of the Date that NEVER produces; callers compare getTime() against it.
	 */
	public static final long NEVER_EXPIRE = -1l;

	public static final ExpirationDate DEFAULT_DATE_ENUM = ExpirationDate.TWO_WEEKS;
	/**
	 * Holds only a preset, so its date is recomputed from the current time each time it is read.
	 */
	public static final SendExpiration DEFAULT_EXPIRATION = new SendExpiration(DEFAULT_DATE_ENUM);

    public static final Parcelable.Creator<SendExpiration> CREATOR
        = new Parcelable.Creator<SendExpiration>() {

        @Override
        public SendExpiration createFromParcel(Parcel source) {
            return SendExpiration.createFromParcel(source);
        }

        @Override
        public SendExpiration[] newArray(int size) {
            return new SendExpiration[size];
        }
    };

    private ExpirationDate mDateEnum;
    private Date mDate;

    public SendExpiration(ExpirationDate dateEnum) {
    	this(dateEnum, null);
    }
    /**
     * Throws NullPointerException without a preset and IllegalArgumentException for CUSTOM without
     * a date. A date passed with any other preset is stored but ignored by getDate.
     */
    public SendExpiration(ExpirationDate dateEnum, Date date) {

    	if (dateEnum == null)
    		throw new NullPointerException();
    	mDateEnum = dateEnum;

    	if ((dateEnum == ExpirationDate.CUSTOM) &&
    		(date == null)) {
    		throw new IllegalArgumentException();
    	}
    	mDate = date;
    }

    public ExpirationDate getDateEnum() {
    	return mDateEnum;
    }

	public Date getDate() {

		switch(mDateEnum) {
		case CUSTOM:
			return mDate;

		default:
			return getDateForDateEnum(mDateEnum);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(mDateEnum);
		dest.writeSerializable(mDate);
	}

	private static SendExpiration createFromParcel(Parcel source) {
		ExpirationDate dateEnum = (ExpirationDate)source.readSerializable();

		Date date = (Date)source.readSerializable();
		SendExpiration sendExpiration = new SendExpiration(dateEnum, date);

		return sendExpiration;
	}

	private String[] toArray(Set<String> set) {
		String[] returnArray = new String[set.size()];
		return set.toArray(returnArray);
	}

	@Override
	public String toString() {
		Date date = getDate();
		return String.format("%s (%s)",
			mDateEnum != null ? mDateEnum.name() : null,
			date != null ? date.toString() : null);
	}

	@Override
	public boolean equals(Object o) {

		if (o instanceof SendExpiration) {

			if (o == this)
				return true;

			SendExpiration se = (SendExpiration)o;

			// Equal when the presets match and the stored dates are both null or equal; this
			// compares the stored mDate, not the value getDate computes.
			if (se.mDateEnum.equals(this.mDateEnum)) {

				Date d = se.mDate;

				if ((d != null) && (this.mDate != null))
					return d.equals(this.mDate);
				else if ((d == null) && (this.mDate == null))
					return true;
			}
		}

		return false;
	}

	public static Date getDateForDateEnum(ExpirationDate dateEnumValue) {

		Calendar calendar = Calendar.getInstance();

		// TODAY has no case and keeps the current day, so it ends at 23:59:59 today.
		switch(dateEnumValue) {

		case END_OF_MONTH:
			int maxDayInThisMonth =
			            Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.DAY_OF_MONTH, maxDayInThisMonth);
			break;

		case FRIDAY:
			// MonDay (2) TueDay(3) WedDay(4) ThuDay(5) FriDay(6) SatDay(7) SunDay(1)
		    int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		    if (currentDayOfWeek != Calendar.FRIDAY) {
		    	// Counts days forward to Friday: Monday (2) gives (7-2+6)%7 = 4, and Saturday (7)
		    	// gives 6, which lands on the next Friday.
		    	int daysToAdd = ((7 - currentDayOfWeek + Calendar.FRIDAY) % 7);
		    	calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);
		    }
		    break;

		case IN_A_MONTH:
			calendar.add(Calendar.MONTH, 1);
			break;

		case TOMORROW:
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			break;

		case TWO_WEEKS:
			calendar.add(Calendar.DAY_OF_MONTH, 14);
			break;

		case NEVER:
			return new Date(NEVER_EXPIRE);

		case CUSTOM:
			// getDate never reaches this case, because for CUSTOM it returns mDate directly.
			throw new IllegalArgumentException();
		}

		// Every preset that falls through here ends at the last second of its day.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
	    calendar.set(Calendar.MINUTE, 59);
	    calendar.set(Calendar.SECOND, 59);

		return calendar.getTime();
	}

	enum ExpirationDate {
		NEVER,
		TODAY,
		TOMORROW,
		FRIDAY,
		TWO_WEEKS,
		END_OF_MONTH,
		IN_A_MONTH,
		CUSTOM
	}
}

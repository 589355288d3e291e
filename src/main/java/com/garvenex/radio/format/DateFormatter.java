/*
 * Turns a millisecond timestamp into a relative label measured against the current clock in the
 * default time zone, using text from string resources. Under twelve hours it gives a count of
 * seconds, minutes or hours. Older times give a clock time, a day-period word and today,
 * yesterday, a weekday or a date. Any exception, including a null static application context, is
 * logged and yields null.
 */
package com.garvenex.radio.format;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garvenex.radio.MainApplication;
import com.garvenex.radio.R;

import com.common.log.Logger;

import java.util.Calendar;
import java.util.TimeZone;

public class DateFormatter {

    private static final String TAG = DateFormatter.class.getSimpleName();

    /*
     * Format date time acording timestamp
	 *
	 * @param time - unix timestamp in millis
	 * @return Displayed date
	 */
    @SuppressLint("DefaultLocale")
    public static String formatDateTime(long time) {
        try {
            Context context = MainApplication.appContext;
            Calendar nowCal = Calendar.getInstance(TimeZone.getDefault());
            nowCal.setTimeInMillis(System.currentTimeMillis());
            Calendar timeCal = Calendar.getInstance(TimeZone.getDefault());
            timeCal.setTimeInMillis(time);

            // Days name
            String[] daysName = context.getResources().getStringArray(R.array.app__time_weekdays);

            // Time string
			String dateText = "", dayText = "";

            // Date
            int previousSeconds = (int) ((nowCal.getTimeInMillis() - time) / 1000);
            if (previousSeconds < 60) {
                return context.getString(R.string.app__time_previous_second);
            }

            if (previousSeconds < 60 * 60) {
                // Integer division floors, so 150 seconds gives 2 before the minutes suffix.
                int previousMinutes = previousSeconds / 60;
                return String.valueOf(previousMinutes) + context.getString(R.string.app__time_previous_minutes);
            }

            if (previousSeconds < 60 * 60 * 12) {
                int previousHour = previousSeconds / 3600;
                return String.valueOf(previousHour) + context.getString(R.string.app__time_previous_hours);
            }

            int hour = timeCal.get(Calendar.HOUR_OF_DAY);
            int minute = timeCal.get(Calendar.MINUTE);
            // Morning stays for hours 0 to 11; 12 to 14 become noon, 15 to 19 afternoon, and 20 to
            // 23 night.
            String timeName = context.getString(R.string.app__time_morning);
            String timeNight = context.getString(R.string.app__time_night);
            String timeAfternoon = context.getString(R.string.app__time_afternoon);
            String timeNoon = context.getString(R.string.app__time_noon);

            // From six days (518,400 seconds) on, the period word is dropped and the weekday plus
            // full date is shown instead.
            if (previousSeconds >= 60 * 60 * 24 * 6) {
                timeName = "";
            } else if (hour > 19) {
                timeName = timeNight;
            } else if (hour > 14) {
                timeName = timeAfternoon;
            } else if (hour > 11) {
                timeName = timeNoon;
            }

            // Twelve-hour form applies only when a period word is shown: 18 becomes 6, 12 stays
            // 12, and 0 stays 0.
            if (timeName.length() > 0) {
                if (hour == 12) {
                    hour = 12;
                } else {
                    hour %= 12;
                }
            }


            dateText = String.format("%02d/%02d/%d", timeCal.get(Calendar.DATE),
					timeCal.get(Calendar.MONTH) + 1, timeCal.get(Calendar.YEAR));

            if (previousSeconds < 60 * 60 * 24 * 6) {
                // The day gap comes from weekday numbers alone, wrapped modulo 7: now Monday (2),
                // timestamp Saturday (7) gives (2 + 7 - 7) % 7 = 2, so the weekday name is used.
                int days = (nowCal.get(Calendar.DAY_OF_WEEK) + 7 - timeCal.get(Calendar.DAY_OF_WEEK)) % 7;

                if (days == 0) {
					dayText = context.getString(R.string.app__time_today);
                } else if (days == 1) {
					dayText = context.getString(R.string.app__time_yesterday);
                } else {
					// Calendar weekdays run from 1 (Sunday) to 7, so the resource array needs
					// seven names starting at Sunday.
					dayText = daysName[timeCal.get(Calendar.DAY_OF_WEEK) - 1];

                    // When the timestamp falls in an earlier calendar week than now, the date is
                    // appended to the weekday name.
                    if (nowCal.get(Calendar.WEEK_OF_YEAR) > timeCal.get(Calendar.WEEK_OF_YEAR)) {
						dayText += " " + dateText;
                    }
                }
            } else {
				dayText = daysName[timeCal.get(Calendar.DAY_OF_WEEK) - 1] + " " + dateText;
            }

            // The period word and day text are joined with no space between them, so any spacing
            // must come from the resources.
            return String.format("%02d:%02d %s%s", hour, minute, timeName, dayText);
        } catch (Exception e) {
            Logger.error(TAG, "formatDateTime", e);
        }
        return null;
    }
}

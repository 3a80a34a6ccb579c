/*
 * Holds one stored drive log entry and turns its stored timestamp text into a display string whose
 * pattern comes from an app string resource.
 */
package com.landazo.dassistance.database;

import android.content.Context;

import com.landazo.dassistance.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DriveRecord {
    private int recordId;
    private String dateTime, vehicleId, category, detail, memo;

    public DriveRecord(int recordId, String vehicleId, String dateTime, String category, String detail, String memo) {
        this.recordId = recordId;
        this.vehicleId = vehicleId;
        this.dateTime = dateTime;
        this.category = category;
        this.detail = detail;
        this.memo = memo;
    }


    public int getRecordId() {
        return recordId;
    }

    /**
     * Expects dateTime as "yyyy-MM-dd HH:mm:ss"; text that fails to parse is only logged and gives
     * an empty string. Output uses Locale.KOREA when the default locale equals it and Locale.US
     * for every other locale, so any text fields in the resource pattern come out in one of those
     * two languages.
     */
    public String formatDateTime(Context context) {
        String result = "";

        SimpleDateFormat formatterSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat formatterTarget = null;

        try {
            Date date = formatterSource.parse(dateTime);
            String dateFormat = context.getString(R.string.list_date_display_type);
            if (Locale.KOREA.equals(Locale.getDefault())) {
                formatterTarget = new SimpleDateFormat(dateFormat, Locale.KOREA);
            } else {
                formatterTarget = new SimpleDateFormat(dateFormat, Locale.US);
            }

            result = formatterTarget.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getMemo() {
        return memo;
    }
}

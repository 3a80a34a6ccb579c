/*
 * Holds one maintenance entry for a vehicle: an item code, a distance, a memo and a date kept as
 * text. Setters can change the item, distance, date and memo, but id and vehicle id are set only
 * by the six-argument constructor. getItemText and formatRecordDate turn the stored code and date
 * into display strings from app resources, and clone and copy both return a field-by-field copy.
 */
package com.landazo.dassistance.database;

import android.content.Context;

import com.landazo.dassistance.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MaintenanceRecord implements Cloneable {
    private int id;
    private String vehicleId, recordDate, memo;
    private int item;
    private float distance;

    /**
     * Leaves id 0 and every reference field null; vehicleId has no setter, so a record built here
     * keeps a null vehicle id.
     */
    public MaintenanceRecord() {
    }

    public MaintenanceRecord(int id, String vehicleId, String date, int item, float distance, String memo) {
        this.id = id;
        this.vehicleId = vehicleId;
        this.recordDate = date;
        this.item = item;
        this.distance = distance;
        this.memo = memo;
    }

    public int getId() {
        return id;
    }

    /**
     * Maps item codes 0 to 6 to their resource labels; any other code falls through the switch and
     * gives an empty string.
     */
    public String getItemText(Context context) {
        String item_text = "";
        switch (item) {
            case 0:
                item_text = context.getString(R.string.mechanics_item_engine_oil);
                break;
            case 1:
                item_text = context.getString(R.string.mechanics_item_tire_change);
                break;
            case 2:
                item_text = context.getString(R.string.mechanics_item_air_cleaner);
                break;
            case 3:
                item_text = context.getString(R.string.mechanics_item_air_conditioner);
                break;
            case 4:
                item_text = context.getString(R.string.mechanics_item_break_oil);
                break;
            case 5:
                item_text = context.getString(R.string.mechanics_item_break_pad);
                break;
            case 6:
                item_text = context.getString(R.string.mechanics_item_wiper);
                break;
        }

        return item_text;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setItem(int item) {
        this.item = item;
    }

    public void setRecordDate(String date) {
        this.recordDate = date;
    }

    public String getRecordDate() {
        return this.recordDate;
    }

    /**
     * recordDate must be "yyyy-MM-dd" with no time part; a parse failure is logged and yields an
     * empty string.
     */
    public String formatRecordDate(Context context) {
        String result = "";

        SimpleDateFormat formatterSource = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat formatterTarget = null;

        try {
            Date date = formatterSource.parse(recordDate);
            String dateFormat = context.getString(R.string.list_date_display_type);
            // Only an exact match with Locale.KOREA selects Korean formatting, so a Korean locale
            // without the country part falls back to US.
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

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    /**
     * Returns the same object as copy(), typed as Object as Cloneable's clone signature requires.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public int getItem() {
        return this.item;
    }

    public float getDistance() {
        return this.distance;
    }

    public String getMemo() {
        return this.memo;
    }

    public MaintenanceRecord copy() throws CloneNotSupportedException {
        // Object.clone copies each field and succeeds because the class implements Cloneable; the
        // fields are primitives and Strings, so the copy shares only immutable strings with the
        // original.
        MaintenanceRecord copy = (MaintenanceRecord)super.clone();
        return copy;
    }
}

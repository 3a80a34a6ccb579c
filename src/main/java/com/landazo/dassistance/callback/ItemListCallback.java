/*
 * Host contract that gives list code the MaintenanceAdapter and its MaintenanceRecord list, a
 * setter for toolbar buttons passed as an int, and the current id string.
 */
package com.landazo.dassistance.callback;

import com.landazo.dassistance.adapter.MaintenanceAdapter;
import com.landazo.dassistance.database.MaintenanceRecord;

import java.util.ArrayList;

public interface ItemListCallback {
    MaintenanceAdapter getAdapter();

    ArrayList<MaintenanceRecord> getItems();

    void setItems(ArrayList<MaintenanceRecord> items);

    void setToolbarButtons(int buttons);

    String getCurrentId();
}

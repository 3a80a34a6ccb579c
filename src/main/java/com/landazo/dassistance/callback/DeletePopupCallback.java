/*
 * Contract a host implements so delete-popup code can set its anchor view, switch delete mode, and
 * read or replace the DriveRecord list and its DtcAdapter.
 */
package com.landazo.dassistance.callback;

import android.view.View;

import com.landazo.dassistance.adapter.DtcAdapter;
import com.landazo.dassistance.database.DriveRecord;

import java.util.ArrayList;

public interface DeletePopupCallback {
    void setDeleteYNPopupAnchor(View v);

    void setDeleteMode(boolean isDeleteMode);

    DtcAdapter getAdapter();

    ArrayList<DriveRecord> getItems();

    void setItems(ArrayList<DriveRecord> items);
}

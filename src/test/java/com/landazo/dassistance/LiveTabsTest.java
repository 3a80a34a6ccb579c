package com.landazo.dassistance;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.landazo.dassistance.phone.ContactsProvider;
import com.landazo.dassistance.utility.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveTabsTest {

    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Singletons.fresh();
        StartApp.Phone.prepare(app);
        CommonUtils.putPreference(app, "first.live.run", true);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues v = new ContentValues();
        v.put("display_name", "Ann Lee"); v.put("data1", "555-1234"); v.put("starred", 1);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        Activity a = StartApp.Phone.open(new Intent(app, LiveAdasActivity.class));
        System.out.println("PROBE texts " + StartApp.Phone.texts(a));
        System.out.println("PROBE next " + shadowOf(app).peekNextStartedActivity());
        View call = a.findViewById(R.id.imageView_call);
        System.out.println("PROBE call " + call);
        call.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE texts " + StartApp.Phone.texts(a));
    }
}

/*
 * Checks how MainActivity chooses a mat under Robolectric. Each test pairs its devices through
 * StandInMat before launch, and Host.start grants the connect permission and binds the service.
 * The test then inspects the device list, the device label, the two buttons and the Intent that
 * the activity starts next.
 */
package com.example.mymatbtapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mymatbtapp.stubs.Host;
import com.example.mymatbtapp.stubs.StandInMat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startHost() {
        Host.start();
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted to the main looper, so the list and the label are
        // filled before anything is checked.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theOnePairedMatIsChosenAtOnceAndOtherDevicesAreLeftOut() {
        // The device with five characters after "MyMatBT_", the headset and the nameless device
        // must all be left out, so only one entry remains.
        StandInMat.pair(new StandInMat("MyMatBT_A1b2", "00:11:22:33:44:01"),
                new StandInMat("MyMatBT_12345", "00:11:22:33:44:02"),
                new StandInMat("Headset_0001", "00:11:22:33:44:03"),
                new StandInMat(null, "00:11:22:33:44:04"));
        MainActivity activity = launch();

        ListView list = activity.findViewById(R.id.listViewDevice);
        assertEquals(1, list.getAdapter().getCount());
        // Each entry reads as the name, then the address in brackets.
        assertEquals("MyMatBT_A1b2 [00:11:22:33:44:01]", list.getAdapter().getItem(0));
        assertEquals("MyMatBT_A1b2", ((TextView) activity.findViewById(R.id.textViewDevice)).getText().toString());
        // A single matching mat is chosen without a tap, so both buttons are enabled at once.
        assertTrue(activity.findViewById(R.id.buttonCombi).isEnabled());
        activity.findViewById(R.id.buttonProgs).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelProg.class.getName(), next.getComponent().getClassName());
        // The next screen gets the mat's address in the DEVICE_ID extra.
        assertEquals("00:11:22:33:44:01", next.getStringExtra("DEVICE_ID"));
    }

    @Test
    public void withSeveralMatsATapChoosesOne() {
        StandInMat.pair(new StandInMat("MyMatBT_0001", "00:11:22:33:44:01"),
                new StandInMat("MyMatBT_0002", "00:11:22:33:44:02"));
        MainActivity activity = launch();
        TextView device = activity.findViewById(R.id.textViewDevice);
        // With two mats, nothing is chosen until a tap, so the prompt is shown and both buttons
        // stay off.
        assertEquals(activity.getString(R.string.msgSelDev), device.getText().toString());
        assertFalse(activity.findViewById(R.id.buttonCombi).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonProgs).isEnabled());

        ListView list = activity.findViewById(R.id.listViewDevice);
        String item = (String) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 1);
        // In an entry such as "MyMatBT_0002 [00:11:22:33:44:02]", characters 0 to 11 are the name,
        // and characters 14 to 30 are the 17-character address after " [".
        assertEquals(item.substring(0, 12), device.getText().toString());
        assertTrue(activity.findViewById(R.id.buttonProgs).isEnabled());
        activity.findViewById(R.id.buttonCombi).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelCombi.class.getName(), next.getComponent().getClassName());
        assertEquals(item.substring(14, 31), next.getStringExtra("DEVICE_ID"));
    }

    @Test
    public void withoutTheConnectPermissionItIsAskedForAndTheMatListedOnceGranted() {
        StandInMat.pair(new StandInMat("MyMatBT_0001", "00:11:22:33:44:01"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Without the permission, the screen must show the no-paired-device message and ask for
        // exactly this one permission.
        app.denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.msgNoPairDev),
                ((TextView) activity.findViewById(R.id.textViewDevice)).getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // After the grant, a pause and resume makes the activity read the paired devices again.
        controller.pause().resume();
        assertEquals("MyMatBT_0001", ((TextView) activity.findViewById(R.id.textViewDevice)).getText().toString());
    }

    @Test
    public void withNoPairedMatBothButtonsAreOff() {
        StandInMat.pair();
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.msgNoPairDev),
                ((TextView) activity.findViewById(R.id.textViewDevice)).getText().toString());
        assertFalse(activity.findViewById(R.id.buttonCombi).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonProgs).isEnabled());
    }

    @Test
    public void withoutBluetoothCombinationBecomesFinish() {
        // With Bluetooth unsupported, the first button becomes Finish, which closes the screen,
        // and the program button stays off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = launch();
        Button combi = activity.findViewById(R.id.buttonCombi);
        assertEquals("Finish", combi.getText().toString());
        assertFalse(activity.findViewById(R.id.buttonProgs).isEnabled());
        combi.performClick();
        assertTrue(activity.isFinishing());
    }
}

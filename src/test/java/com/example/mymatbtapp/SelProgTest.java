/*
 * Checks SelProg: each tapped list entry fills the next empty slot, and a tapped slot is cleared
 * and becomes the next one filled. Connect passes the address and two digits for each slot to
 * CtrlActivity. pick passes the position as the item id as well.
 */
package com.example.mymatbtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelProgTest {
    private SelProg activity;
    private ListView list;

    @Before
    public void launch() {
        Intent intent = new Intent().putExtra(SelProg.EXTRAS_DEVICE_ID, "00:11:22:33:44:01");
        activity = Robolectric.buildActivity(SelProg.class, intent).setup().get();
        list = activity.findViewById(R.id.progListView);
    }

    private void pick(int position) {
        list.performItemClick(null, position, position);
    }

    @Test
    public void twoPicksFillSlotsOneAndTwoAndConnectStartsTheMat() {
        pick(0);
        // List positions 0 and 4 become programs 1 and 5, which is why the intent carries
        // "01050000".
        pick(4);
        assertEquals("1. Relax", ((TextView) activity.findViewById(R.id.textViewDefaultProg1)).getText().toString());
        assertEquals("2. Recovery", ((TextView) activity.findViewById(R.id.textViewDefaultProg2)).getText().toString());
        activity.findViewById(R.id.connectButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CtrlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:01", next.getStringExtra("DEVICE_ID"));
        assertEquals("01050000", next.getStringExtra("DEVICE_PROGS"));
    }

    @Test
    public void tappingASlotClearsItAndMakesItNext() {
        pick(0);
        pick(1);
        TextView slot1 = activity.findViewById(R.id.textViewDefaultProg1);
        // Clearing slot 1 while slot 2 still holds a program keeps connect enabled, and the next
        // pick goes into slot 1.
        slot1.performClick();
        assertEquals("1.", slot1.getText().toString());
        assertTrue(activity.findViewById(R.id.connectButton).isEnabled());
        pick(2);
        assertEquals("1. Massage", slot1.getText().toString());

        slot1.performClick();
        activity.findViewById(R.id.textViewDefaultProg2).performClick();
        // With both slots cleared, no program is left, so connect is disabled.
        assertFalse(activity.findViewById(R.id.connectButton).isEnabled());
    }
}

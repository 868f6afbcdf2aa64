/*
 * Checks SelCombi: tapping a combination in an expanded group fills the four program labels, and
 * tapping the combination label clears them and turns connect off. Connect then starts
 * CtrlActivity with the address and two digits for each slot, and finishes SelCombi.
 */
package com.example.mymatbtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelCombiTest {

    private static String text(SelCombi activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aCombinationShowsItsProgramsAndConnectStartsTheMat() {
        Intent intent = new Intent().putExtra(SelCombi.EXTRAS_DEVICE_ID, "00:11:22:33:44:01");
        SelCombi activity = Robolectric.buildActivity(SelCombi.class, intent).setup().get();
        ExpandableListView list = activity.findViewById(R.id.combiExpListView);
        // Two groups are expected, with "Sport" second.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        // "Sport" is the second group; its second combination is [04020305]
        list.expandGroup(1);
        // A flat list position exists only for a child of an expanded group, which is why
        // expandGroup comes first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        assertEquals("Sport/Full session", text(activity, R.id.textViewDefaultCombi));
        assertEquals("1. Warm up", text(activity, R.id.textViewProg1));
        assertEquals("4. Recovery", text(activity, R.id.textViewProg4));

        activity.findViewById(R.id.textViewDefaultCombi).performClick();
        assertEquals("1.", text(activity, R.id.textViewProg1));
        // With the choice cleared, connect is disabled.
        assertFalse(activity.findViewById(R.id.connectCombiButton).isEnabled());

        list.expandGroup(0);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // The first combination of the first group leaves the third slot empty, shown as "3. "
        // with its trailing space.
        assertEquals("3. ", text(activity, R.id.textViewProg3));
        assertTrue(activity.findViewById(R.id.connectCombiButton).isEnabled());
        activity.findViewById(R.id.connectCombiButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CtrlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:01", next.getStringExtra("DEVICE_ID"));
        // That combination is programs 1 and 5 with two empty slots, so two digits per slot give
        // "01050000".
        assertEquals("01050000", next.getStringExtra("DEVICE_PROGS"));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Drives CtrlActivity under Robolectric against a StandInMat paired at ADDRESS and a local licence
 * server. setUp pairs the mat and binds BTLEService before any activity exists, because the
 * activity connects while it is being set up. Each test calls connect with a program string, waits
 * on the main looper through Host.idleUntil, and then checks the labels and the lines the mat
 * received, in order.
 */
package com.example.mymatbtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.mymatbtapp.stubs.Host;
import com.example.mymatbtapp.stubs.LicenceServerStandIn;
import com.example.mymatbtapp.stubs.StandInMat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CtrlActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:01";
    private final StandInMat mat = new StandInMat("MyMatBT_0001", ADDRESS);
    private LicenceServerStandIn licenceServer;
    private ActivityController<CtrlActivity> controller;
    private CtrlActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInMat.pair(mat);
        Host.start();
        licenceServer = new LicenceServerStandIn();
    }

    @After
    public void tearDown() {
        // controller is set only in connect, so a test that never calls connect would make this
        // line throw.
        controller.pause().stop().destroy();
        licenceServer.stop();
    }

    /**
     * programs has two digits for each of the four slots; "01050000" means programs 1, 5, 0 and 0,
     * which reach the mat as "P:1,5,0,0".
     */
    private void connect(String programs) {
        Intent intent = new Intent()
                .putExtra(CtrlActivity.EXTRAS_DEVICE_CTRL_ID, ADDRESS)
                .putExtra(CtrlActivity.EXTRAS_DEVICE_PROGS, programs);
        controller = Robolectric.buildActivity(CtrlActivity.class, intent).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private boolean startEnabled() throws InterruptedException {
        // Start stays disabled until the mat's status and durations have come in; this waits up to
        // ten seconds for that.
        return Host.idleUntil(() -> activity.findViewById(R.id.buttonStart).isEnabled(), 10000);
    }

    @Test
    public void theMatShowsItsStatusTakesTheProgramsAndStarts() throws Exception {
        connect("01050000");
        assertTrue(startEnabled());
        assertEquals("Battery: 85%", text(R.id.textViewBattery));
        assertEquals("Applicators: A1=OK, A2=OK, A3=OK, A4=OK", text(R.id.textViewApplicator));
        assertEquals("Version: 2.10", text(R.id.textViewVersion));
        // The mat gives each program five minutes per program number, so program 1 is 05:00,
        // program 5 is 25:00, and the total is 30:00.
        assertEquals("Program 1: 05:00 (Program #1)", text(R.id.textViewDuration1));
        assertEquals("Program 2: 25:00 (Program #5)", text(R.id.textViewDuration2));
        assertEquals("Program 3: No program here", text(R.id.textViewDuration3));
        assertEquals("Overall duration: 30:00", text(R.id.textViewOvadur));
        // The status request GS must come before the programs line, and each must be sent only
        // once.
        assertEquals(Arrays.asList("GS", "P:1,5,0,0"), mat.received);

        activity.findViewById(R.id.buttonStart).performClick();
        assertEquals("S", mat.received.get(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNum).getVisibility());
        // After start, the number label is polled until it reads 4; the screen then has to close
        // by itself.
        assertTrue(Host.idleUntil(() -> text(R.id.textViewNum).equals("4"), 5000));
        assertTrue(Host.idleUntil(activity::isFinishing, 10000));
    }

    @Test
    public void aPauseWhileConnectingSendsTheProgramsOnce() throws Exception {
        connect("01050000");
        // Pausing and resuming during the connection must not send the programs a second time.
        controller.pause().resume();
        assertTrue(startEnabled());
        assertEquals(Arrays.asList("GS", "P:1,5,0,0"), mat.received);
    }

    @Test
    public void anErrorReplyAfterStartIsShown() throws Exception {
        // "OOOF" marks the fourth applicator as failed, so the mat answers S with E:2, which must
        // appear as the start error.
        mat.applicators = "OOOF";
        connect("01050000");
        assertTrue(startEnabled());
        assertEquals("Applicators: A1=OK, A2=OK, A3=OK, A4=Fail", text(R.id.textViewApplicator));
        activity.findViewById(R.id.buttonStart).performClick();
        assertTrue(Host.idleUntil(() -> text(R.id.textViewOutResponse).equals("Program start error!"), 5000));
    }

    @Test
    public void aDisconnectClosesTheScreen() throws Exception {
        connect("01000000");
        assertTrue(startEnabled());
        // This drives the service callback with STATE_DISCONNECTED, which the activity receives as
        // ACTION_GATT_DISCONNECTED.
        shadowOf(mat.gatt).notifyDisconnection(ADDRESS);
        assertTrue(Host.idleUntil(activity::isFinishing, 2000));
    }

    @Test
    public void aLicensedMatIsNotStartedWhenTheServerRefuses() throws Exception {
        // A limit date adds L= and R= to the GS reply, which makes the activity ask the licence
        // server; the refusal must stop the programs from being sent.
        mat.limitDate = "20991231";
        connect("01050000");
        assertTrue(Host.idleUntil(() -> text(R.id.textViewOutResponse).equals(CtrlActivity.ERROR_INETCODE), 10000));
        assertEquals("Version: 2.10", text(R.id.textViewVersion));
        assertEquals(Arrays.asList("GS"), mat.received);
        Button start = activity.findViewById(R.id.buttonStart);
        assertFalse(start.isEnabled());
    }

    @Test
    public void aLicensedMatWithoutTheServerShowsTheConnectionError() throws Exception {
        // stop clears the setting, so it is restored afterwards to the now closed port; the
        // request then fails with a connection error instead of lacking an address.
        String closed = System.getProperty(LicenceServerStandIn.SETTING);
        licenceServer.stop();
        System.setProperty(LicenceServerStandIn.SETTING, closed);
        mat.limitDate = "20991231";
        connect("01050000");
        assertTrue(Host.idleUntil(() -> text(R.id.textViewOutResponse).equals("Internet connection error"), 10000));
        assertEquals(Arrays.asList("GS"), mat.received);
    }
}

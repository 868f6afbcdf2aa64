/*
 * Checks getContent against a local LicenceServerStandIn: while the server runs, the refusal body
 * comes back verbatim, and once it has stopped, the same URL throws IOException.
 */
package com.example.mymatbtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.example.mymatbtapp.stubs.LicenceServerStandIn;

import org.junit.Test;

import java.io.IOException;

public class ConnNetworkTest {

    @Test
    public void getContentReturnsTheBodyAndThrowsWhenRefused() throws Exception {
        LicenceServerStandIn server = new LicenceServerStandIn();
        String url = System.getProperty(LicenceServerStandIn.SETTING) + "00:11:22:33:44:01";
        try {
            assertEquals("E:0 (no licence for this device)", new ConnNetwork().getContent(url));
        } finally {
            server.stop();
        }
        // url was built before stop cleared the setting, so it still names the closed port and the
        // connection is refused.
        assertThrows(IOException.class, () -> new ConnNetwork().getContent(url));
    }
}

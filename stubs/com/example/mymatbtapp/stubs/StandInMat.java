// Stand-in for the mat, a Bluetooth LE device, under Robolectric: not the mat's firmware.
// It is paired with the phone's adapter, answers a GATT connection with its serial service and
// answers each line that the app writes to RX with notifications on TX, from its own state.
package com.example.mymatbtapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the mat's state in public fields that the caller sets, plus the four program numbers that
 * a P: line stores. On each connection it adds the serial service to the app's GATT and wraps the
 * app's callback, so each write is decoded as ASCII, trimmed and passed to answer. The replies
 * reach the app through onCharacteristicChanged only after the app has written the enable value to
 * TX's descriptor. GS, P: and a start line (S or SD=) each end with the slot times and their
 * total: programs 1,2,0,3 give T1=05:00,T2=10:00,T0=00:00,T3=15:00, then T=30:00. Other lines get
 * no reply.
 */
public class StandInMat {
    static final UUID SERIAL = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    static final UUID RX = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    static final UUID TX = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** One letter an applicator: O is OK; the mat refuses to start with any other. */
    public String applicators = "OOOO";
    public int battery = 85;
    /** The licence limit date, yyyymmdd, or null for none. */
    public String limitDate;
    public String registrationDate = "20260101";
    /** The lines that the app wrote to RX, without their line ends. */
    public final List<String> received = new ArrayList<>();
    public BluetoothGatt gatt;
    private final int[] programs = new int[4];
    private boolean notifying;

    public StandInMat(String name, String address) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::answerConnection);
    }

    /** Switches Bluetooth on and makes these the adapter's paired devices. */
    public static void pair(StandInMat... mats) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (StandInMat mat : mats) {
            bonded.add(mat.device);
        }
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    private static BluetoothAdapter adapter() {
        Context app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void answerConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        BluetoothGattService serial = new BluetoothGattService(SERIAL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        serial.addCharacteristic(rx);
        serial.addCharacteristic(tx);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(serial);
        shadow.allowCharacteristicNotification(tx);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                for (String reply : answer(new String(c.getValue(), StandardCharsets.US_ASCII).trim())) {
                    if (notifying) {
                        byte[] value = reply.getBytes(StandardCharsets.US_ASCII);
                        tx.setValue(value);
                        app.onCharacteristicChanged(g, tx, value);
                    }
                }
            }
        });
        // The link comes up after connectGatt has returned, as on a phone.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The mat's replies to one line. */
    List<String> answer(String line) {
        received.add(line);
        List<String> replies = new ArrayList<>();
        String status = "B=" + battery + ",C=" + applicators;
        if (line.equals("GS")) {
            String version = "S:" + status + ",V=2.10";
            if (limitDate != null) {
                version += ",L=" + limitDate + ",R=" + registrationDate;
            }
            replies.add(version + "\r\n");
            replies.addAll(durations("S:" + status));
        } else if (line.startsWith("P:")) {
            String[] numbers = line.substring(2).split(",");
            for (int slot = 0; slot < 4; slot++) {
                programs[slot] = Integer.parseInt(numbers[slot]);
            }
            replies.addAll(durations("S:" + status));
        } else if (line.equals("S") || line.startsWith("SD=")) {
            if (!applicators.equals("OOOO")) {
                replies.add("E:2\r\n");
            } else {
                replies.addAll(durations("X:" + status));
            }
        }
        return replies;
    }

    /** Each program lasts five minutes a program number. */
    private List<String> durations(String head) {
        StringBuilder slots = new StringBuilder(head);
        int total = 0;
        for (int program : programs) {
            slots.append(",T").append(program).append('=').append(String.format("%02d:00", program * 5));
            total += program * 5;
        }
        return Arrays.asList(slots + "\r\n", head + ",T=" + String.format("%02d:00", total) + "\r\n");
    }
}

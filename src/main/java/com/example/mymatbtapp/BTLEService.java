/*
 * Holds one Bluetooth LE GATT connection in a static field and turns its callbacks into
 * broadcasts. initialize must succeed first, because connect returns false while the adapter is
 * null. Once connect is called, a connected link starts service discovery, and discovery, reads
 * and notifications each become a broadcast. The static methods then act on that same connection.
 * onUnbind closes and clears it, after which every static method returns at once without doing
 * anything.
 */
package com.example.mymatbtapp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the GATT connection to the mat and tells CtrlActivity what happens on it by broadcasts.
 * The connection is static, as CtrlActivity reaches it through the static methods.
 */
public class BTLEService extends Service {
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Set only on ACTION_DATA_AVAILABLE and holds the characteristic value as US-ASCII text; the
     * other three actions carry no extra.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what asks the
     * peripheral to start or stop sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Null until connect gets a GATT object and again after onUnbind, so each static method checks
     * it before use.
     */
    private static BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        BTLEService getService() {
            return BTLEService.this;
        }
    }

    /**
     * Each callback only forwards an event as a broadcast, except that a new connection also
     * starts discovery, whose result comes back in onServicesDiscovered.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery must follow the connection: until it finishes, getServices gives no
                // services, so getSupportedGattServices has nothing to offer.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Intermediate states such as connecting or disconnecting send no broadcast.
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so a receiver waiting for
            // ACTION_GATT_SERVICES_DISCOVERED keeps waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status and are always forwarded, but they arrive only after
            // setCharacteristicNotification has enabled them.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    private void broadcastUpdate(String action, byte[] data) {
        final Intent intent = new Intent(action);
        if (data != null) {
            // For example, a notification holding the bytes of "E:2\r\n" reaches the receiver as
            // that text, line end included.
            intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.US_ASCII));
        }
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        // Where no Bluetooth service exists this is null, and initialize then reports false
        // instead of throwing.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * A true result only means the connection request was made; whether the link came up is
     * reported later through ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public static List<BluetoothGattService> getSupportedGattServices() {
        // Null when there is no connection, and empty while service discovery has not yet
        // finished.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Both steps are needed: the local call only lets notifications reach the callback, and the
     * descriptor write tells the device to send them. A characteristic without the descriptor is
     * only enabled locally.
     */
    public static void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The value arrives later, in onCharacteristicRead, as an ACTION_DATA_AVAILABLE broadcast.
     */
    public static void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * The text is sent as US-ASCII exactly as given, so the caller adds any line end itself; a
     * null text throws.
     */
    public static void send(BluetoothGattCharacteristic characteristic, String text) {
        if (mBluetoothGatt == null) {
            return;
        }
        characteristic.setValue(text.getBytes(StandardCharsets.US_ASCII));
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}

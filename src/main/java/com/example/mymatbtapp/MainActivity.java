/*
 * Start screen that lists paired Bluetooth devices whose names match a fixed pattern, lets the
 * user pick one and passes its address to the SelCombi or SelProg screen. onCreate binds the
 * views, gets the adapter and may ask for the connect permission. onResume runs after it and after
 * each return to this screen: it asks to switch Bluetooth on if needed, rebuilds the list and sets
 * the button states from how many devices matched. The chosen entry is kept in sDevID and
 * deviceMAC, which onResume, the list click handler and both button handlers share. With no
 * adapter, bluetoothError turns the combi button into a finish button.
 */
package com.example.mymatbtapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    /**
     * Set only when the system returns no Bluetooth adapter; both button handlers then close the
     * activity instead of starting another screen.
     */
    boolean bluetoothError = false;
    TextView deviceText;
    Button combiButton;
    Button progsButton;
    ListView listView;
    ArrayAdapter<String> adapter;
    private BluetoothAdapter bluetoothAdapter = null;
    int REQUEST_ENABLE_BT = 1;
    int REQUEST_CONNECT_BT = 2;
    /**
     * Display string of the chosen device, built as name + " [" + address + "]"; the fixed offsets
     * used to cut it apart depend on this layout.
     */
    String sDevID;
    /**
     * Address cut out of sDevID; it stays null until a device is chosen.
     */
    String deviceMAC;
    Context mContext;

    /**
     * Returns true when every character is a digit or an ASCII letter of either case; punctuation
     * and other characters fail the range checks below. An empty string gives true. It is used on
     * the last four characters of a device name.
     */
    private static boolean isHexNum(String str) {
        int i;
        char ch;

        for (i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            if (ch < '0')
                return (false);
            if (ch > 'z')
                return (false);
            if (ch > '9' && ch < 'A')
                return (false);
            if (ch > 'Z' && ch < 'a')
                return (false);
        }
        return (true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        deviceText = findViewById(R.id.textViewDevice);
        combiButton = findViewById(R.id.buttonCombi);
        progsButton = findViewById(R.id.buttonProgs);
        listView = findViewById(R.id.listViewDevice);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        listView.setAdapter(adapter);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means the device has no Bluetooth radio; the layout is then switched to
        // its error state below.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            bluetoothError = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Once the user answers, onResume lists the paired devices again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CONNECT_BT);
        }

        if (bluetoothError) {
            deviceText.setText("BLE not supported on this device");
            combiButton.setText("Finish");
            progsButton.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 and no result handler, so the list is rebuilt only on the next
                // onResume.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        mContext = this;

        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String formYDate = formatter.format(currentTime);

        // inizializza lista

        adapter.clear();
        String deviceName;
        // Counts the accepted devices; it is set to -1 when there is no adapter, so the branch
        // below can tell that case from zero matches.
        int i = 0;

        // From Android 12 on, the paired devices can be read only with the connect permission.
        boolean bConnect = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bConnect ? bluetoothAdapter.getBondedDevices() : Collections.emptySet();
            if (pairedDevices.size() > 0) {
                // There are paired devices. Get the name and address of each paired device.
                for (BluetoothDevice device : pairedDevices) {
                    deviceName = device.getName();
                    // Accepted names are exactly 12 characters: the 8-character prefix checked
                    // next plus 4 characters passed to isHexNum. Devices with no name are skipped.
                    if (deviceName != null && deviceName.length(
                    ) == 12) {
                        if ("MyMatBT_".compareTo(deviceName.substring(0,8)) == 0) {
                            if (isHexNum(deviceName.substring(8,12))){
                                // The name fills characters 0-11 and " [" fills 12-13, so the
                                // 17-character colon-separated address starts at 14 and ends
                                // before 31.
                                sDevID = deviceName + " [" + device.getAddress() + "]";
                                adapter.add(sDevID);
                                i++;
                            }
                        }
                    }
                }
            }
        } else {i=-1;}

        // Example: two matching devices give i = 2, so the user must tap one before either button
        // is enabled; with exactly one match it is preselected.
        if (i < 0) {
            deviceText.setText("BLE not supported on this device");
            combiButton.setText("Finish");
            progsButton.setEnabled(false);
        } else if (i == 0) {
            deviceText.setText(R.string.msgNoPairDev);
            combiButton.setEnabled(false);
            progsButton.setEnabled(false);
        } else if (i == 1) {
            // C'è un solo dispositivo e lo connetto di default
            deviceText.setText(sDevID.substring(0,12));
            // Characters 14 to 30: the address without the closing bracket.
            deviceMAC = sDevID.substring(14,31);
            combiButton.setEnabled(true);
            progsButton.setEnabled(true);
        } else {
            deviceText.setText(R.string.msgSelDev);
            combiButton.setEnabled(false);
            progsButton.setEnabled(false);
        }

        // Momento della connessione al device
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Same parsing as the single-device branch; each tap replaces the earlier choice.
                sDevID = adapter.getItem(i);
                deviceText.setText(sDevID.substring(0,12));
                deviceMAC = sDevID.substring(14,31);
                combiButton.setEnabled(true);
                progsButton.setEnabled(true);

            }
        });

        // Momento della scelta del combiprogramma
        combiButton.setOnClickListener(v -> {
            if (bluetoothError) {
                finish();
                return;
            }
            // SelCombi and SelProg receive the address under their own extra keys, which both hold
            // the same string.
            Intent intent = new Intent(mContext, SelCombi.class);
            intent.putExtra(SelCombi.EXTRAS_DEVICE_ID, deviceMAC);
            startActivity(intent);

        });

        // Momento della scelta del programma
        progsButton.setOnClickListener(v -> {
            if (bluetoothError) {
                finish();
                return;
            }
            Intent intent = new Intent(mContext, SelProg.class);
            intent.putExtra(SelProg.EXTRAS_DEVICE_ID, deviceMAC);
            startActivity(intent);

        });
    }
}

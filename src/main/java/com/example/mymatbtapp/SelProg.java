/*
 * Lets the user fill four program slots from the progname list, then starts CtrlActivity with the
 * device address and the slots encoded as an eight-character string. spIndex names the slot that
 * the next list tap fills. Each tap stores the program's 1-based position in seldProgs and moves
 * to the next slot, wrapping from the fourth back to the first. Tapping a slot label empties that
 * slot and makes it the next target. Any pick enables the connect button, and a clear that leaves
 * every slot at 0 disables it.
 */
package com.example.mymatbtapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SelProg extends AppCompatActivity {

    public static final String EXTRAS_DEVICE_ID = "DEVICE_ID";
    String[] listItem;
    /**
     * Slot (0-3) written by the next list tap.
     */
    int spIndex = 0;
    /**
     * One entry per slot: 0 means empty, and n means progname entry n-1.
     */
    int [] seldProgs = {0,0,0,0};
    private int sum, i;
    TextView textViewProg1, textViewProg2, textViewProg3, textViewProg4;
    ListView listView;
    Button connectButton;
    ArrayAdapter<String> adapter;
    String sDeviceID;
    String sSeldProgs;
    Context pContext;
    private static boolean isHexNum(String str) {

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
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

    /**
     * Formats 0 to 255 as two uppercase hex digits. Example: 26 gives 26/16 = 1, so "1", and 26%16
     * = 10, so "A", making "1A". Values outside that range make substring throw.
     */
    private static String IntToHexString(int iNum) {
        String sStr;

        int iNibI = iNum / 16;
        sStr = "0123456789ABCDEF".substring(iNibI,iNibI+1);
        iNibI = iNum % 16;
        sStr += "0123456789ABCDEF".substring(iNibI,iNibI+1);
        return sStr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_prog);
        Intent intent = getIntent();
        sDeviceID = intent.getStringExtra(EXTRAS_DEVICE_ID);

		// inizializza lista

        connectButton = findViewById(R.id.connectButton);
        listView = findViewById(R.id.progListView);

        listItem = getResources().getStringArray(R.array.progname);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, listItem);
        listView.setAdapter(adapter);

        textViewProg1 = findViewById(R.id.textViewDefaultProg1);
        textViewProg2 = findViewById(R.id.textViewDefaultProg2);
        textViewProg3 = findViewById(R.id.textViewDefaultProg3);
        textViewProg4 = findViewById(R.id.textViewDefaultProg4);
    }

    @Override
    public void onResume() {
        super.onResume();

        pContext = this;
        textViewProg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing slot 1 also targets it, so the next list tap refills it instead of
                // continuing from the old cursor position.
                spIndex = 0;
                textViewProg1.setText("1.");
                seldProgs[spIndex] = 0;
                sum = 0;
                // The sum is zero only when all slots are empty, since stored values are never
                // negative.
                for (i = 0; i < 4; i++) {
                    sum += seldProgs[i];
                }
                if (sum == 0) {
                    connectButton.setEnabled(false);
                }
           }
        });
        textViewProg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spIndex = 1;
                textViewProg2.setText("2.");
                seldProgs[spIndex] = 0;
                sum = 0;
                for (i = 0; i < 4; i++) {
                    sum += seldProgs[i];
                }
                if (sum == 0) {
                    connectButton.setEnabled(false);
                }
            }
        });
        textViewProg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spIndex = 2;
                textViewProg3.setText("3.");
                seldProgs[spIndex] = 0;
                sum = 0;
                for (i = 0; i < 4; i++) {
                    sum += seldProgs[i];
                }
                if (sum == 0) {
                    connectButton.setEnabled(false);
                }
            }
        });
        textViewProg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spIndex = 3;
                textViewProg4.setText("4.");
                seldProgs[spIndex] = 0;
                sum = 0;
                for (i = 0; i < 4; i++) {
                    sum += seldProgs[i];
                }
                if (sum == 0) {
                    connectButton.setEnabled(false);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String itemValue = adapter.getItem(i);
                // Stores position + 1 so that 0 stays free to mean an empty slot.
                seldProgs[spIndex] = i + 1;
                connectButton.setEnabled(true);
                switch (spIndex) {
                    case 0:
                        textViewProg1.setText("1. " + listItem[i]);
                        spIndex++;
                        break;
                    case 1:
                        textViewProg2.setText("2. " + listItem[i]);
                        spIndex++;
                        break;

                    case 2:
                        textViewProg3.setText("3. " + listItem[i]);
                        spIndex++;
                        break;

                    // Covers spIndex 3; the cursor then wraps to slot 1, so further taps overwrite
                    // earlier picks.
                    default:
                        textViewProg4.setText("4. " + listItem[i]);
                        spIndex = 0;
                }
            }
        });

        connectButton.setOnClickListener(v -> {
            // scrivo nella stringa finale dei programmi i valori esadecimali dei programmi selezionati
            sSeldProgs = "";
            for (int i = 0; i < 4; i++) {
                sSeldProgs += IntToHexString(seldProgs[i]);
            }

            // qui ho messo un unico bottone per attivare la macchina
            Intent intent = new Intent(pContext, CtrlActivity.class);
            intent.putExtra(CtrlActivity.EXTRAS_DEVICE_CTRL_ID, sDeviceID);
            intent.putExtra(CtrlActivity.EXTRAS_DEVICE_PROGS, sSeldProgs);
            startActivity(intent);
            // Finished so that returning from CtrlActivity skips this screen.
            finish();
        });

    }
}

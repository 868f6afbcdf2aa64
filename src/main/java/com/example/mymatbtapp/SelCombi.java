/*
 * Shows the combinations from the combiname resource array as an expandable list. It decodes the
 * chosen combination into up to four programs named from the progname array, then starts
 * CtrlActivity with the device address and an eight-character program string. onCreate splits the
 * flat combiname array into groups and children using the static cursor iCombiIndex, which
 * GetListString shares. onResume turns that data into adapter rows and installs the click
 * handlers. Picking a child fills the four program labels and sSeldProgs; tapping the combination
 * label clears both and disables the connect button.
 */
package com.example.mymatbtapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelCombi extends AppCompatActivity {

    public static final String EXTRAS_DEVICE_ID = "DEVICE_ID";
    /**
     * Cursor and length over listItem, kept static so the static GetListString can advance the
     * same position that the onCreate loop reads.
     */
    static int iCombiIndex, iCombiLg;
    static String[] listItem;
    static String[] listProgs;
    HashMap<String, List<String>> combiExpList;
    /**
     * Group names in array order; expandable list group positions index into this, while
     * combiExpList maps each name to its children.
     */
    ArrayList<String> listGroupF = new ArrayList<>();
    ExpandableListAdapter combiExpListAdapter;
    List<String> expandableTitleList;
    ExpandableListView combiExpListView;
    TextView text1, text2, text3, text4;
    TextView textViewCombi;
    Button connectCombiButton;
    String sDeviceID;
    String sSeldProgs;
    Context cContext;

    /**
     * Collects the run of consecutive entries that start with '[' at the cursor, leaving the
     * cursor on the next group name or at the end. It returns an empty list when a group is
     * followed directly by another group. Each entry must be non-empty, or charAt(0) throws.
     */
    private static List<String> GetListString() {
        List<String> childList = new ArrayList<>();
        while (iCombiIndex < iCombiLg && listItem[iCombiIndex].charAt(0) == '[') {
            childList.add(listItem[iCombiIndex]);
            iCombiIndex++;
        }
        return childList;
    }

    /**
     * Converts two characters to a number: the first counts as a digit times 16, the second as a
     * digit or an uppercase letter. Example: "1A" gives 1*16 + ('A' - '0' - 7 = 10) = 26. Returns
     * 0 when the first character is below '0' or the second maps above 15.
     */
    private int HexStringToNum(String sNum) {
        int iNum;

        iNum = sNum.charAt(0) - '0';
        if (iNum < 0) return (0x0);
        iNum = 0x10 * iNum;
        int iNib = sNum.charAt(1) - '0';
        if (iNib > 9) iNib = iNib - 7;
        if (iNib > 15) return (0x0);
        return (iNum + iNib);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_combi);
        Intent intent = getIntent();
        sDeviceID = intent.getStringExtra(EXTRAS_DEVICE_ID);

        textViewCombi = findViewById(R.id.textViewDefaultCombi);
        connectCombiButton = findViewById(R.id.connectCombiButton);
        listItem = getResources().getStringArray(R.array.combiname);
        listProgs = getResources().getStringArray(R.array.progname);
        combiExpListView = findViewById(R.id.combiExpListView);

        combiExpListView.setOnChildClickListener(combiListClickListener);
        text1 = findViewById(R.id.textViewProg1);
        text2 = findViewById(R.id.textViewProg2);
        text3 = findViewById(R.id.textViewProg3);
        text4 = findViewById(R.id.textViewProg4);
        iCombiLg = listItem.length;
        iCombiIndex = 0;
        combiExpList = new HashMap<>();
        // Each pass takes one entry as a group name and lets GetListString consume its children,
        // so the array must start with a group name, and entries beginning with '[' appear only as
        // children. A repeated group name replaces the earlier entry in combiExpList.
        while (iCombiIndex < iCombiLg){
            String item = listItem[iCombiIndex];
            iCombiIndex++;
            listGroupF.add(item);
            combiExpList.put(item, GetListString());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        cContext = this;
        List<Map<String, String>> groupData = new ArrayList<>();
        List<List<Map<String, String>>> childData = new ArrayList<>();
        // Rebuilt on each resume from the data built in onCreate; SimpleExpandableListAdapter puts
        // the "NAME" value of each map into text1 of the standard row layout.
        int groupCount = combiExpList.size();
        for(int i=0; i < groupCount; i++){
            Map<String, String> curGroupMap = new HashMap<>();
            // Add Group Name
            String group = listGroupF.get(i);
            curGroupMap.put("NAME", group);
            groupData.add(curGroupMap);
            List<String> childDef = combiExpList.get( group );

            List<Map<String, String>> childList = new ArrayList<>();
            int childCount = childDef.size();
            // Add child Details
            for(int cc=0; cc < childCount; cc++) {
                Map<String, String> curChildMap = new HashMap<>();
                // Child entries carry a bracketed code in characters 0-9; only the text from index
                // 10 on is shown.
                String sChild = childDef.get(cc).substring(10);
                curChildMap.put("NAME", sChild);
                childList.add(curChildMap);
            }
            childData.add(childList);
        }
        SimpleExpandableListAdapter expandableAdapter = new SimpleExpandableListAdapter(
                this,
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] { "NAME" },
                new int[] { android.R.id.text1 },
                childData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] { "NAME" },
                new int[] { android.R.id.text1 }
        );
        combiExpListView.setAdapter(expandableAdapter);

        textViewCombi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewCombi.setText("");
                // Cleared so that only a new child pick can fill the program string and re-enable
                // the connect button disabled below.
                sSeldProgs = "";
                text1.setText("1.");
                text2.setText("2.");
                text3.setText("3.");
                text4.setText("4.");
                connectCombiButton.setEnabled(false);
            }
        });

        // bottone connetti combi

        connectCombiButton.setOnClickListener(v -> {
           // qui ho messo un unico bottone per attivare la macchina
            Intent intent = new Intent(cContext, CtrlActivity.class);
            intent.putExtra(CtrlActivity.EXTRAS_DEVICE_CTRL_ID, sDeviceID);
            intent.putExtra(CtrlActivity.EXTRAS_DEVICE_PROGS, sSeldProgs);
            startActivity(intent);
            // Finishing removes this screen, so returning from CtrlActivity lands on the screen
            // before it.
            finish();
            });
    }

    final private ExpandableListView.OnChildClickListener combiListClickListener = new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition,
                                    long id) {
                    String sGroupId = listGroupF.get(groupPosition);
                String selected = combiExpList.get(sGroupId).get(childPosition);
                textViewCombi.setText(sGroupId + '/' + selected.substring(10)); // derivazioni dal titolo
                // The eight characters after '[' form four two-character program codes, one per
                // slot. Example: codes "0102000A" fill slots 1 and 2 with programs 1 and 2, leave
                // slot 3 empty as "00", and give slot 4 the value 10.
                String sProgs = selected.substring(1,9);
                sSeldProgs = "";
                int iProg = HexStringToNum(sProgs.substring(0,2));
                String sProg, sHexProg;
                sHexProg = "00";
                sProg = "1. ";
                if (iProg!= 0) {
                    // Code n names progname entry n-1, so codes start at 1; 0 means an empty slot.
                    sProg += listProgs[iProg - 1];
                    sHexProg = sProgs.substring(0, 2);
                }
                text1.setText(sProg);
                // Each slot appends its two characters, or "00" when empty, so sSeldProgs ends up
                // eight characters long.
                sSeldProgs = sHexProg;
                iProg = HexStringToNum(sProgs.substring(2,4));
                sHexProg = "00";
                sProg = "2. ";
                if (iProg!= 0) {
                    sProg += listProgs[iProg - 1];
                    sHexProg = sProgs.substring(2, 4);
                }
                text2.setText(sProg);
                sSeldProgs += sHexProg;
                iProg = HexStringToNum(sProgs.substring(4,6));
                sHexProg = "00";
                sProg = "3. ";
                if (iProg!= 0) {
                    sProg += listProgs[iProg - 1];
                    sHexProg = sProgs.substring(4, 6);
                }
                sSeldProgs += sHexProg;
                text3.setText(sProg);
                iProg = HexStringToNum(sProgs.substring(6,8));
                sHexProg = "00";
                sProg = "4. ";
                if (iProg!= 0) {
                    sProg += listProgs[iProg - 1];
                    sHexProg = sProgs.substring(6, 8);
                }
                sSeldProgs += sHexProg;
                text4.setText(sProg);
                // When all four slots are empty, the button state is left as it was.
                if (!"00000000".equals(sSeldProgs)) connectCombiButton.setEnabled(true);
                return true;
        }
    };
}

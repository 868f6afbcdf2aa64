/*
 * Drives one Bluetooth LE device session. It binds to BTLEService, connects to the address passed
 * in the intent, finds the RX/TX characteristics once services are discovered, reads and
 * subscribes to TX, and turns incoming status lines into the battery, applicator, version and
 * duration labels. In parallel, a background thread fetches a limit reply from a web URL built
 * from the device address. A 100 ms Timer posts Timer_Tick to the UI thread, where a countdown in
 * timerCnt gates a connState machine that weighs the web reply against dates from the device and
 * then sends the program-start line. The receiver, the network callback and the tick share
 * timerCnt, connState, sLimit, sDate, sLimitDate and sActDate, and each moves the machine on by
 * rearming timerCnt.
 */
package com.example.mymatbtapp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CtrlActivity extends AppCompatActivity  {
    /**
     * Intent extra keys. The first carries the device address used for BTLEService.connect and
     * appended to the limit URL; the second carries a hex string that onResume turns into the "P:"
     * command.
     */
    public final static String EXTRAS_DEVICE_CTRL_ID = "DEVICE_ID";
    public final static String EXTRAS_DEVICE_PROGS = "DEVICE_PROGS";

    /**
     * Hex string from the intent. onResume reads its first eight characters as four two-character
     * numbers, so a null or shorter value throws there.
     */
    String sDeviceProgs;

    TextView textViewInfohead;
    TextView textViewBattery;
    TextView textViewApplicator;
    TextView textViewVersion;
    TextView textViewDuration1;
    TextView textViewDuration2;
    TextView textViewDuration3;
    TextView textViewDuration4;
    TextView textViewOvadur;
    TextView textViewStart;
    TextView textViewNum;
    public static final int TMRNORMALDELAY=2; //2x100ms=200ms
    public static final int WIFITO=100; //100x100ms=10s

    /**
     * Countdown in timer ticks. Timer_Tick acts only on the tick that takes it from 1 to 0, so 0
     * means idle until the receiver, a state branch or onResume stores a new value.
     */
    public int timerCnt=0;
    /**
     * Steps left in the CONND_WAIT countdown shown in textViewNum. An 'E' reply zeroes it, so the
     * next WAIT run ends the session.
     */
    public int timerNum;
    public  int connState;
    private String mDeviceAddress;
    /**
     * Counts CONND_WFINET polls made without a web reply; it is reset whenever the machine
     * re-enters CONND_WFINET.
     */
    public int timeWiFi=0;
    TextView outResponse;
    Button    startButton;
    /**
     * Program-start command, rebuilt in each onResume, for example "P:12,26,0,5\r\n".
     */
    String    oneProgStart="P:";

    /**
     * Web reply stored by the network code, or an error text on failure. Null means no answer yet,
     * which keeps CONND_WFINET polling.
     */
    String sLimit=null;
    String sDate=null;      //Internet's date
    String sLimitDate=null; //mymat's limit date
    String sRegDate=null;   //mymat's registration date
    String sActDate=null; //the date for start program
    public static final String getlimitURLOrig = "https://device-vendor.example/getlimit.php?MAC=";

    /**
     * Base URL taken from the system property "mymatbtapp.getlimitURL" when set, otherwise the
     * constant, with the device address appended in onCreate.
     */
    private String getlimitURL;
    /**
     * Raw web reply, written by the network thread and read in the callback that thread posts to
     * the UI thread.
     */
    private String textMMBT = null;
    private boolean mConnected = false;
    /**
     * Set when CONND_PROG enables the start button. It makes a later 'E' reply report a start
     * error and makes CONND_WAIT show its countdown.
     */
    private boolean bStart=false;
    public static final String WAIT_FOR_INET    = "Waiting for internet connection ...";
    public static final String ERROR_INET      = "E:I0 (Internet error)";
    public static final String ERROR_INETCODE      = "Internet data error, unknown code";

    /**
     * Both are picked by UUID in searchForRXCharacteristic. Commands go out through
     * mRXCharacteristic, while mTXCharacteristic is read and subscribed to for replies.
     */
    private BluetoothGattCharacteristic mRXCharacteristic, mTXCharacteristic;
    private BTLEService mBTLEService;
    /**
     * Remembers the characteristic whose notifications are on, so a later discovery can switch
     * them off before subscribing again.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;


    /**
     * Once bound, the service is initialized and asked to connect. Connection progress then
     * arrives only as broadcasts handled by mGattUpdateReceiver.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBTLEService = ((BTLEService.LocalBinder) service).getService();
            if (!mBTLEService.initialize()) {
                textViewStart.setText("Unable to initialize Bluetooth");
                finish();
            }
            // Connects to the device.
            mBTLEService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBTLEService = null;
        }
    };


    // Handles various events fired by the Service.
// ACTION_GATT_CONNECTED: connected to a GATT server.
// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
// ACTION_DATA_AVAILABLE: received data from the device.
// This can be a result of read or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BTLEService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                outResponse.setText("Connected");
            }
                else if (BTLEService.ACTION_GATT_DISCONNECTED.equals(action))
                {
                    mConnected = false;
                    outResponse.setText("Disconnected");
                    // Losing the GATT link ends the activity; onPause and onDestroy then stop the
                    // timer and release the service.
                    finish();
                }
                else if (BTLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action))
                {
                    outResponse.setText("");
                    List<BluetoothGattService> gattServices = BTLEService.getSupportedGattServices();
                    // Fills mRXCharacteristic and mTXCharacteristic, and the next line relies on
                    // the TX one having been found.
                    searchForRXCharacteristic(gattServices);

                    final int charaProp = mTXCharacteristic.getProperties();
                    if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                        // If there is an active notification on a characteristic, clear
                        // it first so it doesn't update the data field on the user interface.
                        if (mNotifyCharacteristic != null) {
                            BTLEService.setCharacteristicNotification(mNotifyCharacteristic, false);
                            mNotifyCharacteristic = null;
                        }
                        // The read result and every later notification arrive as
                        // ACTION_DATA_AVAILABLE broadcasts, handled further down.
                        BTLEService.readCharacteristic(mTXCharacteristic);
                        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            mNotifyCharacteristic = mTXCharacteristic;
                            BTLEService.setCharacteristicNotification(
                                    mTXCharacteristic, true);
                        }
                    }

                    // Starts the state machine one second (10 ticks of 100 ms) after discovery, in
                    // whatever state onResume left, normally CONND_START.
                    timerCnt=10;

                }
                else if (BTLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                    String text = intent.getStringExtra(BTLEService.EXTRA_DATA);
                    if (text == null || text.isEmpty())
                        return;
                    // The first character selects the reply kind; replies starting with any other
                    // character are ignored.
                    switch (text.charAt(0))
                    {
                        case 'S':
                        case 'X':
                            try {
                                analyseData(text);
                            } catch (IndexOutOfBoundsException e) {
                                // incomplete status line, keep the values shown so far
                            }
                            // A status line rearms the timer for 200 ms, which is what lets a
                            // parked state such as CONND_WFINET, CONND_PROG or CONND_WAIT run
                            // again.
                            timerCnt = TMRNORMALDELAY;
                            break;
                        case 'E':
                            // An 'E' reply whose third character is '1' switches to the
                            // CONND_XVERSION check instead of counting as an error.
                            if (text.length() > 2 && text.charAt(2)=='1') {
                                connState=ConnStateConst.CONND_XVERSION;
                                timerCnt = TMRNORMALDELAY;
                            }
                            else {
                                if(bStart) {
                                    outResponse.setText("Program start error!");
                                    bStart=false;
                                }
                                // Any other 'E' reply ends a CONND_WAIT countdown: with timerNum
                                // at 0, the WAIT branch moves to CONND_FIN after 50 ticks (5 s).
                                // In other states, the current state simply runs again after that
                                // delay.
                                timerNum=0;
                                timerCnt=50;
                            }
                            break;
                    }

                }
        }
    };


    /**
     * Runs on the UI thread every 100 ms. A state runs once when timerCnt expires, and a branch
     * that does not set timerCnt leaves the machine parked until the receiver rearms it on the
     * next device reply.
     */
    public Runnable Timer_Tick = new Runnable() {
        public void run() {
            String txt;
            if (timerCnt!=0) {
                timerCnt--;
                if (timerCnt==0)
                {
                    int num;
                    switch (connState) {

                        case ConnStateConst.CONND_START: {
                            // Asks the device for a status line. There is no rearm here, so the
                            // machine moves on only when an 'S', 'X' or 'E' reply sets timerCnt.
                            BTLEService.send(mRXCharacteristic, "GS\r\n");
                            connState=ConnStateConst.CONND_WFINET;
                            outResponse.setText(WAIT_FOR_INET);
                            timeWiFi = 0;
                        }
                        break;
                        case ConnStateConst.CONND_WFINET:
                            // With no web reply yet, the machine polls again in 2 ticks. On the
                            // 101st poll timeWiFi exceeds WIFITO, and the already rearmed timer
                            // then runs CONND_FIN, which closes the activity.
                            if (sLimit==null) {
                                timerCnt = TMRNORMALDELAY;
                                if (++timeWiFi>WIFITO) {
                                    connState=ConnStateConst.CONND_FIN;
                                }
                            }
                            else {
                                connState=ConnStateConst.CONND_CHKSTAT;
                                outResponse.setText("");
                                timerCnt = 1;
                            }
                            break;
                        case ConnStateConst.CONND_CHKSTAT:
                            // num packs what is known: 8 when the device reported a limit date and
                            // 4 when the web reply carried a date, plus 1 for a reply starting
                            // with 'L', 2 for 'E' and 3 for anything else. sDate is set only for
                            // 'L' replies, so 4 always comes with 1.
                            num=0;
                            if (sLimitDate!=null)
                                num+=8;
                            if (sDate!=null)
                                num+=4;
                            if (sLimit!=null){
                                char fChar = sLimit.charAt(0);
                                if(fChar=='L')
                                    num+=1;
                                else if (fChar=='E')
                                    num +=2;
                                else
                                    num+=3;
                            }
                            // A web date equal to "11111111" drops num to 0. That falls through to
                            // the last branch, which starts the program without a date.
                            if (num==5) {
                                if (sDate.compareTo("11111111")==0)
                                    num=0;
                            }
                            // 5 means a dated 'L' reply while the device has no limit date. The
                            // reply is forwarded to the device and the machine waits again; the
                            // device's next status line may carry a limit date and give 13.
                            if (num==5){
                                BTLEService.send(mRXCharacteristic, sLimit+"\r\n");
                                connState=ConnStateConst.CONND_WFINET;
                                timeWiFi = 0;
                            }
                            else if (num==10) {
                                if (sLimit.length() > 2 && sLimit.charAt(2)=='I'){
                                    if (sLimit.length() > 3 && sLimit.charAt(3)=='0')
                                        outResponse.setText("Internet connection error");
                                    else
                                        outResponse.setText("Internet transmission error");
                                    timerCnt = 50;
                                    connState=ConnStateConst.CONND_FIN;
                                }
                                else if (sLimit.length() > 2 && sLimit.charAt(2)=='4') {
                                    // A '4' code starts the program, and the later start command
                                    // carries the device's own limit date as sActDate.
                                    BTLEService.send(mRXCharacteristic, oneProgStart);
                                    sActDate=sLimitDate;
                                    connState = ConnStateConst.CONND_PROG;
                                }
                                else {
                                    outResponse.setText(ERROR_INETCODE);
                                    timerCnt = 50;
                                    connState=ConnStateConst.CONND_FIN;
                                }
                            }
                            else if (num==13) {
                                if (sLimitDate.compareTo(sDate)==0) {
                                    if (CheckLimitDate(sLimitDate,true)) {
                                        BTLEService.send(mRXCharacteristic, oneProgStart);
                                        connState = ConnStateConst.CONND_PROG;
                                    }
                                    else {
                                        // sDate is in yyyyMMdd form, so the three substrings print
                                        // it as dd-MM-yyyy.
                                        txt = "The licence of the selected MyMat is expired on: " + sDate.substring(6, 8)+"-";
                                        txt += sDate.substring(4, 6) + "-";
                                        txt += sDate.substring(0, 4);
                                        outResponse.setText(txt);
                                        timerCnt = 50;
                                        connState=ConnStateConst.CONND_FIN;
                                    }
                                }
                                else {
                                    BTLEService.send(mRXCharacteristic, sLimit+"\r\n");
                                    connState=ConnStateConst.CONND_WFINET;
                                    timeWiFi = 0;
                                }
                            }
                            else if (num >= 8) {
                                outResponse.setText(ERROR_INETCODE);
                                timerCnt = 50;
                                connState=ConnStateConst.CONND_FIN;
                            }
                            else {
                                // Below 8 with no device limit date, for example 1, 2, 3, or 0
                                // from the "11111111" case, the program starts without a date, so
                                // the button later sends plain "S".
                                sActDate=null;
                                BTLEService.send(mRXCharacteristic, oneProgStart);
                                connState = ConnStateConst.CONND_PROG;
                            }
                            break;

                        case ConnStateConst.CONND_XVERSION:
                        {
                            // Reached after an 'E' reply with '1' as its third character. sDate is
                            // still null if the web reply has not arrived or carried no bracketed
                            // date, and that case is reported as an error. This check leaves
                            // sActDate unchanged.
                            if (sDate!=null){
                                if (!CheckLimitDate(sDate,false)) {
                                    txt = "The licence of the selected MyMat is expired on: " + sDate.substring(6, 8)+"-";
                                    txt += sDate.substring(4, 6) + "-";
                                    txt += sDate.substring(0, 4);
                                    outResponse.setText(txt);
                                    timerCnt = 50;
                                    connState=ConnStateConst.CONND_FIN;
                                    return;
                                }

                                BTLEService.send(mRXCharacteristic, oneProgStart);
                                connState=ConnStateConst.CONND_PROG;
                            }
                            else {
                                outResponse.setText("Unknown internet error");
                                timerCnt = 50;
                                connState=ConnStateConst.CONND_FIN;
                            }
                        }
                        break;

                        case ConnStateConst.CONND_PROG:
                        {
                            // The start command went out in the previous state. Enabling the
                            // button lets the user send "S" or "SD=...", and the following WAIT
                            // state gives six countdown steps.
                            bStart=true;
                            startButton.setEnabled(true);
                            timerNum=6;
                            connState=ConnStateConst.CONND_WAIT;
                        }
                        break;

                        case ConnStateConst.CONND_WAIT: {
                            // Each run lowers timerNum and rearms 10 ticks. Starting from 6, it
                            // reaches 0 on the sixth run, about a second apart, and CONND_FIN
                            // closes the activity one second later.
                            if (timerNum>0)
                                timerNum--;
                            if (timerNum<=0)
                            {
                                connState=ConnStateConst.CONND_FIN;
                            }
                            timerCnt = 10;
                            if (bStart)
                                textViewNum.setText(Integer.toString(timerNum));
                        }break;

                        case ConnStateConst.CONND_FIN: {
                            // finish leads to onPause and onDestroy, which cancel the timer.
                            finish();
                            }
                            break;
                        }
                    }
                }
            }
    };


    /**
     * Parses a status line by fixed offsets. In "S:B=85,C=OOOO,V=...", the battery value runs from
     * index 4 to the first comma ("85"), the applicator flags are the four characters after "C=",
     * and the field letter sits seven places after the "C". A line too short for these offsets
     * throws IndexOutOfBoundsException, which the receiver catches, so labels already set are
     * kept.
     */
    private void analyseData(String s)
    {
        String text, ct;
        int i,j;
        boolean doit;

        if (s==null)
            return;

        doit=false;
        switch (s.charAt(0))
        {
            case 'S':
            case 'X':
                if (s.charAt(1)==':')
                    doit = true;
                break;
            default:
        }
        if (!doit)
            return;


        int num=s.length();

        text = getResources().getString(R.string.labelbattery);
        // The scan starts at index 5 because index 4 is taken as the first battery digit.
        i=5;
        if (s.substring(2,4).compareTo("B=")==0){
            while (s.charAt(i)!=',')
                i++;
            text+= s.substring(4,i)+"%";
        }
        textViewBattery.setText(text);
        // i now points just past the comma, where "C=" is expected.
        i++;

        text=getResources().getString(R.string.labelapplicator);
        if (s.substring(i,i+2).compareTo("C=")==0){
            ct=s.substring(i+2,i+6);
            int applicator=0;
            while (applicator<4) {
                text+="A" + Integer.toString(++applicator) + "=";
                // Only 'O' marks a working applicator; any other character is shown as Fail.
                if (ct.charAt(applicator-1)=='O')
                    text +="OK";
                else
                    text +="Fail";
                if (applicator<4)
                    text+=", ";
            }

            i+=2;
        }
        textViewApplicator.setText(text);

        // Counting from the "C", the flags sit at i+2 to i+5, the comma at i+6 and the field
        // letter at i+7, which is why i moves by 2 and then by 5.
        i+=5;
        char ct0 = s.charAt(i);
        if (ct0=='V') {
            text = getResources().getString(R.string.labelversion);
            // A line of 44 or more characters has 24 trailing characters after the version: an
            // 8-character limit date at num-21 to num-13 and an 8-character registration date at
            // num-10 to num-2, with the last two characters skipped. Shorter lines clear both
            // dates, which CONND_CHKSTAT then treats as no device limit date.
            j=num;
            if (num>=44) {
                j = num - 24;
            }
            if (s.charAt(i+1)=='=') {
                    text += s.substring(i + 2, j);
            }
            textViewVersion.setText(text);
            if (num>=44) {
                sLimitDate = s.substring(num-21,num-13);
                sRegDate = s.substring(num-10,num-2);
            }
            else {
                sLimitDate=null;
                sRegDate=null;
            }

        }
        else if (ct0=='T') {
            if (s.charAt(i+1)=='=') {
                text = getResources().getString(R.string.labelovadur);
                text += s.substring(i+2,num);
                textViewOvadur.setText(text);
            }
            else {
                // Otherwise four entries follow. Each is read as one skipped character, a program
                // number up to '=', and a duration ended by a comma or carriage return (13). For
                // "T12=30,...", the first pass steps from 'T' to '1', reads "12" up to '=', then
                // reads "30" up to the comma.
                for (int chan = 0; chan < 4; chan++) {
                    i++;                                        // program number
                    ct0 = s.charAt(i);
                    j = i++;
                    while (s.charAt(i) != '=')
                        i++;
                    ct = s.substring(j, i++);
                    doit=true;
                    int ccount=1;
                    while(doit) {
                        if ((s.charAt(i+ccount)==',') || (s.charAt(i+ccount)==13))
                            doit=false;
                        else
                            ccount++;
                        }
                    text = s.substring(i, i + ccount);
                    text += " (Program #" + ct + ")";
                    // A program number starting with '0' replaces the label text with "No program
                    // here".
                    if (ct0=='0')
                        text = "No program here";

                    switch (chan) {
                        case 0:
                            text = getResources().getString(R.string.labelduration1) + text;
                            textViewDuration1.setText(text);
                            break;
                        case 1:
                            text = getResources().getString(R.string.labelduration2) + text;
                            textViewDuration2.setText(text);
                            break;
                        case 2:
                            text = getResources().getString(R.string.labelduration3) + text;
                            textViewDuration3.setText(text);
                            break;
                        default:
                            text = getResources().getString(R.string.labelduration4) + text;
                            textViewDuration4.setText(text);
                            break;
                    }

                    // Skips the duration and its terminator; the next pass skips one more
                    // character before reading the program number.
                    i+=ccount+1;
                }
            }
        }
    }


    /**
     * Returns true when today, formatted as yyyyMMdd in the default locale, is on or before
     * limitDate, comparing year, then month, then day. Null, short or non-numeric dates return
     * false. Example: with the same year and month, today's day 10 against limit day 9 gives
     * false. On success with setActDate, today's string becomes sActDate.
     */
    private boolean CheckLimitDate(String limitDate, boolean setActDate)
    {

        String currentDateandTime;
        int y,m,d;
        int yy,mm,dd;

        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        currentDateandTime = dtf.format(now);

        if (limitDate == null || limitDate.length() < 8)
            return false;
        try {
            y=Integer.parseInt(currentDateandTime.substring(0,4));
            m=Integer.parseInt(currentDateandTime.substring(4,6));
            d=Integer.parseInt(currentDateandTime.substring(6,8));
            yy=Integer.parseInt(limitDate.substring(0,4));
            mm=Integer.parseInt(limitDate.substring(4,6));
            dd=Integer.parseInt(limitDate.substring(6,8));
        } catch (NumberFormatException e) {
            return false;
        }

        boolean doit=true;
        if (y>yy)
            doit=false;
        else if (y==yy) {
            if (m>mm)
                doit=false;
            else if (m==mm)
                doit = d <= dd;
        }
        if (doit && setActDate)
            sActDate=currentDateandTime;

        return doit;
    }


    /**
     * Looks only inside the service with the first UUID and picks the two characteristics by UUID.
     * If there is no match, the field keeps its previous value, which may be null.
     */
    private void searchForRXCharacteristic(List<BluetoothGattService> gattServices)
    {
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().equals("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String uuid = gattCharacteristic.getUuid().toString();
                    if (uuid.equals("49535343-8841-43f4-a8d4-ecbe34729bb3")) mRXCharacteristic = gattCharacteristic;
                    if (uuid.equals("49535343-1e4d-4bd9-ba61-23c647249616")) mTXCharacteristic = gattCharacteristic;
                }
            }
        }
    }

    /**
     * Subscribes to the four BTLEService actions that mGattUpdateReceiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BTLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BTLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BTLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BTLEService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    private Timer mTimer;
    private TimerTask timerTask;
    /**
     * Runs on the Timer thread, so it hands Timer_Tick to the UI thread before any view or shared
     * state is touched.
     */
    public void TimerMethod()
    {
        //Called by the timer task every 100 milliseconds (the period parameter)
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Converts two characters to a number. The first is taken as a decimal digit; the second as
     * 0-9 or uppercase A-F. "1A" gives 1*16+10 = 26. A first character below '0', or a second
     * above 'F' such as lowercase, gives 0.
     */
    private int HexStringToNum(String s){
        int num, low;
        char ch;
        ch=s.charAt(0);
        num=(ch-48);  //'0'=48
        if (num<0)
            num=0;
        else{
            ch=s.charAt(1);
            low=ch-48;  //'0'=48
            if (low>9)
                low-=7;  //'A'=65 -> 65-48-7=10
            if (low>15)
                num=0;
            else
                num=num*16+low;
        }

        return num;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ctrl);

        // Sets up UI references.
        final Intent intent = getIntent();
        // Both extras are read once here. mDeviceAddress is needed by onServiceConnected, which
        // can only fire after the bindService call below.
        mDeviceAddress=intent.getStringExtra(EXTRAS_DEVICE_CTRL_ID);
        sDeviceProgs =intent.getStringExtra(EXTRAS_DEVICE_PROGS);

        textViewInfohead = findViewById(R.id.textViewInfohead);
        textViewBattery = findViewById(R.id.textViewBattery);
        textViewApplicator = findViewById(R.id.textViewApplicator);
        textViewVersion = findViewById(R.id.textViewVersion);
        textViewDuration1 = findViewById(R.id.textViewDuration1);
        textViewDuration2 = findViewById(R.id.textViewDuration2);
        textViewDuration3 = findViewById(R.id.textViewDuration3);
        textViewDuration4 = findViewById(R.id.textViewDuration4);
        textViewOvadur =findViewById(R.id.textViewOvadur) ;
        textViewStart =findViewById(R.id.textViewStart) ;
        textViewNum =findViewById(R.id.textViewNum) ;

        outResponse=findViewById(R.id.textViewOutResponse);

        startButton=findViewById(R.id.buttonStart);

        getlimitURL=System.getProperty("mymatbtapp.getlimitURL", getlimitURLOrig)+mDeviceAddress;
        Intent gattServiceIntent = new Intent(this, BTLEService.class);
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then connects to
        // the device.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

    }



    @Override
    public void onResume() {
        super.onResume();

        int i=0,hexd;
        // Rebuilt from scratch on every resume. Example: "0C1A0005" gives 12, 26, 0 and 5, so the
        // command becomes "P:12,26,0,5\r\n"; appending the tens part and the units digit
        // separately yields the plain decimal value.
        oneProgStart="P:";
        while (i<8){
            hexd=HexStringToNum(sDeviceProgs.substring(i, i+2));
            if (hexd/10 >0) {
                oneProgStart += Integer.toString(hexd/10);
            }
            oneProgStart += Integer.toString(hexd%10);
            i+=2;
            if (i<8)
                oneProgStart+=",";
        }
        oneProgStart+="\r\n";

        // Each resume restarts the session logic. sLimit and sDate are cleared so the machine
        // waits for a new web reply, while dates taken from device status lines are kept.
        connState=ConnStateConst.CONND_START;
        sLimit=null;
        sDate=null;
        // If the characteristics were found in an earlier pass, the machine restarts in one
        // second; otherwise it waits for the services-discovered broadcast to set timerCnt.
        timerCnt = (mTXCharacteristic != null) ? 10 : 0;
        // A new Timer is needed on each resume because onPause cancels the old one, and a
        // cancelled Timer cannot schedule again.
        mTimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                //UI changes only in UI thread
                TimerMethod();
            }
        };
        mTimer.schedule(timerTask, 100, 100);  //100ms
        bStart=false;
        startButton.setEnabled(false);


        // The web request runs off the UI thread; its result is applied through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnNetwork netHelper = new ConnNetwork();

                try {
                    textMMBT = netHelper.getContent(getlimitURL);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            char firstChar;
                            int textLength;

                            if (textMMBT == null || textMMBT.isEmpty()) {
                                // An empty reply is stored as the same error text as an I/O
                                // failure.
                                sLimit=ERROR_INET;
                                return;
                            }
                            textLength = textMMBT.length(); //get response text length
                            firstChar = textMMBT.charAt(0);
                            // An 'L' reply is cut to at most 22 characters for sLimit. If it
                            // continues with '(' at index 22 and ')' at index 31, the 8 characters
                            // between become sDate. Other replies are kept whole.
                            if (firstChar=='L') {
                                if (textLength>21)
                                    textLength=22;
                                sLimit=textMMBT.substring(0,textLength);
                                if (textMMBT.length()>22 && textMMBT.charAt(22)=='('){
                                    if (textMMBT.length()>31 && textMMBT.charAt(31)==')')
                                        sDate=textMMBT.substring(23,31);
                                }
                            }
                            else {
                                sLimit=textMMBT.substring(0,textLength);
                            }

                        }
                    });

                } catch (IOException e) {  // if any I/O error occurs
                    // On an I/O failure the error text is stored directly from this thread. In
                    // CONND_CHKSTAT it gives code 10 and "Internet connection error" when a device
                    // limit date exists; otherwise code 2 leads to the start-without-date branch.
                    sLimit=ERROR_INET;
                }

            }
        }).start();

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // Sends "S", or "SD=" plus sActDate when CONND_CHKSTAT chose a date, then disables the
        // button and shows the countdown views.
        startButton.setOnClickListener(v -> {
            String txt="S";
            if (sActDate!=null){
                txt="SD=" + sActDate;
            }
            txt+="\r\n";
            BTLEService.send(mRXCharacteristic, txt);
            startButton.setEnabled(false);
            textViewStart.setVisibility(View.VISIBLE);
            textViewNum.setVisibility(View.VISIBLE);
            textViewNum.setText("");
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops broadcasts and ticks while paused. onResume registers and schedules them again and
        // resets connState to CONND_START.
        unregisterReceiver(mGattUpdateReceiver);
        mTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
        mBTLEService = null;

        // mTimer was already cancelled in onPause; cancelling it again has no further effect.
        timerTask.cancel();
        mTimer.cancel();
        timerTask = null;
        mTimer = null;

    }

    /**
     * State codes for connState; the switch in Timer_Tick depends only on their being distinct.
     */
    private interface ConnStateConst {
       int CONND_START =0;
       int CONND_WFINET = 1;
       int CONND_CHKSTAT = 2;
       int CONND_XVERSION = 9;
       int CONND_PROG = 10;
       int CONND_WAIT = 11;
       int CONND_FIN = 12;
    }

}

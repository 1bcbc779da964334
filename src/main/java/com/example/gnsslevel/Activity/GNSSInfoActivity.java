/*
 * Configures a GNSS receiver over the serial port exposed by WorkActivity, and checks for and
 * flashes board firmware. onCreate builds five spinners for NMEA sentence output rates and one for
 * the serial baud rate; each spinner sends receiver commands when the user changes it. onCreate
 * then starts a 200 ms timer and asks the board for its version. The timer task copies the shared
 * static rates and version string into the UI, works out the board type, and turns the
 * asynchronous update-check result in gHasResponse, or a timeout, into UI changes. Received lines
 * arrive through EventBus and fill a list that is cleared once it grows past 200 entries. The
 * download callbacks chain loader and firmware flashing through gShouldDownLoader and
 * gFirmwarePath.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.gnsslevel.MyAdapter;
import com.example.gnsslevel.R;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Update.DownloadComplete;
import com.example.gnsslevel.Update.UpdateGNSSBoard;
import com.example.gnsslevel.Update.UpdateManager;
import com.example.gnsslevel.Update.UpdateUMBoard;
import com.example.gnsslevel.Util.GNSSinfoEventMsg;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;
import com.example.gnsslevel.netConnect.ReqCallBack;
import com.example.gnsslevel.netConnect.RequestManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GNSSInfoActivity extends BaseActivity {

    /**
     * Output rates in Hz offered in every sentence spinner; 0 means the sentence is switched off
     * with an unlog command.
     */
    private int[] freqs = {0, 1, 2, 5, 10};
    /**
     * Row backgrounds: index 0 and 1 alternate for even and odd rows, and index 2 marks the row
     * matching the current value.
     */
    private int colors[] = {Color.WHITE, 0xFFBCD8FF, 0xFFFF74CF};
    /**
     * Baud rates offered by spinner position; the baud spinner maps a position straight into this
     * array, so list order and array order must stay the same.
     */
    private int bauds[] = {9600, 19200, 38400, 57600, 115200};

    /**
     * 0 while the version string names no known board, otherwise gBoardIsUB482 or gBoardIsUM482;
     * it is set only by the timer task and chooses which update request and flashing manager are
     * used.
     */
    private int gBoardType;
    private final int gBoardIsUB482 = 1;
    private final int gBoardIsUM482 = 2;

    private Spinner spGpgga;
    private Spinner spGpvtg;
    private Spinner spGpzda;
    private Spinner spGprmc;
    private Spinner spGphdt;
    private TextView tvGpgga;
    private TextView tvGpvtg;
    private TextView tvGpzda;
    private TextView tvGprmc;
    private TextView tvGphdt;
    private ListView lvGNSSData;
    private Spinner spComBaud;
    private Button btUpdate;
    private TextView tvBoardVersion;
    private Context context;

    private MyAdapter gGpggaAdapter;
    private MyAdapter gGpvtgAdapter;
    private MyAdapter gGpzdaAdapter;
    private MyAdapter gGprmcAdapter;
    private MyAdapter gGphdtAdapter;
    private MyAdapter gComBaudAdapter;
    private List<String> gGpggaFreqs = new ArrayList<>();
    private List<String> gGpvtgFreqs = new ArrayList<>();
    private List<String> gGpzdaFreqs = new ArrayList<>();
    private List<String> gGprmcFreqs = new ArrayList<>();
    private List<String> gGphdtFreqs = new ArrayList<>();
    private List<String> gComBauds = new ArrayList<>();
    private int gGpggaFreq ;
    private int gGpvtgFreq ;
    private int gGpzdaFreq ;
    private int gGprmcFreq ;
    private int gGphdtFreq ;
    private int gComBaud ;


    /**
     * Each flag is true while the next onItemSelected of its spinner must be ignored, so that
     * selections made by code (the initial setSelection, or a revert after a refused change) send
     * no commands to the receiver.
     */
    private boolean gInitGgaFreq = true;
    private boolean gInitVtgFreq = true;
    private boolean gInitZdaFreq = true;
    private boolean gInitRmcFreq = true;
    private boolean gInitHdtFreq = true;
    private boolean gInitComBaud = true;

    /**
     * Written by the network callback thread and read by the timer thread; true means the update
     * check got an answer that the next tick must handle.
     */
    private boolean gHasResponse;
    /**
     * True from btUpdateClick until a response or a timeout; while set, further update clicks are
     * ignored and the timer counts ticks in gCheckNewVersionTime.
     */
    private boolean gCheckNewVersion;
    private int gCheckNewVersionTime;
    /**
     * Toggled on each UpdateManager download completion for the external source: true after the
     * firmware download (loader still to fetch), false after the loader download.
     */
    private boolean gShouldDownLoader;
    private String gFirmwarePath;       // GNSS source 0: the firmware, flashed after the loader
    /**
     * Set by a receiver reset so that leaving the screen sends saveconfig.
     */
    private boolean gShouldSave;

    private UpdateGNSSBoard gUpdateGNSSBoardManager;
    private UpdateUMBoard gUpdateUMBoardManager;
    private UpdateManager gUpmanager;
    /**
     * Loader package location used as the second download in the external-source flow; it is set
     * only by a successful update response.
     */
    private String gLoaderUrl;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gnss_info);
        context = this;
        spGpgga = findViewById(R.id.sp_gpgga);
        spGpvtg = findViewById(R.id.sp_gpvtg);
        spGpzda = findViewById(R.id.sp_gpzda);
        spGprmc = findViewById(R.id.sp_gprmc);
        spGphdt = findViewById(R.id.sp_gphdt);
        spComBaud = findViewById(R.id.sp_comBaud);
        tvGpgga = findViewById(R.id.tv_gga);
        tvGpvtg = findViewById(R.id.tv_vtg);
        tvGpzda = findViewById(R.id.tv_zda);
        tvGprmc = findViewById(R.id.tv_rmc);
        tvGphdt = findViewById(R.id.tv_hdt);
        lvGNSSData=findViewById(R.id.lv_gnssData);
        btUpdate=findViewById(R.id.bt_update);
        tvBoardVersion=findViewById(R.id.tv_boardVersion);

        // Each sentence gets its own copy of the same rate list, because the current rate may be
        // appended to one list but not to another.
        for (int i=0;i<freqs.length;i++){
            gGpggaFreqs.add(""+freqs[i]);
            gGpvtgFreqs.add(""+freqs[i]);
            gGpzdaFreqs.add(""+freqs[i]);
            gGprmcFreqs.add(""+freqs[i]);
            gGphdtFreqs.add(""+freqs[i]);
        }

        // Adds the receiver's current GGA rate if it is not a preset. For example, a rate of 20 is
        // appended at index 5, so the indexOf below finds it and never returns -1.
        if (!gGpggaFreqs.contains(""+WorkActivity.gGNSSSentenceRate[0]))
            gGpggaFreqs.add(""+WorkActivity.gGNSSSentenceRate[0]);

        if (!gGpvtgFreqs.contains(""+WorkActivity.gGNSSSentenceRate[1]))
            gGpvtgFreqs.add(""+WorkActivity.gGNSSSentenceRate[1]);

        if (!gGpzdaFreqs.contains(""+WorkActivity.gGNSSSentenceRate[2]))
            gGpzdaFreqs.add(""+WorkActivity.gGNSSSentenceRate[2]);

        if (!gGprmcFreqs.contains(""+WorkActivity.gGNSSSentenceRate[3]))
            gGprmcFreqs.add(""+WorkActivity.gGNSSSentenceRate[3]);

        if (!gGphdtFreqs.contains(""+WorkActivity.gGNSSSentenceRate[4]))
            gGphdtFreqs.add(""+WorkActivity.gGNSSSentenceRate[4]);

        // Index of the current rate in each list. This is the spinner selection and also the row
        // that the adapter highlights.
        gGpggaFreq = gGpggaFreqs.indexOf(""+WorkActivity.gGNSSSentenceRate[0]);
        gGpvtgFreq = gGpvtgFreqs.indexOf(""+WorkActivity.gGNSSSentenceRate[1]);
        gGpzdaFreq = gGpzdaFreqs.indexOf(""+WorkActivity.gGNSSSentenceRate[2]);
        gGprmcFreq = gGprmcFreqs.indexOf(""+WorkActivity.gGNSSSentenceRate[3]);
        gGphdtFreq = gGphdtFreqs.indexOf(""+WorkActivity.gGNSSSentenceRate[4]);


        // Row views for the GGA list: the row equal to gGpggaFreq gets colors[2] and the others
        // alternate by parity. For example, with gGpggaFreq 1, row 3 gets colors[1] and row 1 gets
        // colors[2].
        gGpggaAdapter = new MyAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                //奇偶行显示不同颜色，当前选中项单独着色
                int colorPos = gGpggaFreq != position ? position % 2 : 2;
                textView.setBackgroundColor(colors[colorPos]);
                return textView;
            }
        };
        // The listener is attached before setSelection below, so the selection made during setup
        // fires it once; gInitGgaFreq swallows that call.
        spGpgga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void     onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gInitGgaFreq==false){
                    // When no receiver is present, the spinner is put back on the previous rate
                    // and the flag is raised so that the callback caused by this revert is not
                    // treated as a user choice.
                    if (!checkIfReceiverIsOk()){
                        gInitGgaFreq=true;
                        spGpgga.setSelection(gGpggaFreq);
                        return;
                    }
                    // The index is stored first so that the adapter highlight and the command
                    // below both use the new rate.
                    gGpggaFreq = position;
                    if (Integer.parseInt(gGpggaFreqs.get(gGpggaFreq))==0){
                        WorkActivity.serialPortSendData(String.format("unlog com1 gpgga\r\n").getBytes());
                    } else {
                        // The receiver expects a period in seconds, so the rate is inverted: 1 Hz
                        // gives 1.0, 2 Hz gives 0.5, 5 Hz gives 0.2, 10 Hz gives 0.1.
                        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                        // locale.
                        WorkActivity.serialPortSendData(String.format(Locale.ENGLISH,"log com1 gpgga ontime %.1f\r\n",1.0f/Integer.parseInt(gGpggaFreqs.get(gGpggaFreq))).getBytes());
                    }
                    // Sent after every rate change so that the receiver keeps the new setting
                    // across power cycles.
                    WorkActivity.serialPortSendData("saveconfig\r\n".getBytes());
                    showSetResponse("GPGGA输出频率");
                } else {
                    // The first swallowed callback clears the flag, so the next selection is
                    // handled as a user change.
                    gInitGgaFreq=false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Order matters: the adapter must hold its data before setSelection, and setSelection
        // triggers the swallowed initial callback.
        spGpgga.setAdapter(gGpggaAdapter);
        gGpggaAdapter.setDatas(gGpggaFreqs);
        spGpgga.setSelection(gGpggaFreq);

        // VTG uses the same pattern as GGA, with index 1 of WorkActivity.gGNSSSentenceRate.
        gGpvtgAdapter = new MyAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                //奇偶行显示不同颜色，当前选中项单独着色
                int colorPos = gGpvtgFreq != position ? position % 2 : 2;
                textView.setBackgroundColor(colors[colorPos]);
                return textView;
            }
        };
        spGpvtg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void     onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gInitVtgFreq==false){
                    if (!checkIfReceiverIsOk()){
                        gInitVtgFreq=true;
                        spGpvtg.setSelection(gGpvtgFreq);
                        return;
                    }
                    gGpvtgFreq = position;
                    if (Integer.parseInt(gGpvtgFreqs.get(gGpvtgFreq))==0){
                        WorkActivity.serialPortSendData(String.format("unlog com1 gpvtg\r\n").getBytes());
                    } else {
                        WorkActivity.serialPortSendData(String.format(Locale.ENGLISH,"log com1 gpvtg ontime %.1f\r\n",1.0f/Integer.parseInt(gGpvtgFreqs.get(gGpvtgFreq))).getBytes());
                    }
                    WorkActivity.serialPortSendData("saveconfig\r\n".getBytes());
                    showSetResponse("GPVTG输出频率");
                } else {
                    gInitVtgFreq=false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spGpvtg.setAdapter(gGpvtgAdapter);
        gGpvtgAdapter.setDatas(gGpvtgFreqs);
        spGpvtg.setSelection(gGpvtgFreq);

        // ZDA uses the same pattern as GGA, with rate index 2.
        gGpzdaAdapter = new MyAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                //奇偶行显示不同颜色，当前选中项单独着色
                int colorPos = gGpzdaFreq != position ? position % 2 : 2;
                textView.setBackgroundColor(colors[colorPos]);
                return textView;
            }
        };
        spGpzda.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void     onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gInitZdaFreq==false){
                    if (!checkIfReceiverIsOk()){
                        gInitZdaFreq=true;
                        spGpzda.setSelection(gGpzdaFreq);
                        return;
                    }
                    gGpzdaFreq = position;
                    if (Integer.parseInt(gGpzdaFreqs.get(gGpzdaFreq))==0){
                        WorkActivity.serialPortSendData(String.format("unlog com1 gpzda\r\n").getBytes());
                    } else {
                        WorkActivity.serialPortSendData(String.format(Locale.ENGLISH,"log com1 gpzda ontime %.1f\r\n",1.0f/Integer.parseInt(gGpzdaFreqs.get(gGpzdaFreq))).getBytes());
                    }
                    WorkActivity.serialPortSendData("saveconfig\r\n".getBytes());
                    showSetResponse("GPZDA输出频率");
                } else {
                    gInitZdaFreq=false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spGpzda.setAdapter(gGpzdaAdapter);
        gGpzdaAdapter.setDatas(gGpzdaFreqs);
        spGpzda.setSelection(gGpzdaFreq);

        // RMC uses the same pattern as GGA, with rate index 3.
        gGprmcAdapter = new MyAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                //奇偶行显示不同颜色，当前选中项单独着色
                int colorPos = gGprmcFreq != position ? position % 2 : 2;
                textView.setBackgroundColor(colors[colorPos]);
                return textView;
            }
        };
        spGprmc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void     onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gInitRmcFreq==false){
                    if (!checkIfReceiverIsOk()){
                        gInitRmcFreq=true;
                        spGprmc.setSelection(gGprmcFreq);
                        return;
                    }
                    gGprmcFreq = position;
                    if (Integer.parseInt(gGprmcFreqs.get(gGprmcFreq))==0){
                        WorkActivity.serialPortSendData(String.format("unlog com1 gprmc\r\n").getBytes());
                    } else {
                        WorkActivity.serialPortSendData(String.format(Locale.ENGLISH,"log com1 gprmc ontime %.1f\r\n",1.0f/Integer.parseInt(gGprmcFreqs.get(gGprmcFreq))).getBytes());
                    }
                    WorkActivity.serialPortSendData("saveconfig\r\n".getBytes());
                    showSetResponse("GPRMC输出频率");
                } else {
                    gInitRmcFreq=false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spGprmc.setAdapter(gGprmcAdapter);
        gGprmcAdapter.setDatas(gGprmcFreqs);
        spGprmc.setSelection(gGprmcFreq);

        // HDT uses the same pattern as GGA, with rate index 4.
        gGphdtAdapter = new MyAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                //奇偶行显示不同颜色，当前选中项单独着色
                int colorPos = gGphdtFreq != position ? position % 2 : 2;
                textView.setBackgroundColor(colors[colorPos]);
                return textView;
            }
        };
        spGphdt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void     onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (gInitHdtFreq==false){
                    if (!checkIfReceiverIsOk()){
                        gInitHdtFreq=true;
                        spGphdt.setSelection(gGphdtFreq);
                        return;
                    }
                    gGphdtFreq = position;
                    if (Integer.parseInt(gGphdtFreqs.get(gGphdtFreq))==0){
                        WorkActivity.serialPortSendData(String.format("unlog com1 gphdt\r\n").getBytes());
                    } else {
                        WorkActivity.serialPortSendData(String.format(Locale.ENGLISH,"log com1 gphdt ontime %.1f\r\n",1.0f/Integer.parseInt(gGphdtFreqs.get(gGphdtFreq))).getBytes());
                    }
                    WorkActivity.serialPortSendData("saveconfig\r\n".getBytes());
                    showSetResponse("GPHDT输出频率");
                } else {
                    gInitHdtFreq=false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spGphdt.setAdapter(gGphdtAdapter);
        gGphdtAdapter.setDatas(gGphdtFreqs);
        spGphdt.setSelection(gGphdtFreq);

        for (int i=0;i<bauds.length;i++){
            gComBauds.add(""+bauds[i]);
        }
        // Highlights by value rather than by index. gComBaud starts at 0 and matches no entry in
        // bauds, so no row is highlighted until the user picks a rate.
        gComBaudAdapter = new MyAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                //奇偶行显示不同颜色，当前波特率单独着色
                int colorPos = gComBaud != bauds[position] ? position % 2 : 2;
                textView.setBackgroundColor(colors[colorPos]);
                return textView;
            }
        };
        spComBaud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void     onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the sentence spinners, no receiver check is done here and no command goes
                // to the receiver; only the local port is reopened at the chosen rate.
                if (!gInitComBaud){
                    gComBaud=bauds[position];
                    WorkActivity.resetSerialPort(gComBaud);
                    showSetResponse("波特率已经改为:"+gComBaud);
                    // Lines kept from before the change are dropped from the buffer. The list view
                    // shows this on the next received event.
                    gGNSSData.clear();
                } else {
                    gInitComBaud=false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spComBaud.setAdapter(gComBaudAdapter);
        gComBaudAdapter.setDatas(gComBauds);
        // Starts on the last entry, 115200; because gInitComBaud starts true, this selection does
        // not reset the port.
        spComBaud.setSelection(bauds.length-1);

        timer = new Timer();
        // The first tick comes after 100 ms and later ticks every 200 ms on the timer's own
        // thread. The timer is cancelled in onDestroy.
        timer.schedule(task, 100, 200);

        // Runs when UpdateManager finishes a download; the action depends on the GNSS source and,
        // for the external source, on which of the two downloads has just finished.
        gUpmanager=new UpdateManager(context, new DownloadComplete() {

            @Override
            public void onDownloadComplte(String path, int status) {
                if (SysPara.gGnssSourceIsExtre==SysPara.gGNSSSource)
                {
                    // The toggle tells the two downloads apart. false→true: the firmware has
                    // arrived, so its path is kept and the loader is fetched automatically.
                    // true→false: the loader has arrived and is flashed first.
                    gShouldDownLoader=!gShouldDownLoader;
                    if (gShouldDownLoader){
                        gFirmwarePath = path;
                        UpdateManager.apkUrl = gLoaderUrl;
                        UpdateManager.isNew = false;
                        UpdateManager.gAutoDown = true;
                        gUpmanager.checkUpdateInfo();
                    } else {
                        // The loader path goes to the manager for the detected board type; if
                        // gBoardType is 0, nothing is flashed.
                        UpdateGNSSBoard.gStartUpdateGNSSBoard=true;
                        if (gBoardIsUB482==gBoardType)
                        {
                            gUpdateGNSSBoardManager.showDownloadDialog(path);
                        }
                        else if (gBoardIsUM482==gBoardType)
                        {
                            gUpdateUMBoardManager.showDownloadDialog(path);
                        }
                    }
                }
                else if (SysPara.gGnssSourceIsInna==SysPara.gGNSSSource)
                {
                    // The internal source has no loader step, so the downloaded file is flashed
                    // straight away.
                    UpdateGNSSBoard.gStartUpdateGNSSBoard=true;
                    if (gBoardIsUB482==gBoardType)
                        gUpdateGNSSBoardManager.showDownloadDialog(path);
                    else if (gBoardIsUM482==gBoardType)
                        gUpdateUMBoardManager.showDownloadDialog(path);
                }

            }
        });
        // Runs after a UB482 flash. If a firmware path is still pending, it flashes that next and
        // clears it, so the second completion skips this branch and asks for the new version.
        gUpdateGNSSBoardManager= new UpdateGNSSBoard(context, new DownloadComplete() {
            @Override
            public void onDownloadComplte(String path, int status) {
                if (gFirmwarePath != null) {    // the loader is on the board: the same flow again with the firmware
                    gUpdateGNSSBoardManager.showDownloadDialog(gFirmwarePath);
                    gFirmwarePath = null;
                    return;
                }
                // The flag is raised before versiona goes out, in the same order as the initial
                // query in onCreate.
                UpdateGNSSBoard.gGetBoardVersion=true;
                WorkActivity.serialPortSendData("versiona\r\n".getBytes());
            }
        });

        // Same chaining as the UB482 callback, for UM482 boards.
        gUpdateUMBoardManager=new UpdateUMBoard(context, new DownloadComplete() {
            @Override
            public void onDownloadComplte(String path, int status) {
                if (gFirmwarePath != null) {
                    gUpdateUMBoardManager.showDownloadDialog(gFirmwarePath);
                    gFirmwarePath = null;
                    return;
                }
                UpdateGNSSBoard.gGetBoardVersion=true;
                WorkActivity.serialPortSendData("versiona\r\n".getBytes());
            }
        });

        // Initial version query. Its answer, in UpdateGNSSBoard.gGnssBoardVersion, is what the
        // timer uses to reveal the update button.
        UpdateGNSSBoard.gGetBoardVersion=true;
        WorkActivity.serialPortSendData("versiona\r\n".getBytes());
        // Registered last, so events are handled only once the list view and the data buffer
        // exist; unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * The outer run executes on the timer thread, so every view change is posted with
     * runOnUiThread, while the counters and flags are updated directly.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rates are read again on each tick, so the labels follow changes made
                    // elsewhere to WorkActivity.gGNSSSentenceRate.
                    tvGpgga.setText(String.format("GPGGA %dHz", WorkActivity.gGNSSSentenceRate[0]));
                    tvGpvtg.setText(String.format("GPVTG %dHz", WorkActivity.gGNSSSentenceRate[1]));
                    tvGpzda.setText(String.format("GPZDA %dHz", WorkActivity.gGNSSSentenceRate[2]));
                    tvGprmc.setText(String.format("GPRMC %dHz", WorkActivity.gGNSSSentenceRate[3]));
                    tvGphdt.setText(String.format("GPHDT %dHz", WorkActivity.gGNSSSentenceRate[4]));
                    tvBoardVersion.setText(UpdateGNSSBoard.gGnssBoardVersion);
                    // The board type comes from a substring match on the version text; anything
                    // without "UB482" or "UM482" gives type 0.
                    if (UpdateGNSSBoard.gGnssBoardVersion.indexOf("UB482")!=-1){
                        gBoardType=gBoardIsUB482;
                    } else if (UpdateGNSSBoard.gGnssBoardVersion.indexOf("UM482")!=-1){
                        gBoardType=gBoardIsUM482;
                    } else {
                        gBoardType=0;
                    }
                    // The button is shown once a board is recognised and is never hidden here,
                    // even if the type later goes back to 0.
                    if (gBoardType>0)
                    {
                        btUpdate.setVisibility(View.VISIBLE);
                    }
                }
            });

            // One count per 200 ms tick while a check is running.
            if (gCheckNewVersion){
                gCheckNewVersionTime++;
            }

            // Turns an answer from the network thread into UI work. The flag is cleared first, so
            // each answer is handled only once.
            if (gHasResponse){
                gHasResponse=false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // checkUpdateInfo runs on the UI thread and uses UpdateManager.apkUrl and
                        // isNew as set by the response callback.
                        gUpmanager.checkUpdateInfo();
                        btUpdate.setBackground(ContextCompat.getDrawable(context,R.drawable.jianbian));
                        btUpdate.setText("升级固件");
                    }
                });
                gCheckNewVersion=false;
            }
            // Timeout: 60 ticks at 200 ms is about 12 seconds of checking. It ends the check,
            // restores the button and shows the timeout tip.
            if (gCheckNewVersionTime>=60) {
                gCheckNewVersionTime = 0;
                gCheckNewVersion=false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btUpdate.setBackground(ContextCompat.getDrawable(context,R.drawable.jianbian));
                        btUpdate.setText("升级固件");
                        WorkActivity.showTipDialog(getResources().getString(R.string.outtime), GNSSInfoActivity.this);
                    }
                });
            }
        }
    };

    /**
     * Received receiver lines, filled on the main thread by EventBus and also cleared by a baud
     * change.
     */
    private List<String> gGNSSData = new ArrayList<>();
    /**
     * Delivered on the main thread. When the buffer already holds more than 200 lines, it is
     * emptied before the new line is added; for example, with 201 lines held, the next event
     * leaves just 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(GNSSinfoEventMsg eventMsgs) {
        if (gGNSSData.size()>200){
            gGNSSData.clear();
        }
        gGNSSData.add(eventMsgs.getMessage());
        updateListview();
    }

    /**
     * Callers may run on any thread, so the dialog is posted to the UI thread; the text is the
     * caller's label followed by the set_success string.
     */
    private void showSetResponse(String info){
        // 弹出设置成功提示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WorkActivity.showTipDialog(info+getResources().getString(R.string.set_success),
                        GNSSInfoActivity.this);
            }
        });
    }

    /**
     * Reads the shared card flag from WorkActivity; when it is false, this shows a tip and the
     * caller reverts its spinner.
     */
    private boolean checkIfReceiverIsOk(){

        if (!WorkActivity.gGNSSCardIsOk)
        {
            WorkActivity.showTipDialog("No receiver", GNSSInfoActivity.this);
            return false;
        }
        else
            return true;
    }

    /**
     * A new SimpleAdapter is built on each refresh; the "info" key must match the one used in
     * updateListview.
     */
    private void refreshListView(ArrayList<Map<String, String>> arrayList){
        // 设置适配器
        SimpleAdapter adapter = new SimpleAdapter(this, arrayList,
                android.R.layout.simple_list_item_1 , new String[] { "info"}, new int[] { android.R.id.text1 }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView =(TextView) super.getView(position, convertView, parent);
                //奇偶行显示不同颜色
                int colorPos = position % 2;
                textView.setBackgroundColor(colors[colorPos]);
                textView.setTextColor(Color.BLACK);
                return textView;
            }
        };
        // After the adapter is set, the list jumps to the newest line; an empty list gives -1.
        lvGNSSData.setAdapter(adapter);
        // 滚动到最后一行
        lvGNSSData.setSelection(adapter.getCount()-1);
    }
    // 用接收到的数据刷新列表
    public ArrayList<Map<String, String>> updateListview() {
        // 添加的集合
        ArrayList<Map<String, String>> arrayList = new ArrayList<Map<String, String>>();

        // Wraps each buffered line in a one-entry map under "info", the key the SimpleAdapter maps
        // to text1; the returned list is the one just shown.
        for (String line:
                gGNSSData) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("info",line);
            arrayList.add(map);
        }
        refreshListView(arrayList);
        return arrayList;
    }

    public void btGnssSetSaveAndBackClick(View view) {
        // Cleared before leaving so that no board update is marked as in progress after this
        // screen closes.
        UpdateGNSSBoard.gStartUpdateGNSSBoard=false;
        // Saves only after a receiver reset in this session; rate changes have already saved on
        // their own.
        if (gShouldSave){
            WorkActivity.serialPortSendData("saveconfig\r\n".getBytes());
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer; without this, ticks would keep posting updates to views that no longer
        // exist.
        timer.cancel();
        //注销事件
        EventBus.getDefault().unregister(this);
    }

    /**
     * The receiver's com1 is set to 115200 first, and the local port is then reopened at the same
     * rate so that both ends match.
     */
    public void btResetReceiverClicked(View view) {
        WorkActivity.serialPortSendData("com com1 115200\r\n".getBytes());
        WorkActivity.resetSerialPort(115200);
        gShouldSave=true;
        WorkActivity.showTipDialog("已恢复出厂设置！", this);
    }

    public void btUpdateClick(View view) {
        // Ignores clicks while a check is running, so only one request and one timeout are active
        // at a time.
        if (gCheckNewVersion)
        {
            return;
        }
        // With no network, no request is made and gCheckNewVersion stays false.
        if (!NetworkChangeReceiver.gNetWorkIsOK)
        {
            WorkActivity.showTipDialog(getResources().getString(R.string.network_error), this);
            return;
        }
        HashMap<String, String> param = new HashMap<>();
        RequestManager.BASE_URL="http://203.0.113.10/sandbox-app-api/apps";
        // The request path depends on the detected board type. If gBoardType is 0, no request is
        // sent, and only the 60-tick timeout ends the check.
        if (gBoardIsUB482==gBoardType){
            RequestManager.getInstance(this).requestAsyn("482固件_v1.0_20220101"+"/updates",
                    RequestManager.TYPE_GET, param,
                    new ReqCallBack<Object>() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String res = (String) result;
                            JsonElement element = new JsonParser().parse(res);
                            if (element.isJsonObject()) {
                                JsonObject jsonObj = element.getAsJsonObject();
                                // Only code "0" with a non-null download_url, and "404" or "602",
                                // are handled. Any other code leaves gHasResponse false, so the
                                // timer timeout ends the check.
                                String cd = jsonObj.get("code").getAsString().trim();
                                LogUtil.i("requestTest", "code:" + cd);
                                if (cd.equals("0")) {
                                    JsonObject data = jsonObj.getAsJsonObject("data");
                                    if (!data.get("download_url").isJsonNull()) {
                                        String downloadUrl = data.get("download_url").getAsString();
                                        // The result is used only if the check is still running;
                                        // after a timeout, a late answer is ignored.
                                        if (gCheckNewVersion) {
                                            gHasResponse = true;

                                            float lon = 0f;
                                            float lat = 0f;
                                            // Query parameters are the device serial number and
                                            // coordinates fixed at 0, which format as 0.0000000
                                            // with seven decimals.
                                            UpdateManager.apkUrl = downloadUrl + String.format(Locale.ENGLISH, "?equpid=%s&gps_lon=%.7f&gps_lat=%.7f", WorkActivity.gSerialNumber, lon, lat);
                                            UpdateManager.isNew = true;
                                            UpdateManager.gAPPIsHex = true;
                                            downloadUrl.lastIndexOf("/");
                                            // Kept for the external-source flow, where the
                                            // UpdateManager callback downloads this loader after
                                            // the firmware.
                                            gLoaderUrl = "http://firmware.example/sandbox-app-api//app/down/1272/loader.pkg";
                                            LogUtil.i("requestTest", "gLoaderUrl: " + gLoaderUrl);
                                        }
                                    }
                                } else if (cd.equals("404") || cd.equals("602")) {
                                    // These codes are treated as an answer with no new version, so
                                    // the timer calls checkUpdateInfo with isNew false.
                                    UpdateManager.isNew = false;
                                    gHasResponse = true;
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            // A failed request is also treated as an answer with no new version,
                            // so the check ends at once instead of waiting for the timeout.
                            LogUtil.i("requestTest", "request error");
                            UpdateManager.isNew = false;
                            gHasResponse = true;
                        }


                    });
        }
        else if (gBoardIsUM482==gBoardType){
            // UM482 version of the same request, differing only in the request path; the response
            // handling is the same.
            RequestManager.getInstance(this).requestAsyn("UM482固件_v1.0_20220101"+"/updates",
                    RequestManager.TYPE_GET, param,
                    new ReqCallBack<Object>() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String res = (String) result;
                            JsonElement element = new JsonParser().parse(res);
                            if (element.isJsonObject()) {
                                JsonObject jsonObj = element.getAsJsonObject();
                                String cd = jsonObj.get("code").getAsString().trim();
                                LogUtil.i("requestTest", "code:" + cd);
                                if (cd.equals("0")) {
                                    JsonObject data = jsonObj.getAsJsonObject("data");
                                    if (!data.get("download_url").isJsonNull()) {
                                        String downloadUrl = data.get("download_url").getAsString();
                                        if (gCheckNewVersion) {
                                            gHasResponse = true;

                                            float lon = 0f;
                                            float lat = 0f;
                                            UpdateManager.apkUrl = downloadUrl + String.format(Locale.ENGLISH, "?equpid=%s&gps_lon=%.7f&gps_lat=%.7f", WorkActivity.gSerialNumber, lon, lat);
                                            UpdateManager.isNew = true;
                                            UpdateManager.gAPPIsHex = true;
                                            downloadUrl.lastIndexOf("/");
                                            gLoaderUrl = "http://firmware.example/sandbox-app-api//app/down/1272/loader.pkg";
                                            LogUtil.i("requestTest", "gLoaderUrl: " + gLoaderUrl);
                                        }
                                    }
                                } else if (cd.equals("404") || cd.equals("602")) {
                                    UpdateManager.isNew = false;
                                    gHasResponse = true;
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            LogUtil.i("requestTest", "request error");
                            UpdateManager.isNew = false;
                            gHasResponse = true;
                        }


                    });
        }

        // Set after the asynchronous request has started. The callbacks compare against it, and
        // the timer starts counting from here.
        gCheckNewVersion=true;
        btUpdate.setBackground(ContextCompat.getDrawable(context,R.drawable.grey));
        btUpdate.setText(getResources().getString(R.string.checking));
        // Clears any leftover answer from an earlier check before the timer sees this one.
        gHasResponse=false;
    }
}

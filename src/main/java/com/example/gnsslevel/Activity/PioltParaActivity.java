/*
 * Settings screen for guidance parameters. onCreate fills the views from SysPara static fields and
 * the "paraData" preferences. The radio groups write some choices into SysPara at once, while the
 * spinners and the GNSS source only change fields until btPioltParaBackClick saves everything and
 * finishes. A radio section is shown only for controller main version 3.x or a built-in radio. In
 * that case a Timer ticks every second, polling static flags and results in WorkActivity that
 * other code sets. It uses these to finish frequency or protocol requests, to finish parameter
 * reads and to step the built-in radio configuration sequence.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.gnsslevel.MyAdapter;
import com.example.gnsslevel.R;
import com.example.gnsslevel.ShtbApplication;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Radio requests never talk to the device directly; they raise WorkActivity static flags and wait,
 * tick by tick, for WorkActivity result fields to change.
 */
public class PioltParaActivity extends BaseActivity {
    private EditText edBaseDis;
    private Context context;
    private Button btSetRadioFreq;
    private EditText etRadioFreq;
    private String gFreq="";
    private MyAdapter gColorAdapter,gSizeAdapter;
    /**
     * Spinner positions for the height-offset colour and size; they mark the highlighted dropdown
     * row and are what btPioltParaBackClick saves.
     */
    private int gCurColor,gCurSize;
    /**
     * gCurProtocol is a protocol code sent to the radio; with a built-in radio it differs from the
     * spinner position. gGNSSSource reaches SysPara only when the back button saves.
     */
    private int gCurProtocol,gGNSSSource;
    private List<String> gRadioProtocols=new ArrayList<>();
    private List<String> gColors=new ArrayList<>();
    private List<String> gSizes=new ArrayList<>();
    private MyAdapter gRadioProtocolAdapter;
    /**
     * Each of these two is true from its button click until resetInterface. While either is set,
     * the other setting click and the back button are refused.
     */
    private boolean gSetRadioFreqing;
    private boolean gSetRadioProtocoling;
    private Button btSetRadioPara;
    /**
     * Counted in timer ticks of about one second each, and reset to 0 by resetInterface.
     */
    private int gSetRadioFreqTime,gSetRadioProtocolTime;
    private final int gSetOverTime=5;//超时时间限制
    private Button btSetRadioProtocol;
    private final int gCurIsFreq=1,gCurIsProtocol=2;//当前是频点还是数传协议
    /**
     * These codes index gResultStr and are compared against WorkActivity.gSetRadioResult; 0 there
     * means no result yet.
     */
    private final int gResultIsOk=1,gResultIsError=2,gResultIsOverTime=3;
    private String[] gResultStr={"","成功","失败","超时"};
    private RoundCornerDialog gTip;
    /**
     * Dropdown rows alternate between entries 0 and 1 by position parity; entry 2 marks the
     * current selection.
     */
    private int[] colors={0xffffffff,0xffbcd8ff,0xffff74cf};
    private TextView tvAirBaud;
    private int gPro;
    private LinearLayout llAirBaud;
    /**
     * Frequency text captured when the combined button is clicked; the timer sends it in step 0 of
     * the sequence.
     */
    private String gRadioFreq;
    private LinearLayout llSetRadioFreq,llSetRadioProtocol;
    private boolean gStartToQueryInnaRadioPara;
    private RelativeLayout llReadRadioPara;
    /**
     * Ticks since a built-in radio read began; more than 60 ends the read as timed out.
     */
    private int gQueryInnerRadioParaTime;
    private int gSettingRadioParaTime;
    /**
     * Sequence step 0 to 4; gSettingRadioParaTime counts ticks since the last step ran and is
     * reset after each one.
     */
    private int gSettingRadioParaStep;
    private boolean gSettingRadioPara;
    private RadioButton rbFengTao;
    private RadioButton rbHeightOffGaoIsPlus;
    private RadioButton rbHeightOffDiIsPlus;
    private RadioGroup rgHeightOffOrien;
    private RadioButton rbExtra;
    private RadioButton rbIntra;
    private RadioGroup rgLightOrien;
    private RadioButton rbBackABLine;
    private RadioButton rbOffABLine;
    private RadioGroup rgGnssSource;
    private Spinner spRadioProtocol;
    private Spinner spOffColor;
    private Spinner spOffSize;
    /**
     * Created only when the radio section is shown, so it stays null otherwise.
     */
    private Timer timer;

    /**
     * Overwrites entries 0 to 5 of SysPara.gHeightOffColors with localised names, so that array
     * needs at least six entries. It must run before onCreate copies the array into the colour
     * spinner list.
     */
    private void initTextColor() {
        SysPara.gHeightOffColors[0]=ShtbApplication.getInstance().getResources().getString(R.string.black);
        SysPara.gHeightOffColors[1]=ShtbApplication.getInstance().getResources().getString(R.string.red);
        SysPara.gHeightOffColors[2]=ShtbApplication.getInstance().getResources().getString(R.string.green);
        SysPara.gHeightOffColors[3]=ShtbApplication.getInstance().getResources().getString(R.string.yellow);
        SysPara.gHeightOffColors[4]=ShtbApplication.getInstance().getResources().getString(R.string.blue);
        SysPara.gHeightOffColors[5]=ShtbApplication.getInstance().getResources().getString(R.string.orange);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piolt_para);
        context=this;
        initTextColor();

        edBaseDis=findViewById(R.id.et_baseDis);
        rgLightOrien=findViewById(R.id.rg_lightOrien);
        rbBackABLine =findViewById(R.id.rb_backABLine);
        rbOffABLine =findViewById(R.id.rb_offABLine);
        rgGnssSource=findViewById(R.id.rg_gnssSource);
        rbExtra =findViewById(R.id.rb_extra);
        rbIntra =findViewById(R.id.rb_intra);
        rbFengTao =findViewById(R.id.rb_fengTao);
        btSetRadioFreq =findViewById(R.id.bt_setRadioFreq);
        btSetRadioProtocol =findViewById(R.id.bt_setRadioProtocol);
        btSetRadioPara =findViewById(R.id.bt_setRadioPara);
        spRadioProtocol =findViewById(R.id.sp_radioProtocol);
        etRadioFreq =findViewById(R.id.et_radioFreq);
        tvAirBaud =findViewById(R.id.tv_airBaud);
        llSetRadioFreq =findViewById(R.id.ll_radioFreq);
        llSetRadioProtocol =findViewById(R.id.ll_radioProtocol);
        llAirBaud=findViewById(R.id.ll_radioAirBaud);
        llReadRadioPara=findViewById(R.id.ll_readRadioPara);
        spOffColor =findViewById(R.id.sp_offColor);
        spOffSize =findViewById(R.id.sp_offSize);
        rgHeightOffOrien=findViewById(R.id.rg_offOrien);
        rbHeightOffGaoIsPlus=findViewById(R.id.rb_gaoIsplus);
        rbHeightOffDiIsPlus=findViewById(R.id.rb_diIsplus);
        rgLightOrien.setOnCheckedChangeListener(listen);
        rgGnssSource.setOnCheckedChangeListener(listen);
        rgHeightOffOrien.setOnCheckedChangeListener(listen);
        // gBaseDis is held in metres but edited in whole centimetres, rounded: 0.253 m shows as
        // "25".
        edBaseDis.setText(String.format(Locale.ENGLISH,"%.0f",SysPara.gBaseDis*100));
        // Digits only, no decimal point, so centimetres are entered as whole numbers.
        edBaseDis.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The listener is already registered, so checking a button here calls onCheckedChanged,
        // which writes the same value back into SysPara.
        if (SysPara.gIsBackToABLine){
            rbBackABLine.setChecked(true);
        }else{
            rbOffABLine.setChecked(true);
        }
        // A missing "gnssSource" key gives 0. A stored value that matches none of the three
        // constants leaves every button unchecked, but gGNSSSource still keeps it and saves it
        // back.
        SharedPreferences preferences = getSharedPreferences("paraData",MODE_PRIVATE);
        int gnssSource=preferences.getInt("gnssSource", 0);
        gGNSSSource =gnssSource;
        switch (gnssSource){
            case SysPara.gGnssSourceIsExtre:
                rbExtra.setChecked(true);
                break;
            case SysPara.gGnssSourceIsInna:
                rbIntra.setChecked(true);
                break;
            case SysPara.gGnssSourceIsIMU:
                rbFengTao.setChecked(true);
                break;
        }
        //气泡朝向初始化
        if (SysPara.gHeightOffGaoIsPlus==true){
            rbHeightOffGaoIsPlus.setChecked(true);
        }else{
            rbHeightOffDiIsPlus.setChecked(true);
        }
        //如果有内置电台则显示参数设置模块
        if (SysPara.gHasInnaRadio){
            btSetRadioPara.setVisibility(View.VISIBLE);
            btSetRadioFreq.setVisibility(View.GONE);
            btSetRadioProtocol.setVisibility(View.GONE);
        }else{
            btSetRadioPara.setVisibility(View.GONE);
            btSetRadioFreq.setVisibility(View.VISIBLE);
            btSetRadioProtocol.setVisibility(View.VISIBLE);
        }
        //如果控制器版本在3.xx或者选择了内置电台时才将电台设置模块显示出来
        if ((WorkActivity.gControllerMainVersion>=3.0f&& WorkActivity.gControllerMainVersion<4.0f)|| SysPara.gHasInnaRadio)
        {
            llSetRadioProtocol.setVisibility(View.VISIBLE);
            llSetRadioFreq.setVisibility(View.VISIBLE);
            llAirBaud.setVisibility(View.VISIBLE);
            llReadRadioPara.setVisibility(View.VISIBLE);
            gCurProtocol= WorkActivity.gRadioProtocol;
            LogUtil.i("radioTest", "gCurProtocol: " + gCurProtocol);
            // Frequency accepts decimals and is shown with four places, e.g. 433.5 as "433.5000".
            etRadioFreq.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            etRadioFreq.setText(String.format(Locale.ENGLISH,"%.4f", WorkActivity.gRadioFreq));
            tvAirBaud.setText(""+ WorkActivity.gRadioAirBaud);
            // Rows alternate background by parity. The row whose position equals gCurProtocol gets
            // colors[2], which compares a position with the protocol code.
            gRadioProtocolAdapter =new MyAdapter(this) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView= (TextView) super.getView(position, convertView, parent);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(30);
                    int colorIndex=position%2;
                    if (gCurProtocol==position){
                        colorIndex=2;
                    }
                    textView.setBackgroundColor(colors[colorIndex]);
                    return textView;
                }
            };
            spRadioProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (SysPara.gHasInnaRadio){
                        switch (position){
                            case 3:
                            case 4:
                                gCurProtocol=position+1;
                                break;
                            case 5:
                            case 6:
                                gCurProtocol=position+4;
                                break;
                            case 7:
                                gCurProtocol=position+6;
                                break;
                            default:
                                gCurProtocol=position;
                                break;
                        }
                    }else{
                        gCurProtocol=position;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            //判断是否有内置电台添加对应的协议列表
            if (SysPara.gHasInnaRadio){
                for (int i = 0; i< SysPara.gSC60RadioProtocols.length; i++) {
                    gRadioProtocols.add(SysPara.gSC60RadioProtocols[i]);
                }
            }else{
                for (int i = 0; i< SysPara.gRadioProtocols.length; i++) {
                    gRadioProtocols.add(SysPara.gRadioProtocols[i]);
                }
            }


            spRadioProtocol.setAdapter(gRadioProtocolAdapter);
            gRadioProtocolAdapter.setDatas(gRadioProtocols);
            // Inverse of the position mapping: subtracting the offset turns a stored code back
            // into a position, e.g. code 13 selects position 13 - 6 = 7. Codes outside the table
            // keep offset 0.
            int offset=0;
            if (SysPara.gHasInnaRadio){
                switch (gCurProtocol){
                    case 4:
                    case 5:
                        offset=1;
                        break;
                    case 9:
                    case 10:
                        offset=4;
                        break;
                    case 13:
                        offset=6;
                        break;
                    default:
                        offset=0;
                        break;
                }
            }
            spRadioProtocol.setSelection(gCurProtocol-offset);
            // First tick after 100 ms, then every 1000 ms. All the tick-based counts and timeouts
            // depend on this period.
            timer = new Timer();
            timer.schedule(task,100,1000);
        }else{
            llSetRadioProtocol.setVisibility(View.GONE);
            llSetRadioFreq.setVisibility(View.GONE);
            llAirBaud.setVisibility(View.GONE);
            llReadRadioPara.setVisibility(View.GONE);
        }

        // Same row scheme as the protocol list, highlighting the row at gCurColor.
        gColorAdapter = new MyAdapter(this) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView= (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                int colorIndex=position%2;
                if (gCurColor==position){
                    colorIndex=2;
                }
                textView.setBackgroundColor(colors[colorIndex]);
                return textView;
            }
        };
        spOffColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gCurColor=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Copies the localised names set by initTextColor, so the list holds exactly as many
        // entries as the array.
        for (int i = 0; i<SysPara.gHeightOffColors.length; i++) {
            gColors.add(SysPara.gHeightOffColors[i]);
        }
        spOffColor.setAdapter(gColorAdapter);
        gColorAdapter.setDatas(gColors);
        spOffColor.setSelection(SysPara.gHeightOffColor);
        //初始化气泡图标尺寸spinner
        gSizeAdapter = new MyAdapter(this) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView= (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                int colorIndex=position%2;
                if (gCurSize==position){
                    colorIndex=2;
                }
                textView.setBackgroundColor(colors[colorIndex]);
                return textView;
            }
        };
        spOffSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gCurSize =position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        for (int i = 0; i<SysPara.gHeightOffSizes.length; i++) {
            gSizes.add(SysPara.gHeightOffSizes[i]+"");
        }
        spOffSize.setAdapter(gSizeAdapter);
        gSizeAdapter.setDatas(gSizes);
        spOffSize.setSelection(SysPara.gHeightOffSize);
    }

    /**
     * 按下返回键保存相关参数
     * @param view
     */
    public void btPioltParaBackClick(View view) {
        // Leaving is refused while a frequency or protocol setting is waiting for its result, or
        // while the built-in radio sequence runs (the timer that carries it stops on destroy).
        if (gSetRadioFreqing||gSetRadioProtocoling||gSettingRadioPara){
            WorkActivity.showTipDialog("正在配置电台，请稍后！", PioltParaActivity.this);
            return;
        }
        // An empty or non-numeric entry throws NumberFormatException, shows a tip and keeps the
        // screen open with nothing saved. For example "25" saves 0.25 m in SysPara.
        String s=edBaseDis.getText().toString().trim();
        float f;
        try {
            f = Float.parseFloat(s);
        }catch (NumberFormatException e){
            WorkActivity.showTipDialog(getResources().getString(R.string.incorrect_num), context);
            return;
        }
        SysPara.gBaseDis=f/100.0f;//获取到的单位是cm,需再次转化为米m
        SysPara.gHeightOffColor=gCurColor;
        SysPara.gHeightOffSize=gCurSize;
        SysPara.gGNSSSource=gGNSSSource;
        SharedPreferences.Editor editor = getSharedPreferences("paraData",MODE_PRIVATE).edit();
        // Line orientation and height-offset direction were already written to SysPara by the
        // listener; here they are only persisted. rtkSource is stored unchanged because this
        // screen never edits it.
        editor.putBoolean("isBackToABLine", SysPara.gIsBackToABLine);
        // The preference keeps the centimetre value f, while SysPara.gBaseDis holds metres.
        editor.putFloat("baseDis",f);
        editor.putInt("rtkSource",SysPara.gRtkSource);
        editor.putInt("gnssSource", gGNSSSource);
        editor.putBoolean("heightOffGaoIsPlus", SysPara.gHeightOffGaoIsPlus);
        editor.putInt("heightOffColor",gCurColor);
        editor.putInt("heightOffSize",gCurSize);
        // commit writes synchronously, so the values are on disk before the activity finishes.
        editor.commit();
        finish();
        // Tells other code to send the new system parameters to the server.
        WorkActivity.gShouldSendSysParaToServer=true;
    }

    /**
     * Shared by all three radio groups and told apart by the group reference. Line and
     * height-offset choices change SysPara immediately, while the GNSS source waits for the save.
     */
    private RadioGroup.OnCheckedChangeListener listen= new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkId) {
            if (rgLightOrien ==group){
                switch (checkId){
                    case R.id.rb_backABLine:
                        SysPara.gIsBackToABLine=true;
                        break;
                    case R.id.rb_offABLine:
                        SysPara.gIsBackToABLine=false;
                        break;
                }
            }else if ( rgGnssSource ==group){
                switch (checkId){
                    case R.id.rb_extra:
                        gGNSSSource =SysPara.gGnssSourceIsExtre;
                        break;
                    case R.id.rb_intra:
                        gGNSSSource =SysPara.gGnssSourceIsInna;
                        break;
                    case R.id.rb_fengTao:
                        gGNSSSource =SysPara.gGnssSourceIsIMU;
                        break;
                }
            }else if (rgHeightOffOrien ==group){
                switch (checkId){
                    case R.id.rb_diIsplus:
                        SysPara.gHeightOffGaoIsPlus=false;
                        break;
                    case R.id.rb_gaoIsplus:
                        SysPara.gHeightOffGaoIsPlus=true;
                        break;
                }
            }
        }
    };

    /**
     * Runs on the timer thread. View work is posted to the UI thread, but the configuration
     * sequence after it runs on the timer thread and posts only its final tip.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each tick checks the shared result code. Success also asks WorkActivity to
                    // read the radio parameters back. With no result, the request times out on the
                    // sixth tick, once the counter passes 5.
                    if (gSetRadioFreqing){
                        gSetRadioFreqTime++;
                        if (gResultIsOk == WorkActivity.gSetRadioResult){
                            resetInterface(gCurIsFreq,gResultIsOk);
                            WorkActivity.gShouldReadRadioPara=true;
                        }else if (gResultIsError == WorkActivity.gSetRadioResult){
                            resetInterface(gCurIsFreq,gResultIsError);
                        }else if (gResultIsOverTime == WorkActivity.gSetRadioResult||
                                gSetRadioFreqTime>gSetOverTime){
                            resetInterface(gCurIsFreq,gResultIsOverTime);
                        }
                    }
                    // Same handling for a protocol request. Both requests share gSetRadioResult,
                    // but the click handlers never let both be pending at once.
                    if (gSetRadioProtocoling){
                        gSetRadioProtocolTime++;
                        if (gResultIsOk == WorkActivity.gSetRadioResult){
                            resetInterface(gCurIsProtocol,gResultIsOk);
                            WorkActivity.gShouldReadRadioPara=true;
                        }else if (gResultIsError == WorkActivity.gSetRadioResult){
                            resetInterface(gCurIsProtocol,gResultIsError);
                        }else if (gResultIsOverTime == WorkActivity.gSetRadioResult||
                                gSetRadioProtocolTime>gSetOverTime){
                            resetInterface(gCurIsProtocol,gResultIsOverTime);
                        }
                    }
                    // Refreshed every tick so an air baud changed elsewhere, for example by the
                    // sequence below, appears.
                    tvAirBaud.setText(""+ WorkActivity.gRadioAirBaud);
                    // Completion is signalled by WorkActivity.gQueryInnaRadioParaDown. The timeout
                    // is checked first, on tick 61, and both branches can act in the same tick.
                    if (gStartToQueryInnaRadioPara){
                        gQueryInnerRadioParaTime++;
                        if (gQueryInnerRadioParaTime>60){
                            gStartToQueryInnaRadioPara=false;
                            gQueryInnerRadioParaTime=0;
                            if (gTip!=null){
                                gTip.dismiss();
                            }
                            WorkActivity.showTipDialog(getResources().getString(R.string.outtime), context);
                        }
                        if (WorkActivity.gQueryInnaRadioParaDown){
                            WorkActivity.gShouldReadInnaRadioPara=false;
                            gStartToQueryInnaRadioPara=false;
                            gQueryInnerRadioParaTime=0;
                            etRadioFreq.setText(String.format(Locale.ENGLISH,"%.4f", WorkActivity.gRadioFreq));
                            tvAirBaud.setText(""+ WorkActivity.gRadioAirBaud);
                            // The displayed protocol comes from the value just read, not the
                            // spinner.
                            gCurProtocol= WorkActivity.gRadioProtocol;
                            LogUtil.i("radioTest", "gCurProtocol: " + gCurProtocol);
                            // Same protocol-to-position offsets as in onCreate (4-5 minus 1, 9-10
                            // minus 4, 13 minus 6), only with the built-in radio.
                            spRadioProtocol.setSelection(gCurProtocol-(!SysPara.gHasInnaRadio?0:gCurProtocol==4||gCurProtocol==5?1:
                                    ((gCurProtocol==9||gCurProtocol==10)?4:((gCurProtocol==13)?6:0))));
                            if (gTip!=null){
                                gTip.dismiss();
                            }
                        }
                    }
                }
            });
            // Runs one step per tick because each step resets the counter and the next step needs
            // at least one tick. Step 0 waits 2 ticks after entering config mode and sends the
            // frequency. Steps 1 to 3 each follow one tick later and send protocol, air rate and
            // save. Step 4 waits 2 more ticks and exits, about seven ticks in all.
            if (gSettingRadioPara){
                gSettingRadioParaTime++;
                if (gSettingRadioParaStep==0&&gSettingRadioParaTime>=2){
                    WorkActivity.setRadioFreq(gRadioFreq);
                    gSettingRadioParaTime=0;
                    gSettingRadioParaStep=1;//设置协议&波特率
                    // The frequency text was already sent. If it does not parse,
                    // WorkActivity.gRadioFreq keeps its old value and no error is shown.
                    try {
                        WorkActivity.gRadioFreq =Float.parseFloat(gRadioFreq);
                    }catch (Exception e){

                    }
                }
                if (1==gSettingRadioParaStep&&gSettingRadioParaTime>=1){
                    WorkActivity.setRadioProtocol(gCurProtocol);
                    gSettingRadioParaTime=0;
                    // Protocol code 2 uses an air baud of 19200; every other code uses 9600. Step
                    // 2 sends the same rate.
                    if (gCurProtocol==2){
                        WorkActivity.gRadioAirBaud=19200;
                    }else{
                        WorkActivity.gRadioAirBaud=9600;
                    }
                    gSettingRadioParaStep=2;//设置波特率
                    WorkActivity.gRadioProtocol=gCurProtocol;
                }
                if (2==gSettingRadioParaStep&&gSettingRadioParaTime>=1){
                    if (gCurProtocol==2){
                        WorkActivity.setRadioWireLessRate("19200");
                    }else{
                        WorkActivity.setRadioWireLessRate("9600");
                    }

                    gSettingRadioParaTime=0;
                    gSettingRadioParaStep=3;//保存设置
                }
                if (3==gSettingRadioParaStep&&gSettingRadioParaTime>=1){
                    WorkActivity.saveRadioPara();
                    gSettingRadioParaTime=0;
                    gSettingRadioParaStep=4;//退出配置
                }
                // Clearing gSettingRadioPara here is what allows the back button and a new
                // sequence again.
                if (4==gSettingRadioParaStep&&gSettingRadioParaTime>=2){
                    WorkActivity.exitRadioConfig();
                    gSettingRadioPara=false;
                    gSettingRadioParaTime=0;
                    gSettingRadioParaStep=0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WorkActivity.showTipDialog(getResources().getString(R.string.set_success), context);
                            btSetRadioPara.setBackground(getDrawable(R.drawable.btn_ensure));
                            btSetRadioPara.setText(getString(R.string.set));
                        }
                    });
                }
            }
        };
    };

    /**
     * Closes a frequency or protocol setting. result is 1 to 3 and indexes gResultStr.
     */
    private void resetInterface(int item,int result) {
        if (gCurIsFreq==item){
            btSetRadioFreq.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
            btSetRadioFreq.setText(getResources().getString(R.string.set));
            gSetRadioFreqing=false;
            gSetRadioFreqTime=0;
            WorkActivity.showTipDialog(String.format("频点设置%s!",gResultStr[result]),this);
        }else if (gCurIsProtocol==item){
            btSetRadioProtocol.setBackground(getResources().getDrawable(R.drawable.btn_ensure));
            btSetRadioProtocol.setText(getResources().getString(R.string.set));
            gSetRadioProtocoling=false;
            gSetRadioProtocolTime=0;
            WorkActivity.showTipDialog(String.format("协议设置%s!",gResultStr[result]),this);
        }
        WorkActivity.gSetRadioResult =0;
    }

    /**
     * Ignored while any frequency or protocol request is pending. The typed value goes straight
     * into WorkActivity.gRadioFreq. Only if it parses is gShouldSetRadioFreq raised and the timer
     * left to wait for the result.
     */
    public void btSendRadioFreqClicked(View view) {
        if (gSetRadioFreqing||gSetRadioProtocoling){
            return;
        }
        try {
            WorkActivity.gRadioFreq =Float.parseFloat(etRadioFreq.getText().toString().trim());
        }catch (NumberFormatException e){
            WorkActivity.showTipDialog(getResources().getString(R.string.incorrect_num), context);
            return;
        }
        WorkActivity.gShouldSetRadioFreq=true;
        gSetRadioFreqing=true;
        btSetRadioFreq.setBackground(getResources().getDrawable(R.drawable.grey));
        btSetRadioFreq.setText(getResources().getString(R.string.setting));
    }

    public void btSendRadioProtocolClicked(View view) {
        if (gSetRadioFreqing||gSetRadioProtocoling){
            return;
        }
        gSetRadioProtocoling=true;
        // The protocol to send is handed over in WorkActivity.gRadioProtocol before the request
        // flag is raised.
        WorkActivity.gRadioProtocol=gCurProtocol;
        WorkActivity.gShouldSetRadioProtocol =true;
        btSetRadioProtocol.setBackground(getResources().getDrawable(R.drawable.grey));
        btSetRadioProtocol.setText(getResources().getString(R.string.setting));
    }

    /**
     * The done flag is cleared before the request flag is raised, so an earlier completion is not
     * taken as this one. The tip is kept in gTip so the timer can dismiss it on completion or
     * timeout.
     */
    public void btReadRadioParaClicked(View view) {
        gStartToQueryInnaRadioPara=true;
        WorkActivity.gQueryInnaRadioParaDown=false;
        WorkActivity.gShouldReadInnaRadioPara=true;
        gTip = WorkActivity.showTipWithNoEnsure(getResources().getString(R.string.checking),context);
    }

    /**
     * Opens GNSSInfoActivity only when the typed text equals a fixed string. The dialog is
     * dismissed whether the entry is right or wrong.
     */
    public void btnGnssSetClicked(View view) {
        final View v=View.inflate(context,R.layout.dialog_password,null);
        final RoundCornerDialog roundCornerDialog=new RoundCornerDialog(context,0,0,v,R.style.RoundCornerDialog);
        roundCornerDialog.show();
        roundCornerDialog.setCanceledOnTouchOutside(false);
        // Key handling is taken from WorkActivity.keylistener.
        roundCornerDialog.setOnKeyListener(WorkActivity.keylistener);
        EditText etPassword = (EditText) v.findViewById(R.id.et_password);
        TextView tvConfirm = (TextView) v.findViewById(R.id.tv_logout_confirm);
        TextView tvCancel = (TextView) v.findViewById(R.id.tv_logout_cancel);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password=etPassword.getText().toString().trim();
                if (password.equals("PASSWORD_PLACEHOLDER")){
                    roundCornerDialog.dismiss();

                    Intent intent=new Intent(PioltParaActivity.this, GNSSInfoActivity.class);
                    PioltParaActivity.this.startActivity(intent);
                }else{
                    WorkActivity.showTipDialog(getResources().getString(R.string.password_error), context);
                    roundCornerDialog.dismiss();
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roundCornerDialog.dismiss();
            }
        });
    }


    /**
     * Only the frequency text is captured here; the protocol is read from gCurProtocol when step 1
     * runs. Config mode is entered at once, and the timer sends the parameters afterwards.
     */
    public void btSendRadioParaClicked(View view) {
        if (gSettingRadioPara){
            return;
        }
        gRadioFreq =etRadioFreq.getText().toString().trim();
        gSettingRadioPara=true;
        btSetRadioPara.setBackground(getDrawable(R.drawable.grey));
        btSetRadioPara.setText(getString(R.string.setting));
        WorkActivity.intoRadioConfigMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer runs only when the radio section is shown.
        if (timer!=null){
            timer.cancel();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

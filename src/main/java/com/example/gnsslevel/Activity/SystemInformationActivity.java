/*
 * Shows system information fetched through WorkActivity.getSystemInformation, with contact, phone
 * and remark text, and lets the user cycle through several entries. onCreate registers a
 * connectivity receiver, starts the request with the device identifiers and the current position,
 * and starts a 100 ms timer. The callbacks and the timer share gStartGetSystemInfo: whichever
 * clears it first decides the text, so the timer can stand in for an answer that never arrives.
 * The callbacks update views through runOnUiThread, and onDestroy cancels the timer and
 * unregisters the receiver.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.gnsslevel.IgetSystemInformation;
import com.example.gnsslevel.R;
import com.example.gnsslevel.SystemInformation;
import com.example.gnsslevel.netConnect.IgetNetworkStatus;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SystemInformationActivity extends BaseActivity {

    /**
     * Set only by the success callback; onBtNextClicked reads it, and the Next button appears only
     * after it is filled.
     */
    private List<SystemInformation> curInfos;
    /**
     * True while waiting; cleared by either callback or by the timeout, and also read on the timer
     * thread.
     */
    private boolean gStartGetSystemInfo=true;
    private int gSetSystemInfoTime;
    /**
     * The index starts at 0 because entry 0 is shown first, and the count is the size of the
     * answer list.
     */
    private int gCurSysInfoIndex,gSysInfoCount;

    private Context context;

    private TextView tvSystemInformation,tvContact,tvPhone;
    private Button btNext;
    private NetworkChangeReceiver gNetworkChangeReceiver;
    private Timer timer;
    /**
     * Paired with unregisterReceiver in onDestroy.
     */
    private void registNetworkReceiver()
    {
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        gNetworkChangeReceiver=new NetworkChangeReceiver();
        gNetworkChangeReceiver.setIgetNetworkStatus(new IgetNetworkStatus() {
            @Override
            public void onNetworkStatusChanged(boolean isAvailable, String type, String typeName) {
            }
        });
        registerReceiver(gNetworkChangeReceiver,intentFilter);
    }
    private void initTimer()
    {
            timer=new Timer();
            // The first run comes after 100 ms and the task then repeats every 100 ms until
            // onDestroy cancels it.
            timer.schedule(task,100,100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_information);

        tvSystemInformation=(TextView)findViewById(R.id.tv_systemInformation);
        tvContact=(TextView)findViewById(R.id.tv_contact);
        tvPhone=(TextView)findViewById(R.id.tv_phone);

        btNext=(Button)findViewById(R.id.bt_netSysInfo);
        context=this;
        registNetworkReceiver();
        // Sends gSerialNumber, gCooperationUid, the current longitude and latitude formatted to 7
        // decimals, and a fixed type string.
        WorkActivity.getSystemInformation(WorkActivity.gSerialNumber, WorkActivity.gCooperationUid, String.format(Locale.ENGLISH,"%.7f",WorkActivity.gCurLocationInfo.getLon()), String.format(Locale.ENGLISH,"%.7f",WorkActivity.gCurLocationInfo.getLat()), "pingdi", new IgetSystemInformation() {
            @Override
            public void onGetSystemInformation(List<SystemInformation> info) {
                // Clearing the flag stops the timer's timeout branch from replacing the result.
                gStartGetSystemInfo=false;
                curInfos=info;
                gSysInfoCount=info.size();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Entry 0 is read directly, so this path expects at least one entry.
                        SystemInformation curInfo=curInfos.get(0);
                        tvContact.setText(curInfo.contacts);
                        tvPhone.setText(curInfo.contact_phone);
                        tvSystemInformation.setText(curInfo.remark);
                        if(curInfos.size()>1)
                        {
                            btNext.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onNoSystemInformaiton() {
                gStartGetSystemInfo=false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvSystemInformation.setText(getResources().getString(R.string.sys_info_no_info));
                    }
                });
            }
        });
        initTimer();
        tvSystemInformation.setText(getResources().getString(R.string.sys_info_checking));
    }

    public void btSystemInformationExitClick(View v)
    {
        finish();
    }
    // after about 2 seconds without an answer, show "no information"
    TimerTask task = new TimerTask()
    {
        @Override
        public void run()
        {
            if(gStartGetSystemInfo)
            {
                // Counts 100 ms ticks only while waiting; it exceeds 20 on the 21st tick, about
                // 2.1 s after the timer starts.
                gSetSystemInfoTime++;
            }

            // Once the flag is cleared the counter stops growing, and this branch runs only while
            // waiting, so a timeout shows its text once and a later answer is not overwritten.
            if(gStartGetSystemInfo&&gSetSystemInfoTime>20)
            {
                gStartGetSystemInfo=false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvSystemInformation.setText(getResources().getString(R.string.sys_info_no_info));
                    }
                });

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        unregisterReceiver(gNetworkChangeReceiver);
    }

    public void onBtNextClicked(View v)
    {
        // The index wraps to 0 at the end: with 3 entries, presses show 1, 2, 0, 1 and so on.
        gCurSysInfoIndex++;
        if(gCurSysInfoIndex>=gSysInfoCount)
        {
            gCurSysInfoIndex=0;
        }
        SystemInformation curInfo=curInfos.get(gCurSysInfoIndex);
        tvContact.setText(curInfo.contacts);
        tvPhone.setText(curInfo.contact_phone);
        tvSystemInformation.setText(curInfo.remark);
    }
}

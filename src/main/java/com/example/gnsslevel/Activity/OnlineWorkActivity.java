/*
 * Shows the work list fetched through WorkActivity.getWorkInfofromServer in a ListView and lets
 * the user pick one entry. A waiting dialog stays up until the fetch reports either a list or no
 * work. Each tap stores the row index and rebuilds the adapter so the chosen row is highlighted. A
 * selection is accepted only when a row is chosen, the latest EventBus location has a status of at
 * least 1 and WorkActivity.gIsSystemValid is set. The index and a selected flag are then written
 * to WorkActivity before the screen closes.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.gnsslevel.IgetOnlineWork;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;
import com.example.gnsslevel.netConnect.IgetNetworkStatus;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnlineWorkActivity extends BaseActivity {
    private ListView lvHistory;
    private Context context;
    /**
     * -1 means no row chosen yet; it is compared with adapter positions, which start at 0.
     */
    private int gCurIndex = -1;
    private RoundCornerDialog gAlertDialog;
    private LocationInfo gLoc = new LocationInfo();
    private NetworkChangeReceiver gNetworkChangeReceiver;
    /**
     * The receiver registered here is unregistered in onDestroy; the two calls must stay paired.
     */
    private void registNetworkReceiver(){
        // 注册网络状态监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        gNetworkChangeReceiver = new NetworkChangeReceiver();
        gNetworkChangeReceiver.setIgetNetworkStatus(new IgetNetworkStatus() {
            @Override
            public void onNetworkStatusChanged(boolean isConnected, String type, String info) {
            };
        });
        registerReceiver(gNetworkChangeReceiver, intentFilter);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_work);
        lvHistory = (ListView) findViewById(R.id.lv_history);
        lvHistory.setOnItemClickListener(onItemClickListener);
        context = this;
        registNetworkReceiver();
        // Kept in a field so either server callback can dismiss it.
        gAlertDialog = WorkActivity.showTipDialog(getResources().getString(R.string.checking_wait), context);
        WorkActivity.getWorkInfofromServer(new IgetOnlineWork() {
            @Override
            public void onGetOnlineWork() {
                gAlertDialog.dismiss();
                // Reads the shared WorkActivity.gWorkList rather than anything passed to the
                // callback.
                refreshListView(WorkActivity.gWorkList);
            };

            @Override
            public void onNoOnlineWork() {
                gAlertDialog.dismiss();
            }
        });
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registrations made in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(gNetworkChangeReceiver);
        EventBus.getDefault().unregister(this);
    }

    // 列表背景色：偶数行、奇数行、选中行
    private int[] colors = {0xffffffff, 0xffbcd8ff, 0xffff74cf};
    private void refreshListView(ArrayList<Map<String, String>> workList) {
        SimpleAdapter adapter = new SimpleAdapter(OnlineWorkActivity.this, workList,
                android.R.layout.simple_list_item_1, new String[]{"info"}, new int[]{android.R.id.text1}) {
                   @Override
                   public View getView(int position, View convertView, ViewGroup parent) {
                       TextView tv = (TextView) super.getView(position, convertView, parent);
                       // Rows alternate by parity and the selected row overrides it: with
                       // gCurIndex 3, row 2 gets colors[0], row 3 gets colors[2] and row 5 gets
                       // colors[1].
                       int tmpColor = position % 2;
                       if (gCurIndex == position) {
                           tmpColor = 2;
                       }
                       tv.setBackgroundColor(colors[tmpColor]);
                       tv.setTextColor(Color.BLACK);
                       return tv;
                   }
               };
        lvHistory.setAdapter(adapter);
    }
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Drawable selector = getResources().getDrawable(R.drawable.red);
            lvHistory.setSelector(selector);
            // A new adapter is set on each tap so getView runs again for the visible rows with the
            // new gCurIndex.
            gCurIndex = position;
            refreshListView(WorkActivity.gWorkList);
        }
    };
    public void btonlineWorkInfoCloseClick(View view) {
        finish();
    }
    public void btOnlineWorkInfoSelectClick(View view) {
        // Checks run in this order; each failure shows its own tip and keeps the screen open.
        if (gCurIndex < 0) {
            WorkActivity.showTipDialog(getResources().getString(R.string.select_one_work), context);
        } else if (gLoc.getStatus() < 1) {
            WorkActivity.showTipDialog(getResources().getString(R.string.select_after_gnss_ok), context);
        } else if(!WorkActivity.gIsSystemValid){
            WorkActivity.showTipDialog(getResources().getString(R.string.auth_expire), context);
        }else {
            // The stored index refers to a row of WorkActivity.gWorkList, the same list displayed
            // here.
            WorkActivity.gOnlineWorkIndex = gCurIndex;
            WorkActivity.gHasSelectedOnlieWork = true;
            finish();
        }
    }
    //接收EventBus传过来的定位值
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo loc) {
        // Delivered on the main thread, so gLoc is written on the same thread that reads it in
        // btOnlineWorkInfoSelectClick.
        gLoc = loc;
        LogUtil.i("eventbus", loc.getUtcTime() + " lon:" + loc.getLon());
    }
}

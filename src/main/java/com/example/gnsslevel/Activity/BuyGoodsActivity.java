/*
 * Lets the user pick a service package from a list fetched from the server, place an order, and
 * pay by scanning a QR code, then polls for the payment outcome. onCreate fetches goods of type
 * gGoodsType into WorkActivity.gSHTBGoodsArray and shows them, and a tap stores the row in
 * gCurIndex. btBuyGoodsClick turns that row's entry in WorkActivity.gServergoodsList into an order
 * and a QR code, then sets gStartToBuy. A one-second timer then asks for the result of gCurOrderNO
 * every ten ticks until success, failure or closing the overlay calls initCheckStatus. The latest
 * location received over EventBus is sent with each order.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.gnsslevel.Database.SHTBServerGoods;
import com.example.gnsslevel.IgetPayInfo;
import com.example.gnsslevel.IgetPayResult;
import com.example.gnsslevel.IgetSHTBServerGoods;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;
import com.example.gnsslevel.netConnect.NetworkChangeReceiver;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuyGoodsActivity extends BaseActivity {
    /**
     * Value stored in gGoodsType and passed to both the goods fetch and the order request.
     */
    public static final int gGoodsIsNTRIP = 1;//买CORS服务

    public static final int gGoodsIsSIM = 2;
    private Context context;
    private ListView lvGoods;
    /**
     * Position of the tapped row, or -1 when nothing is chosen; btBuyGoodsClick refuses to order
     * while it is negative, and getView paints this row with the highlight colour.
     */
    private int gCurIndex = -1;
    /**
     * Static, so a type set by another screen before this activity starts decides which goods
     * onCreate fetches; gGoodsIsSIM also adds a reboot prompt to the success message.
     */
    public static int gGoodsType = gGoodsIsNTRIP;//默认买Ntrip的服务
    private RoundCornerDialog gAlertDialog;

    private ImageView ivPayQRC;
    private RelativeLayout rlWechatPay;
    private TextView tvPayTip;
    //每次支付扫码时的等待时间，单位是秒（实际要比这个长，因为从真正支付成功到返回支付结果，是需要时间的）
    //手机扫码支付的等待时间
    private final int gCheckBaseTime = 10;//最小是10秒，代表十秒钟
    /**
     * Starts at gCheckBaseTime rather than 0, so with gCurCheckTime at 0 the first tick gives 11 -
     * 0 >= 10 and the result is queried at once; the next queries come at 21, then 31, and so on.
     */
    private int gCheckPayResultTime = gCheckBaseTime;//支付计时走过的秒数
    /**
     * Set only after an order number arrives; while it is false the timer ticks do nothing.
     */
    private boolean gStartToBuy;
    /**
     * Counter value at the last query; a new query is sent only once the counter is at least
     * gCheckBaseTime ahead of it.
     */
    private int gCurCheckTime;
    private Timer timer;
    /**
     * Runs on the Timer's background thread once per second; the Runnable below is invoked
     * directly with run(), so the result request is made on that same thread and view changes are
     * posted with runOnUiThread.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {

            if (gStartToBuy == true) {
                gCheckPayResultTime++;
                if (gCheckPayResultTime - gCurCheckTime < gCheckBaseTime) {
                    //有效时间内，防止push连续返回对结果的处理
                    return;
                }
                gCurCheckTime = gCheckPayResultTime;
                new Runnable() {

                    @Override
                    public void run() {
                        // Success and failure both hide the overlay, show a tip and reset the
                        // polling state, so no further queries are sent for this order; with no
                        // result yet the state is left as it is and the next query follows ten
                        // ticks later.
                        WorkActivity.getPayResult(gCurOrderNO, new IgetPayResult() {
                            @Override
                            public void onPaySuccess() {
                                BuyGoodsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gAlertDialog != null)
                                            gAlertDialog.dismiss();
                                        rlWechatPay.setVisibility(View.GONE);
                                        String msg = getResources().getString(R.string.pay_success);
                                        // For SIM goods the message appends a prompt to reboot the
                                        // display, formatted as "success!reboot!".
                                        if (BuyGoodsActivity.gGoodsType == BuyGoodsActivity.gGoodsIsSIM) {
                                            msg = String.format("%s!%s!", getResources().getString(R.string.pay_success), getResources().getString(R.string.pls_reboot_display));
                                        }
                                        WorkActivity.showTipDialog(msg, context);
                                    }
                                });
                                initCheckStatus();
                            }

                            @Override
                            public void onPayFail() {
                                BuyGoodsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gAlertDialog != null)
                                            gAlertDialog.dismiss();
                                        rlWechatPay.setVisibility(View.GONE);
                                        WorkActivity.showTipDialog(getResources().getString(R.string.pay_fail), context);
                                    }
                                });
                                initCheckStatus();
                            }

                            @Override
                            public void onPayNoResult() {
                                //这一步时，就简单地再仍支付待支付状态
                                return;
                            }
                        });
                    }
                }.run();

            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Drawable selector = getResources().getDrawable(R.drawable.red);//背景色
            lvGoods.setSelector(selector);
            gCurIndex = position;
            // Rebuilding the adapter, rather than only moving the selector, is what makes getView
            // recolour the rows for the new gCurIndex.
            refreshListView(WorkActivity.gSHTBGoodsArray);//通知列表视图更新显示
        }

    };
    /**
     * Row backgrounds: indices 0 and 1 alternate for unselected rows by position parity, and index
     * 2 marks the selected row.
     */
    private int[] colors = {0xffffffff, 0xffbcd8ff, 0xffff74cf};

    private LocationInfo gLoc = new LocationInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_goods);
        lvGoods = (ListView) findViewById(R.id.lv_goods);
        ivPayQRC = (ImageView) findViewById(R.id.iv_payqrc);
        rlWechatPay = (RelativeLayout) findViewById(R.id.rl_wechatPay);
        tvPayTip = (TextView) findViewById(R.id.tv_payTip);
        // Alpha 150 out of 255 makes the pay overlay's background partly transparent so the page
        // behind stays visible.
        rlWechatPay.getBackground().setAlpha(150);

        lvGoods.setOnItemClickListener(onItemClickListener);
        context = this;
        // Without a network only a tip is shown and no adapter is set, so no row can be tapped and
        // buying is blocked.
        if (NetworkChangeReceiver.gNetWorkIsOK == true) {
            // The waiting dialog is kept in gAlertDialog so that both server callbacks can dismiss
            // it.
            gAlertDialog = WorkActivity.showTipDialog(getResources().getString(R.string.checking_wait), context);
            WorkActivity.getGoodsfromServer(gGoodsType, new IgetSHTBServerGoods() {
                @Override
                public void onGetSHTBServerGoods() {
                    gAlertDialog.dismiss();
                    refreshListView(WorkActivity.gSHTBGoodsArray);
                }

                @Override
                public void onNoSHTBServerGoods() {
                    gAlertDialog.dismiss();
                }
            });
        } else {
            WorkActivity.showTipDialog(getResources().getString(R.string.network_is__not_ok), context);
        }

        timer = new Timer();
        // First tick after 100 ms, then every 1000 ms, which makes gCheckPayResultTime a count of
        // seconds; the timer is cancelled in onDestroy.
        timer.schedule(task, 100, 1000);
        // Registration lets onGetStickyEvent receive the location updates that are sent with each
        // order.
        EventBus.getDefault().register(this);
    }


    private void refreshListView(ArrayList<Map<String, String>> list) {
        SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_1,
                new String[]{"info"},
                new int[]{android.R.id.text1}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                int id;
                // Example: with row 2 selected, row 0 gets colors[0], row 1 colors[1], row 2
                // colors[2] and row 3 colors[1].
                if (gCurIndex != position) {
                    id = position % 2;//交替背景色
                } else {
                    id = 2;
                }
                tv.setBackgroundColor(colors[id]);
                tv.setTextColor(0xFF000000);
                return tv;
            }
        };
        lvGoods.setAdapter(adapter);
    }

    public void btbuyGoodsPageexitClick(View view) {
        finish();
    }

    public void btBuyGoodsClick(View view) {
        // With no row chosen yet, a tip is shown and no order is sent.
        if (gCurIndex < 0) {
            String tip = getResources().getString(R.string.select_one_goods);
            WorkActivity.showTipDialog(tip, context);
            return;
        }
        String tip = getResources().getString(R.string.generating_order);
        gAlertDialog = WorkActivity.showTipDialog(tip, context);
        //生成订单，如果失败，没谁可以操作，再次点击生成订单
        new Runnable() {
            @Override
            public void run() {
                SHTBServerGoods goods = WorkActivity.gServergoodsList.get(gCurIndex);
                // Arguments as given: goods type, goods id, the price passed twice, the literal 1,
                // then the last received longitude and latitude, or those of the LocationInfo
                // created at construction if no event has arrived yet.
                WorkActivity.getPayInfo(gGoodsType, goods.getId(), goods.getPrice(), goods.getPrice(), 1, gLoc.getLon(), gLoc.getLat(), new IgetPayInfo() {
                    @Override
                    public void onGetPayInfo(String url, String orderNo) {
                        // The order number is stored before gStartToBuy is set so that the timer's
                        // next poll uses this order.
                        gCurOrderNO = orderNo;//保存订单号
                        gStartToBuy = true;
                        // The payment URL is encoded as a 500 by 500 pixel QR bitmap, built before
                        // posting so only setImageBitmap runs on the UI thread.
                        Bitmap bitmap = EncodingUtils.createQRCode(url,
                                500, 500, null);
                        BuyGoodsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gAlertDialog.dismiss();
                                rlWechatPay.setVisibility(View.VISIBLE);
                                ivPayQRC.setImageBitmap(bitmap);
                                // The overlay caption shows the name of the selected goods.
                                tvPayTip.setText(WorkActivity.gServergoodsList.get(gCurIndex).getName());
                            }
                        });
                    }

                    @Override
                    public void onGetPayInfoFail() {
                        // On failure the order number is cleared and polling stays off; pressing
                        // buy again creates a new order.
                        gCurOrderNO = "";
                        gStartToBuy = false;
                        BuyGoodsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gAlertDialog.dismiss();
                                WorkActivity.showTipDialog(getResources().getString(R.string.order_fail), context);
                            }
                        });
                    }
                });
            }
        }.run();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling timer; otherwise its task would keep running after the activity is
        // gone.
        timer.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is swallowed, so the page closes only through btbuyGoodsPageexitClick.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                //不让返回
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private String gCurOrderNO = "";

    /**
     * Closing the overlay also stops polling, so a payment completed after closing is not reported
     * here.
     */
    public void tvCloseWechatPay(View view) {
        rlWechatPay.setVisibility(View.GONE);
        initCheckStatus();
    }

    /**
     * Returns polling to its start values, so the next order is queried on the first tick after
     * gStartToBuy is set again.
     */
    private void initCheckStatus() {
        gStartToBuy = false;
        gCheckPayResultTime = gCheckBaseTime;
        gCurCheckTime = 0;
    }

    /**
     * Runs on the main thread for each LocationInfo posted; only the latest is kept, and the next
     * order uses it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStickyEvent(LocationInfo loc) {
        this.gLoc = loc;
        LogUtil.i("eventbus", "" + loc.getUtcTime() + " lon:" + loc.getLon());
    }
}

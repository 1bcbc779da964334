/*
 * Shows the GNSS solution status once per second from the latest location received over EventBus,
 * and counts the ticks that saw a fixed solution. The confirm button ends collection through
 * GnssLevelPara flags and returns RESULT_PLANE_SET to the caller.
 */
package com.example.gnsslevel.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.LocationInfo;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlatBaseHeightActivity extends BaseActivity {
	private TextView tvGnssStatus;
	/**
	 * Seconds observed with a fixed status; it is never reset while the page is open, so a lost
	 * fix does not clear it.
	 */
	private int gCollectNum;
	private TextView tvCollectModeTip;
	private LocationInfo gCurLoc = new LocationInfo();

	private TextView tvNum;
	private Timer timer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_flat_base_height);
        tvNum = (TextView) findViewById(R.id.tv_collevtCount);
		tvGnssStatus = (TextView) findViewById(R.id.tv_flatModePageGnssStatus);
		tvCollectModeTip = (TextView) findViewById(R.id.tv_collect_mode_tip);
		// The collect-mode tip is shown for any nonzero gCollectMode.
		if (GnssLevelPara.gCollectMode == 0) {
			tvCollectModeTip.setVisibility(View.GONE);
		} else {
			tvCollectModeTip.setVisibility(View.VISIBLE);
		}

		timer = new Timer();
		// First tick after 100 ms, then one each second until onDestroy cancels the timer.
		timer.schedule(task, 100, 1000);
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetStickyEvent(LocationInfo loc) {
		this.gCurLoc = loc;
		LogUtil.i("eventbus", "" + loc.getUtcTime() + " lon:" + loc.getLon());
	}

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// The tick runs on the Timer thread, so view updates are posted to the UI thread.
			FlatBaseHeightActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String status = " ";
					boolean fixStatus = false;
					// Status codes 4 and 6 both count as fixed; 0, 2 and 5 have their own text,
					// and any other code shows the gnss_single text.
					switch (gCurLoc.getStatus()) {
						case 0: {
							status = getResources().getString(R.string.gnss_no);
							fixStatus = false;
							break;
						}
						case 2: {
							status = getResources().getString(R.string.gnss_gdps);
							fixStatus = false;
							break;
						}
						case 4: {
							status = getResources().getString(R.string.gnss_fix);
							fixStatus = true;
							break;
						}
						case 5: {
							status = getResources().getString(R.string.gnss_float);
							fixStatus = false;
							break;

						}
						case 6: {
							status = getResources().getString(R.string.gnss_fix);
							fixStatus = true;
							break;

						}
						default: {
							status = getResources().getString(R.string.gnss_single);
							fixStatus = false;
							break;
						}
					}
					tvGnssStatus.setText(status);
					//如果是固定解，就开始计数
					if (fixStatus == true) {
						// For example, 12 fixed ticks within 15 seconds shows 12.
						gCollectNum++;
					}
					tvNum.setText("" + gCollectNum);
				}
			});


		}
	};

	public void btFlatModePageEnsureClicked(View v) {
		// Both flags are set before returning, so collection is marked as ended rather than
		// started.
		GnssLevelPara.gEndCollect = true;
		GnssLevelPara.gStartCollect = false;
		setResult(WorkActivity.RESULT_PLANE_SET, null);
		finish();
	}

}

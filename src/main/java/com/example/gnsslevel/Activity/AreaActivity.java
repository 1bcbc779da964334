/*
 * Shows the area held in WorkActivity.gArea in a chosen unit, lets the user pick an area-measuring
 * method and a price, and computes a total charge. onCreate reflects SysPara.gAreaMeathed and
 * gAreaUnit in the radio groups and fills the price, area and total fields. The shared listener
 * writes each new choice straight into SysPara and refreshes the tip image and unit labels.
 * btCalcMoneyClicked works only on the typed field values. btAreaPageBackClick parses the price,
 * persists method, unit and price to "paraData" and finishes; since back is swallowed, it is the
 * exit that keeps edits.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.gnsslevel.R;
import com.example.gnsslevel.SysPara;

import java.util.Locale;

public class AreaActivity extends BaseActivity {

    private RadioGroup rgAreaMethed;
    private RadioButton rbRound;
    private RadioButton rbPoint;
    private RadioButton rbAuto;
    private EditText etPrice;
    private EditText etArea;
    private TextView tvTotalMoney;
    private RadioGroup rgAreaUnit;
    private RadioButton rbMu;
    private RadioButton rbHa;
    private RadioButton rbSqure;
    private TextView tvPriceUnit;
    private TextView tvAreaUnit;
    private SharedPreferences gSp;
    private ImageView imTip;

    private float gTotalMoney;

    /**
     * Divisors that turn WorkActivity.gArea into the unit with the same index in gAreaUnit: 0 mu,
     * 1 hectare, 2 the value unchanged as square metres. For example, 6666.7 gives 10.0 mu,
     * 0.66667 ha and 6666.7 m².
     */
    private float gAreaMask[] = {666.67f, 10000f, 1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area);

        rgAreaMethed = findViewById(R.id.rg_areamethed);
        rbRound = findViewById(R.id.rb_round);
        rbPoint = findViewById(R.id.rb_point);
        rbAuto = findViewById(R.id.rb_auto);
        etPrice = findViewById(R.id.et_curPrice);
        etArea = findViewById(R.id.et_curArea);
        tvTotalMoney = findViewById(R.id.tv_totalMoney);
        rgAreaUnit = findViewById(R.id.rg_areaunit);
        rbMu = findViewById(R.id.rb_mu);
        rbHa = findViewById(R.id.rb_ha);
        rbSqure = findViewById(R.id.rb_square);
        tvPriceUnit = findViewById(R.id.tv_curPriceUnit);
        tvAreaUnit = findViewById(R.id.tv_curareaunit);
        imTip = findViewById(R.id.im_areaMethedTip);

        etArea.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Listeners are attached first, so any setChecked below that changes the selection also
        // runs the listener and its SysPara writes.
        rgAreaMethed.setOnCheckedChangeListener(listen);
        rgAreaUnit.setOnCheckedChangeListener(listen);

        // An out-of-range stored method falls back to the round button; setTextToTvTip likewise
        // maps unknown values to the round tip image.
        switch (SysPara.gAreaMeathed) {
            case 0:
                rbRound.setChecked(true);
                break;
            case 1:
                rbPoint.setChecked(true);
                break;
            case 2:
                rbAuto.setChecked(true);
                break;
            default:
                rbRound.setChecked(true);
                break;
        }

        setTextToTvTip(SysPara.gAreaMeathed);
        switch (SysPara.gAreaUnit) {
            case 0:
                rbMu.setChecked(true);
                break;
            case 1:
                rbHa.setChecked(true);
                break;
            case 2:
                rbSqure.setChecked(true);
                break;
            default:
                rbMu.setChecked(true);
                break;
        }
        setTextByUnit(SysPara.gAreaUnit);

        // gAreaUnit must be 0..2 here because it indexes gAreaMask directly. Example: gArea 6666.7
        // and price 100 in mu give 666670 / 666.67 = 1000.0.
        gTotalMoney = WorkActivity.gArea * SysPara.gPrice;

        tvTotalMoney.setText(String.format(Locale.ENGLISH, "%.1f", gTotalMoney / gAreaMask[SysPara.gAreaUnit]));

        etPrice.setText(SysPara.gPrice + "");

        // String concatenation prints the float unrounded, for example 10.0 or 0.66667.
        etArea.setText(WorkActivity.gArea / gAreaMask[SysPara.gAreaUnit] + "");

        gSp = getSharedPreferences("paraData", Context.MODE_PRIVATE);
    }

    /**
     * Every change updates SysPara in memory at once; only btAreaPageBackClick persists the new
     * values.
     */
    private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            if (rgAreaMethed == radioGroup) {
                switch (i) {
                    case R.id.rb_round:
                        SysPara.gAreaMeathed = 0;
                        break;
                    case R.id.rb_point:
                        SysPara.gAreaMeathed = 1;
                        break;
                    case R.id.rb_auto:
                        SysPara.gAreaMeathed = 2;
                        break;
                    default:
                        // An unexpected id resets the method to 0, the round method.
                        SysPara.gAreaMeathed = 0;
                        break;
                }
                setTextToTvTip(SysPara.gAreaMeathed);
            } else if (rgAreaUnit == radioGroup) {
                switch (i) {
                    case R.id.rb_mu:
                        SysPara.gAreaUnit = 0;
                        break;
                    case R.id.rb_ha:
                        SysPara.gAreaUnit = 1;
                        break;
                    case R.id.rb_square:
                        SysPara.gAreaUnit = 2;
                        break;
                    default:
                        SysPara.gAreaUnit = 0;
                        break;
                }
                // Changing the unit relabels and shows the area in the new unit. The total text is
                // not converted.
                setTextByUnit(SysPara.gAreaUnit);
                etArea.setText(WorkActivity.gArea / gAreaMask[SysPara.gAreaUnit] + "");
            }
        }
    };

    /**
     * Uses the typed area and price rather than gArea, and stores neither the typed area nor the
     * result. Area 10 and price 100 show "1000.00" followed by the yuan string. A blank or
     * non-numeric field shows the tip dialog and leaves the total unchanged.
     */
    public void btCalcMoneyClicked(View view) {
        float area, price;
        try {
            area = Float.parseFloat(etArea.getText().toString().trim());
            price = Float.parseFloat(etPrice.getText().toString().trim());
        } catch (NumberFormatException e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.incorrect_num), this);
            return;
        }
        String totalMoney = String.format(Locale.ENGLISH, "%.2f", area * price);
        tvTotalMoney.setText(String.format("%s%s", totalMoney, getResources().getString(R.string.yuan)));
    }

    public void btAreaPageBackClick(View view) {
        // Method and unit are staged first, but if the price fails to parse the method returns
        // before commit. Nothing is then persisted and the screen stays open, while SysPara still
        // holds the new method and unit in memory.
        SharedPreferences.Editor editor = gSp.edit();
        editor.putInt("areaMeathed", SysPara.gAreaMeathed);
        editor.putInt("areaUnit", SysPara.gAreaUnit);
        try {
            SysPara.gPrice = Float.parseFloat(etPrice.getText().toString().trim());
        } catch (NumberFormatException e) {
            WorkActivity.showTipDialog(getResources().getString(R.string.incorrect_num), this);
            return;
        }
        editor.putFloat("price", SysPara.gPrice);
        editor.commit();
        finish();
    }

    /**
     * Chooses the tip image for a method index; 0 and any unknown value use the round-method
     * image.
     */
    private void setTextToTvTip(int meathod) {
        switch (meathod) {
            case 1:
                imTip.setBackground(getResources().getDrawable(R.drawable.areapointtip));
                break;
            case 2:
                imTip.setBackground(getResources().getDrawable(R.drawable.areaautotip));
                break;
            default:
                imTip.setBackground(getResources().getDrawable(R.drawable.arearoundtip));
                break;
        }
    }


    /**
     * Sets the price and area unit labels as a pair so they match each other; an unknown unit
     * falls back to mu, as in onCreate's switch.
     */
    private void setTextByUnit(int unit) {
        switch (unit) {
            case 0:
                tvPriceUnit.setText(getResources().getString(R.string.yuan_per_mu));
                tvAreaUnit.setText(getResources().getString(R.string.mu));
                break;
            case 1:
                tvPriceUnit.setText(getResources().getString(R.string.yuan_per_ha));
                tvAreaUnit.setText(getResources().getString(R.string.ha));
                break;
            case 2:
                tvPriceUnit.setText(getResources().getString(R.string.yuan_per_centiare));
                tvAreaUnit.setText(getResources().getString(R.string.centiare));
                break;
            default:
                tvPriceUnit.setText(getResources().getString(R.string.yuan_per_mu));
                tvAreaUnit.setText(getResources().getString(R.string.mu));
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //可拦截返回键（虚拟键盘也拦截）
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

/*
 * Edits advanced grader settings: the structure chosen in a spinner, the left-right height offset,
 * and the SysPara.gHasTitle flag. onCreate copies the current SysPara values into the widgets.
 * Radio-group changes update row visibility and write gHasTitle at once. The spinner's choice is
 * held only in gCurConfig. The structure and the offset reach SysPara, and all three values reach
 * the "paraData" preferences, only when btAdvanceSetSaveAndBackClick writes them and finishes;
 * since the back key is swallowed, that button is the exit that keeps edits.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.example.gnsslevel.SysPara;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdvanceLevelSettingActivity extends BaseActivity {

    private RadioGroup rgReceiver;
    private RadioButton rbSingle;
    private RadioButton rbDual;
    private RadioGroup rgStripper;
    private RadioButton rbHasStripper;
    private RadioButton rbNoStripper;
    private RadioGroup rgTitle;
    private RadioButton rbNoTitle;
    private RadioButton rbHasTitle;
    private EditText etHeightOff;
    private LinearLayout llStripper;
    private RelativeLayout llHeightOff;
    private Button btTitleCali;
    private Spinner spGraderConfig;

    private int gStripper;
    private int gReciverNum;
    private int gTitle;
    private SharedPreferences gSp;
    private MyAdapter gConfigAdapter;
    private int gCurConfig;

    private List<String> gConfigs = new ArrayList<>();

    /**
     * Background colours for spinner rows: entries 0 and 1 alternate by row parity, and entry 2
     * marks the row of the current configuration.
     */
    private int[] colors = {Color.WHITE, 0xFFBCD8FF, 0xFFFF74CF};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_level_setting);

        rgReceiver = findViewById(R.id.rg_receiverNum);
        rbSingle = findViewById(R.id.rb_singleReceiver);
        rbDual = findViewById(R.id.rb_dualReceiver);
        rgStripper = findViewById(R.id.rg_stripper);
        rbHasStripper = findViewById(R.id.rb_hasStripper);
        rbNoStripper = findViewById(R.id.rb_noStripper);
        rgTitle = findViewById(R.id.rg_title);
        rbNoTitle = findViewById(R.id.rb_noTitle);
        rbHasTitle = findViewById(R.id.rb_hasTitle);
        etHeightOff = findViewById(R.id.et_leftRightHeightOff);
        llStripper = findViewById(R.id.ll_stripper);
        llHeightOff = findViewById(R.id.ll_leftRightHeightOff);
        btTitleCali = findViewById(R.id.bt_title);
        spGraderConfig = findViewById(R.id.sp_graderConfig);

        // Accepts signed integers only, because the field shows the offset times 100: a stored
        // 0.05 shows as "5" and -0.12 as "-12", and %.0f rounds any finer fraction away.
        etHeightOff.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        etHeightOff.setText(String.format(Locale.ENGLISH, "%.0f", SysPara.gLeftRightHeightOffset * 100));

        // Listeners are attached before the title buttons are checked, so the setChecked below can
        // run the listener, which writes the same gHasTitle value back and sets the same button
        // visibility.
        rgReceiver.setOnCheckedChangeListener(listen);
        rgStripper.setOnCheckedChangeListener(listen);
        rgTitle.setOnCheckedChangeListener(listen);

        if (SysPara.gHasTitle) {
            rbHasTitle.setChecked(true);
            btTitleCali.setVisibility(View.VISIBLE);
        } else {
            rbNoTitle.setChecked(true);
            btTitleCali.setVisibility(View.GONE);
        }

        gSp = getSharedPreferences("paraData", Context.MODE_PRIVATE);

        gConfigAdapter = new MyAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast requires MyAdapter's row view to be a TextView.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(30);
                int color;
                // Example with gCurConfig = 1: row 0 gets colors[0 % 2] (white), row 1 gets
                // colors[2], and row 2 gets colors[2 % 2 = 0].
                color = gCurConfig != position ? position % 2 : 2;
                textView.setBackgroundColor(colors[color]);
                return textView;
            }
        };
        spGraderConfig.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Held only in this field; SysPara.gSysStructure takes it on save. Index 1 is the
                // second entry added below, the dual-receiver string, and it is the only index
                // that shows the height-offset row.
                gCurConfig = i;
                if (1 == i)
                    llHeightOff.setVisibility(View.VISIBLE);
                else
                    llHeightOff.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The order of these adds fixes what the indices 0, 1 and 2 stored in gSysStructure mean.
        gConfigs.add(getResources().getString(R.string.single_receiver));
        gConfigs.add(getResources().getString(R.string.dual_receiver));
        gConfigs.add(getResources().getString(R.string.single_receiver_stripper));
        spGraderConfig.setAdapter(gConfigAdapter);
        gConfigAdapter.setDatas(gConfigs);
        // gSysStructure is expected to be 0..2; the resulting selection reaches onItemSelected,
        // which sets gCurConfig and the height-offset visibility.
        spGraderConfig.setSelection(SysPara.gSysStructure);
    }

    private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Receiver changes toggle the stripper and height-offset rows, overriding the
            // spinner's visibility choice until its next selection; stripper changes set only
            // gStripper; title changes write SysPara.gHasTitle immediately rather than on save.
            if (rgReceiver == radioGroup) {
                switch (i) {
                    case R.id.rb_singleReceiver:
                        gReciverNum = 1;
                        llStripper.setVisibility(View.VISIBLE);
                        llHeightOff.setVisibility(View.GONE);
                        break;
                    case R.id.rb_dualReceiver:
                        gReciverNum = 2;
                        llStripper.setVisibility(View.GONE);
                        llHeightOff.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            } else if (rgStripper == radioGroup) {
                switch (i) {
                    case R.id.rb_hasStripper:
                        gStripper = 1;
                        break;
                    case R.id.rb_noStripper:
                        gStripper = 0;
                        break;
                    default:
                        break;
                }
            } else if (rgTitle == radioGroup) {
                switch (i) {
                    case R.id.rb_hasTitle:
                        SysPara.gHasTitle = true;
                        btTitleCali.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rb_noTitle:
                        SysPara.gHasTitle = false;
                        btTitleCali.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public void btTitleCaliClicked(View view) {
        Intent intent = new Intent(this, TitleCaliActivity.class);
        startActivity(intent);
    }

    public void btValvTestClicked(View view) {
        Intent intent = new Intent(this, ValvTestActivity.class);
        startActivity(intent);
    }

    public void btAdvanceSetSaveAndBackClick(View view) {
        SharedPreferences.Editor editor;
        // Stays 0 when the text is empty or not numeric: "" fails to parse, so the saved offset
        // becomes 0.
        float height = 0;
        try {
            height = Float.parseFloat(etHeightOff.getText().toString().trim());
        } catch (Exception e) {

        }
        // Undoes the times-100 display scaling: "5" becomes 0.05.
        SysPara.gLeftRightHeightOffset = height / 100;
        SysPara.gSysStructure = gCurConfig;
        editor = gSp.edit();
        editor.putFloat("leftRightHeightOff", SysPara.gLeftRightHeightOffset);
        editor.putInt("sysStructure", SysPara.gSysStructure);
        editor.putBoolean("hasTitle", SysPara.gHasTitle);
        // commit writes synchronously, so the values are stored before finish runs.
        editor.commit();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Consuming the back event means this screen closes only through a path that calls finish,
     * such as the save button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //可拦截返回键（虚拟键盘也拦截）
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

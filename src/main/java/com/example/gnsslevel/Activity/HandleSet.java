/*
 * Lets the user assign a function to each of eight handle keys and saves the choices. Eight
 * spinners with ids sp_func_1 to sp_func_8 are found by reflection and filled with
 * WorkActivity.gKeyFuncStr, starting at WorkActivity.gKeyFuncIndex. Selection listeners keep
 * gCurFunc up to date, and the save button copies it back to WorkActivity and packs it into one
 * long in SharedPreferences. The Back key is swallowed, so the save button is the only way out.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.gnsslevel.MyAdapter;
import com.example.gnsslevel.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HandleSet extends BaseActivity {
    //存储功能按键的功能数据
    private List<String> gFuncStr=new ArrayList<>();
    //存储当前页面选中的功能id
    private int[] gCurFunc=new int[8];
    //存储该spinner的适配器
    private MyAdapter[] gPadelKeyFuncAdapter=new MyAdapter[8];
    private List<String>gLanguages=new ArrayList<>();
    /**
     * Indexes 0 and 1 stripe the rows that are not selected, and index 2 marks the row currently
     * selected for that spinner.
     */
    private int[] colors={0xFFFFFFFF, 0xFFBCD8FF, 0xFFFF74CF};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_set);

        //获取功能按键下拉框的数据
        for (int i=0;i<WorkActivity.gKeyFuncStr.length;i++){
            gFuncStr.add(WorkActivity.gKeyFuncStr[i]);
        }



        //获取功能按键设置的spinner显示实例
        Field field=null;
        int spinnerId=0;
        for (int i=0;i<8;i++){
            try {
                // Looks up ids by name instead of listing eight R.id constants. If a name is
                // missing, spinnerId falls back to 0.
                field = R.id.class.getField("sp_func_" +(i+1));
                spinnerId=field.getInt(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                spinnerId=0;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                spinnerId=0;
            }
            Spinner spinner=(Spinner)findViewById(spinnerId);

            //配置适配器
            int curIndex=i;
            gPadelKeyFuncAdapter[i]=new MyAdapter(this){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    TextView v = (TextView) super.getView(position, convertView, parent);
                    //设置文字居中
                    v.setGravity(Gravity.CENTER);
                    //设置文字大小
                    v.setTextSize(30);
                    //背景颜色：选中项单独着色，其余隔行交替
                    int colorindex=2;
                    // Example: with position 3 selected, row 3 gets colors[2], row 4 gets
                    // colors[0] and row 5 gets colors[1].
                    if (gCurFunc[curIndex]!=position){
                        colorindex=position%2;
                    }
                    v.setBackgroundColor(colors[colorindex]);
                    return v;

                }
            };

            //设置显示监听
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //当我选择一个Item的时候，表示当前选择的是哪一个item
                    gCurFunc[curIndex]=position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });


            spinner.setAdapter(gPadelKeyFuncAdapter[i]);
            // The adapter's data is set after setAdapter, and the initial selection is set after
            // that, so the position refers to a filled list.
            gPadelKeyFuncAdapter[i].setDatas(gFuncStr);
            //设置初值
            spinner.setSelection(WorkActivity.gKeyFuncIndex[i]);
        }

    }

    public void btHandleSetPageSaveAndBackClick(View view){
        long keyFuncs=0;
        for (int i=0;i<8;i++){
            WorkActivity.gKeyFuncIndex[i]=gCurFunc[i];
            // Each key takes a 4-bit field, with key 1 in the top bits. For example, key 1 = 2 and
            // key 2 = 5 give 0x25000000, so an index only fits if it is below 16.
            keyFuncs|=gCurFunc[i]<<(28-4*i);
        }
        SharedPreferences.Editor editor = getSharedPreferences("paraData", Context.MODE_PRIVATE).edit();
        editor.putLong("padelFunc",keyFuncs);
        // commit writes synchronously, so the value is stored before finish() returns to the
        // caller.
        editor.commit();

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Consuming Back means unsaved choices cannot be dropped by that key; only the save
        // handler closes the page.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);

    }
}

/*
 * A two-page editor for tool width and tool offset, with an on-screen keypad. Digit buttons bt_0
 * to bt_9, found by reflection, add characters to one EditText, and the dot and delete handlers
 * change it. Moving between pages with Previous or Next, or saving, first runs dealPara, which
 * parses and range-checks the text and writes it into SysPara. Navigation stops if that check
 * fails. dealLabel then loads the other page's icon, title, value and buttons. Save writes width,
 * offset and side flag to SharedPreferences and closes; Back is swallowed.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.gnsslevel.R;
import com.example.gnsslevel.SysPara;
import com.example.gnsslevel.Util.Utils;

import java.lang.reflect.Field;
import java.util.Locale;

public class ImplementActivity extends BaseActivity {
    //Button:前一项
    private Button btHeaderPrevios;
    //Button:后一项
    private Button btHeaderNext;
    //Button:左右设置
    private Button btSwitchLeftRight;
    //EditText:数值
    private EditText etItemValue;
    //ImageView:图标
    private ImageView ivHeaderItemImage;
    //TextView:标题
    private TextView tvHeaderItemTitle;
    //参数编号
    private int gItemIndex;
    //参数项数量
    private final int gItemCount=2;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_implement);

        this.context=this;

        this.ivHeaderItemImage=(ImageView)findViewById(R.id.im_headerItemimage);
        this.tvHeaderItemTitle=(TextView)findViewById(R.id.tv_headerTitle);
        this.etItemValue=(EditText)findViewById(R.id.et_headerItemValue);
        this.btHeaderNext=(Button)findViewById(R.id.bt_headerNext);
        this.btHeaderPrevios=(Button)findViewById(R.id.bt_headerPrevios);
        this.btSwitchLeftRight=(Button)findViewById(R.id.bt_leftOrRight);

        //显示当前值
        this.etItemValue.setText(String.format(Locale.ENGLISH,"%.2f",SysPara.gToolWidth));
        //设置按钮状态
        setButttonTest();
        //获取所有按钮控件
        int buttonId=0;
        Field field=null;
        // The ten keypad digits map to view ids bt_0 to bt_9. Each listener captures its own digit
        // through finalI.
        for (int i=0;i<10;i++) {
            int finalI = i;
            try {
                field = R.id.class.getField("bt_" +i);
                buttonId=field.getInt(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                buttonId=0;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                buttonId=0;
            }
            Button bt = (Button)findViewById(buttonId);

            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds the digit to the trimmed text, so pressing 1, dot, 5 builds "1.5".
                    String s= etItemValue.getText().toString().trim()+ finalI;
                    etItemValue.setText(s);
                }
            });
        }



    }

    /**
     * Works on the page index given, not the page on screen, so callers pass gItemIndex before
     * changing it.
     */
    private boolean dealPara(int i){
        String s=etItemValue.getText().toString().trim();
        float f=0;
        try {
            f=Float.parseFloat(s);
        }
        catch (Exception e){
            WorkActivity.showTipDialog(getResources().getString(R.string.incorrect_num),this);
            return false;
        }
        switch (i){
            case 0:
                // Width must fall within 0.01–50 as checked by Utils.isParaValid; if it fails,
                // SysPara is left unchanged.
                if (!Utils.isParaValid(f,0.01f,50.0f,this,getResources().getString(R.string.tool_width))){
                    return false;
                }
                SysPara.gToolWidth=f;
                break;
            case 1:
                if (!Utils.isParaValid(f,0.0f,50.0f,this,getResources().getString(R.string.tool_off))) {
                    return false;
                }
                //赋值
                SysPara.gToolOff=f*(SysPara.gToolOffIsLeft==0?1:-1);
                break;
        }
        return true;
    }

    private void setEditorTextLength(EditText editView,int length){
        ViewGroup.LayoutParams layoutParams=editView.getLayoutParams();
        // LayoutParams width is in pixels; the width page uses 300 and the offset page 200.
        layoutParams.width= length;
        editView.setLayoutParams(layoutParams);
    }

    private void dealLabel(int i){

        switch (i){
            case 0:
                this.ivHeaderItemImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.headerwidth));
                this.tvHeaderItemTitle.setText(getResources().getString(R.string.tool_width));
                this.etItemValue.setText(String.format(Locale.ENGLISH,"%.2f",SysPara.gToolWidth));
                // Each page shows only the button that leads away from the end: page 0 shows Next
                // and page 1 shows Previous, plus the left/right toggle.
                btHeaderPrevios.setVisibility(View.GONE);
                btHeaderNext.setVisibility(View.VISIBLE);
                btSwitchLeftRight.setVisibility(View.GONE);

                setEditorTextLength(etItemValue,300);
                break;
            case 1:
                this.ivHeaderItemImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.headeroff));
                this.tvHeaderItemTitle.setText(getResources().getString(R.string.tool_off));
                // The offset is shown as a magnitude because the side is chosen with the toggle
                // button, not with a minus sign.
                this.etItemValue.setText(String.format(Locale.ENGLISH,"%.2f",Math.abs(SysPara.gToolOff)));
                btHeaderPrevios.setVisibility(View.VISIBLE);
                btHeaderNext.setVisibility(View.GONE);
                btSwitchLeftRight.setVisibility(View.VISIBLE);
                setEditorTextLength(etItemValue,200);
                break;
        }

    }

    public void btHeaderPreverseClick(View view){
        //处理数据
        if (!dealPara(gItemIndex)){
            return;
        }
        gItemIndex--;
        // Going back from page 0 wraps to page gItemCount-1, which is 1.
        if (gItemIndex<0){
            gItemIndex=gItemCount-1;
        }
        //处理标签
        dealLabel(gItemIndex);
    }

    public void btHeaderNextClick(View view){
        //处理数据
        if (!dealPara(gItemIndex)){
            return;
        }
        gItemIndex++;
        if (gItemIndex>gItemCount-1){
            gItemIndex=0;
        }
        dealLabel(gItemIndex);
    }

    public void btHeaderDotClick(View view){
        String s= this.etItemValue.getText().toString().trim()+ ".";
        this.etItemValue.setText(s);
    }

    public void btHeaderDelClick(View view){
        String s= this.etItemValue.getText().toString().trim();
        // With empty text there is nothing to remove, and substring would be out of range.
        if (s.length()<1){
            return;
        }
        this.etItemValue.setText(s.substring(0,s.length()-1));
    }

    private void setButttonTest(){
        if (SysPara.gToolOffIsLeft!=1){
            this.btSwitchLeftRight.setText(getResources().getString(R.string.left));
        }
        else{
            this.btSwitchLeftRight.setText(getResources().getString(R.string.right));
        }
    }

    public void btSwitchLeftRightClicked(View view){
        // Flips the flag between 0 and 1 and relabels the button; gToolOff's sign is updated on
        // the next dealPara for page 1.
        SysPara.gToolOffIsLeft=1-SysPara.gToolOffIsLeft;
        setButttonTest();

    }

    public void btHeaderParaSaveAndBackClick(View view){
        // Validates and stores the page on screen first, so a bad entry blocks saving and closing.
        if (!dealPara(gItemIndex)){
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences("paraData", Context.MODE_PRIVATE).edit();
        editor.putFloat("toolWidth", SysPara.gToolWidth);
        editor.putFloat("toolOff", SysPara.gToolOff);
        editor.putInt("toolOffIsLeft", SysPara.gToolOffIsLeft);
        editor.commit();

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);

    }
}

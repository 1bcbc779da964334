/*
 * Settings menu page where each button handler opens one settings screen through an explicit
 * Intent, and the page stays underneath so the user returns to it. The field entry is the
 * exception: it also finishes this page. The back key is consumed, so the exit button is the
 * page's only way out.
 */
package com.example.gnsslevel.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.example.gnsslevel.R;

public class SettingItemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_item);
    }

    public void btSettingItemPageBackClick(View v)
    {
        finish();
    }
    public void onbtWorkSetClicked(View v)
    {
        Intent it=new Intent(SettingItemActivity.this,FieldActivity.class);
        startActivity(it);
        // Finishing here means leaving the field screen does not come back to this menu, unlike
        // the other entries.
        finish();
    }
    public void onImplementSettingClicked(View v)
    {
        Intent it=new Intent(SettingItemActivity.this,ImplementActivity.class);
        startActivity(it);
    }
    public void onbtPioltSetClicked(View v)
    {
        Intent it=new Intent(SettingItemActivity.this,PioltParaActivity.class);
        startActivity(it);
    }
    public void onbtSysSetClicked(View v)
    {
        Intent it=new Intent(SettingItemActivity.this,SystemSettingActivity.class);
        startActivity(it);
    }

    public void onbtLevelSetClicked(View v)
    {
        Intent it=new Intent(SettingItemActivity.this,LevelSettingActivity.class);
        startActivity(it);
    }

    public void onbtAreaSetClicked(View v)
    {
        Intent it=new Intent(SettingItemActivity.this,AreaActivity.class);
        startActivity(it);
    }

    public void onbtCarSetClicked(View v)
    {
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // swallow the back key so this page can only be left via its buttons
        if( event.getKeyCode()==KeyEvent.KEYCODE_BACK)
        {
            // Both the down and the up event of the back key are consumed, so no default back
            // handling runs.
            return  true;
        }
        return super.dispatchKeyEvent(event);
    }
}

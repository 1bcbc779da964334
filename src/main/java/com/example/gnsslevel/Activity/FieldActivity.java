/*
 * Shows the AB-line works saved in the local database and lets the user start a new work, reopen
 * or delete a saved one, fetch a shared work by code, or create a share code for one. query reads
 * DBManager into abLineWorks and builds the gWorkList text rows in the same order, so the list
 * position held in gCurIndex indexes both lists. The new, apply and exit buttons finish the
 * activity after setting static flags on WorkActivity or a result code. Selecting a row rebuilds
 * the adapter so that the selected row is highlighted.
 */
package com.example.gnsslevel.Activity;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.gnsslevel.Database.ABLineWork;
import com.example.gnsslevel.Database.DBManager;
import com.example.gnsslevel.GnssLevelPara;
import com.example.gnsslevel.IgetShareCode;
import com.example.gnsslevel.IgetShareWorkInfo;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.RoundCornerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FieldActivity extends BaseActivity {
    private DBManager gWorkMg;
    /**
     * Work records in query order; their positions match the gWorkList rows and gCurIndex.
     */
    List<ABLineWork> abLineWorks;

    private Context context;
    private ListView lvHistory;

    /**
     * -1 means no row is chosen; delete, apply and share-code all check it first.
     */
    private int gCurIndex = -1;
    private int[] colors = {0xffffffff, 0xffbcd8ff, 0xffff74cf};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_field);
        context = this;
        lvHistory = (ListView)findViewById(R.id.lv_history);
        gWorkMg = new DBManager(this);
        lvHistory.setOnItemClickListener(onItemClickListener);
        // If the query throws, the exception is dropped and gWorkList stays the empty list from
        // its initialiser, leaving the list view without an adapter.
        try{
            gWorkList = query();
        }catch(Exception ex){
        }

    }

    public void btNewClick(View v){
        // Only a static flag on WorkActivity is set before closing; no result code is set here.
        WorkActivity.gShouldStartNewWork = true;
        finish();
    }
    public void btDeleteClick(View v){
        if(gCurIndex < 0){
            WorkActivity.showTipDialog(getResources().getString(R.string.no_any_item), this);
            return;
        }

        // The record is taken from abLineWorks at the highlighted row, and the two line up because
        // both lists come from the same query.
        ABLineWork work = abLineWorks.get(gCurIndex);
        delete(work);
        // The requery rebuilds both abLineWorks and gWorkList from the database and resets the
        // adapter.
        gWorkList = query(); //重新查询，刷新视图
    }

    public void btApplyClick(View v){
        if(gCurIndex < 0){
            WorkActivity.showTipDialog(getResources().getString(R.string.no_any_item), this);
            return;
        }
        // The list position is passed on as the work index, so it refers to the order in which
        // query returned the works.
        WorkActivity.gOldWorkIndex = gCurIndex;
        WorkActivity.gContinueOldWork = true;
        LogUtil.i("oldwork","gContinueOldWork: " + WorkActivity.gContinueOldWork );
        finish();
    }

    public void btExitClick(View v){
        // Only exit sets a result code; the other closing buttons rely on the static flags.
        setResult(WorkActivity.RESULT_FIELD_EXIT, null);
        finish();
    }
    /**
     * Row texts shown in the list; replaced on each query and reused by the item listener to
     * rebuild the adapter.
     */
    ArrayList<Map<String, String>> gWorkList = new ArrayList<>();
    public ArrayList<Map<String, String>>query() {
        abLineWorks = gWorkMg.query();
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (ABLineWork work : abLineWorks) {
            Map<String, String> map = new HashMap<String, String>();

            // Area is divided by 666.67 and printed to two decimals in the mu unit, so an area of
            // 1333.34 gives "2.00"; Locale.ENGLISH keeps the decimal separator a dot.
            String info = work.name + " "
            + work.startTime + "--" + work.endTime + "  "
            + getResources().getString(R.string.area)+"："+
                    String.format(Locale.ENGLISH, "%.2f", work.area / 666.67f) + getResources().getString(R.string.mu);

            map.put("info", info);

            list.add(map);
        }
        // The view is refreshed here as well as returned, so callers need only assign the result.
        refreshListView(list); //显示查询到的内容
        return list;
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
                // Same colouring as on the goods page: with row 1 selected, row 0 gets colors[0],
                // row 1 colors[2] and row 2 colors[0].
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
        lvHistory.setAdapter(adapter);
    }

    //删除一个工况
    private void delete(ABLineWork work) {
        // Deletion order is the database first, then the in-memory entry at gCurIndex, and only
        // then is the index reset, because the removal needs it.
        gWorkMg.delete(work);
        abLineWorks.remove(gCurIndex);
        // Reset so that no row is highlighted and the buttons require a new choice.
        gCurIndex = -1;

    }

    public void queryTheCursor() {
        // Binds database rows directly through a cursor instead of the map list; the wrapper
        // rewrites the "info" column as the "age" value, then " years old, ", then the stored
        // text.
        Cursor c = gWorkMg.queryTheCursor();
        startManagingCursor(c);//让Activity管理游标的生命周期
        CursorWrapper wrapper = new CursorWrapper(c) {
            @Override
            public String getString(int columnIndex) {
                //intercept the column
                String columnName = getColumnName(columnIndex);
                if (columnName.equals("info")) {
                    int age = getInt(getColumnIndex("age"));
                    return age + " years old, " + super.getString(columnIndex);
                }
                return super.getString(columnIndex);
            }
        };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_2, wrapper,
                new String[]{"name", "info"}, new int[]{
                android.R.id.text1, android.R.id.text2});
        ListView lvs = (ListView) findViewById(R.id.lv_history);
        lvs.setAdapter(adapter);
    }

    public void btOnlineWorkClick(View view) {
        // Without a valid system state the share-code dialog is not opened.
        if (WorkActivity.gIsSystemValid == false) {
            WorkActivity.showTipDialog(getResources().getString(R.string.auth_expire), context);
            return;
        }
        //显示对话框，输入密码，有密码联网获取客户信息，失败立即给显示提示。成功了，更新
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_password, null);
        final RoundCornerDialog dialog = new RoundCornerDialog(context, 0, 0, dialogView, R.style.RoundCornerDialog);

        dialog.show();
        // Outside taps do not close the dialog; key handling is delegated to
        // WorkActivity.keylistener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(WorkActivity.keylistener);
        //得到当前对话框的布局界面里定义的控件（TextView,EditText....）
        final EditText etPassword = (EditText) dialogView.findViewById(R.id.et_password);
        TextView tvConfirm = (TextView) dialogView.findViewById(R.id.tv_logout_confirm);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_logout_cancel);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_passTitle);
        // Input is restricted to numeric entry with the decimal flag.
        etPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        tvTitle.setText(getResources().getString(R.string.input_share_code));

        //设置按钮的事件监听
        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are trimmed before the code is sent.
                String shareCode = etPassword.getText().toString().trim();
                //联网获取信息，并更新平地参数
                WorkActivity.getShareWorkInfo(shareCode, new IgetShareWorkInfo() {
                    @Override
                    public void onGetShareWorkInfo(String workUid, List<Double> flat, String userId, String startTime, String endTime, String lastEdit, String coord) {
                        String tip = getResources().getString(R.string.get_share_work_info_success);
                        WorkActivity.showTipDialog(tip, context);
                        // Flat parameters come from fixed positions in the returned list: 0, 1 and
                        // 2 go to gFlatA, gFlatB and gFlatC, 4 to the average height, and 5 to the
                        // mode, cast to byte so that 2.0 becomes 2; the list must hold at least
                        // six values.
                        GnssLevelPara.gFlatMode = (byte) (flat.get(5) + 0);
                        GnssLevelPara.gFlatA = flat.get(0);
                        GnssLevelPara.gFlatB = flat.get(1);
                        GnssLevelPara.gFlatC = flat.get(2);
                        GnssLevelPara.gAverageHeight = flat.get(4);
                        // The flag records that an online work was chosen, and finishing returns
                        // control to the caller.
                        WorkActivity.gHasSelectedOnlieWork = true;
                        finish();//关闭history界面
                    }

                    @Override
                    public void onGetShareWorkInfoFail(String error) {
                        WorkActivity.showTipDialog(error, context);
                    }

                });
                // The dialog closes right after the request is started, so the result appears in a
                // separate tip dialog.
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a tip and returns false when no row is chosen; callers stop on false.
     */
    private boolean checkSelectIndex(){
        if(gCurIndex<0){
            //显示提示信息，选择一个
            String tip = getResources().getString(R.string.select_one_work);
            WorkActivity.showTipDialog(tip,this);
            return false;
        }
        return true;
    }
    public void btGenerateShareCodeClick(View view) {
        if(checkSelectIndex()== false){
            return;
        }
        ABLineWork work = abLineWorks.get(gCurIndex);
        LogUtil.i("getShareinfo", "uid: " + work.uid);
        // The request sends the device serial number together with the chosen work's uid.
        WorkActivity.getShareCode(WorkActivity.gSerialNumber, work.uid, new IgetShareCode() {
            @Override
            public void onGetShareCode(String shareCode) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View dialogView = inflater.inflate(R.layout.dialog_two_btn, null);
                final RoundCornerDialog dialog = new RoundCornerDialog(context, 0, 0, dialogView, R.style.RoundCornerDialog);

                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(WorkActivity.keylistener);
                //得到当前对话框的布局界面里定义的控件（TextView,EditText....）
                TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_tipTitle);
                TextView tvMessage = (TextView) dialogView.findViewById(R.id.tv_message);
                TextView tvConfirm = (TextView) dialogView.findViewById(R.id.tv_logout_confirm);
                TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_logout_cancel);
                // Only the confirm button is left, so the dialog acts as a one-button display of
                // the code.
                tvCancel.setVisibility(View.GONE);
                tvTitle.setText(getResources().getString(R.string.share_code));
                tvMessage.setText(shareCode);
                // The code is shown enlarged, at text size 30, in a distinct colour.
                tvMessage.setTextColor(0xFFffd700);
                tvMessage.setTextSize(30f);
                tvConfirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }

            @Override
            public void onGetShareCodeError(String error) {
                // The error text from the callback is shown as it is.
                WorkActivity.showTipDialog(error,context);
           }
        });
    }
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Drawable selector = getResources().getDrawable(R.drawable.red);//背景色
            lvHistory.setSelector(selector);
            gCurIndex = position;
           // Rebuilding with gWorkList makes getView repaint using the new gCurIndex.
           refreshListView(gWorkList);//通知列表视图更新显示
        }

    };
}

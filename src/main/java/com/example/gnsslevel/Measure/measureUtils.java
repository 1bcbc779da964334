/*
 * Builds a 0.5 m elevation grid from surveyed points and sorts its cells by how far they sit from
 * a reference plane, showing progress in a dialog. calcFieldElv starts a worker that finds the
 * bounding box of collectList, bins points into cells, computes height statistics, fills empty
 * cells through Utils.idwInterpolate and then runs calcInterface. calcEarthVolum runs
 * calcInterface again on the fieldElvList left by a previous calcFieldElv and reports the summed
 * volume. Both workers reach the UI only through mHandler messages, which update the dialog's step
 * text and progress bar and call the MeasureComplete callbacks. drawBitmap paints the classified
 * runs that calcInterface stores in gTotalCover.
 */
package com.example.gnsslevel.Measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.R;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.My3DPoint;
import com.example.gnsslevel.Util.MyMath;
import com.example.gnsslevel.Util.MyPoint;
import com.example.gnsslevel.Util.RoundCornerDialog;
import com.example.gnsslevel.Util.Utils;
import com.example.gnsslevel.Util.vec2;
import com.example.gnsslevel.Util.vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class measureUtils {

    /**
     * The worker reads easting and northing as grid coordinates and the heading field as the
     * height, and it needs at least 3 entries.
     */
    public List<vec3> collectList = new ArrayList<>();//仪高控制之后:X,Y,Z分别对应，N,E,H。
    /**
     * Rebuilt on each run; entries whose cell index comes out negative are left out.
     */
    private List<My3DPoint> collectPixeList = new ArrayList<>();//由采集列表计算出来的，以和场地大小相对应的像素网格之中。
    private List<MyPoint> boundaryPixeList = new ArrayList<>();//由边界列表计算出来的，以和场地大小相对应的像素网格之中。
    /**
     * Holds one entry per cell, xNum * yNum in all, in x-major order, with z set to the binned or
     * interpolated height.
     */
    private List<My3DPoint> fieldElvList = new ArrayList<>();//由采集列表计算出来的，以和场地大小相对应的像素网格之中。
    public List<List<vec2>> gCoverage = new ArrayList<>();//存储的是覆盖区域

    /**
     * gCurCover has a single key, the judgement 1 to 5, mapped to the cells of one run;
     * gTotalCover keeps the runs in the order they were opened.
     */
    public SparseArray<List<MyPoint>> gCurCover = new SparseArray<>();
    public List<SparseArray<List<MyPoint> > > gTotalCover = new ArrayList<>();
    /**
     * Set only when both spans are non-zero, so a failed run leaves the previous grid size in
     * place.
     */
    private int gMaxX = 0;//像素点范围
    private int gMaxY = 0;
    private float gOringenX = 0.0f;//网格原点坐标
    private float gOringenY = 0.0f;
    private float gAverageHeight = 0.0f;//网格中，平均高程值
    private float gMaxHeight = 0.0f;
    private float gMinHeight = 0.0f;
    /**
     * Assigned from MyMath.getModalNums on the sorted heights; null until the first run gets that
     * far.
     */
    private List<Float> gModHeight;//众数
    private float gVarHeight = 0.0f;//方差

    /**
     * Message codes posted from the worker threads to mHandler.
     */
    private static final int GRID_POINTS = 2, INTERPOLATION = 3,
            ELEVATION_STATISTIC = 4, POINT_ERROR = 5, NO_COLLECT = 6, CALC_UPDATE = 7,
            CALC_OVER = 8, NO_BOUNDARY = 9, CALC_volume_OVER = 10;
    private float     gFlatPA = 0.0f;
    private float     gFlatPB = 0.0f;
    private float     gFlatPC = 0.0f;
    /**
     * gTotalOff sums the height offsets of the cells now in gTempCover; gLastKey is the judgement
     * of the last closed group, and its starting value 0 matches no judgement, so the first group
     * always opens a new run.
     */
    private float     gTotalOff = 0.0f;
    private int       gLastKey = 0;

    private Context mContext;
    RoundCornerDialog gAlertDialog = null;
    private ProgressBar mProgress;
    private TextView tvStep;
    /**
     * Percentage written by a worker and read by mHandler on CALC_UPDATE.
     */
    private int progress;
    private MeasureComplete measureComplete;

    public measureUtils(Context mContext, MeasureComplete measureComplete) {
        this.mContext = mContext;
        this.measureComplete = measureComplete;
    }
    public int getgMaxX() {
        return gMaxX;
    }

    public int getgMaxY() {
        return gMaxY;
    }

    public float getgOringenX() {
        return gOringenX;
    }

    public float getgOringenY() {
        return gOringenY;
    }

    public void setgAverageHeight(float gAverageHeight) {
        this.gAverageHeight = gAverageHeight;
    }

    public void setgFlatPA(float gFlatPA){
        this.gFlatPA = gFlatPA;
    }

    public void setgFlatPB(float gFlatPB){
        this.gFlatPB = gFlatPB;
    }

    public void setgFlatPC(float gFlatPC){
        this.gFlatPC = gFlatPC;
    }

    public List<My3DPoint> getFieldElvList() {
        return fieldElvList;
    }

    public float getgMaxHeight() {
        return gMaxHeight;
    }

    public float getgMinHeight() {
        return gMinHeight;
    }

    public List<Float> getgModHeight() {
        return gModHeight;
    }

    public float getgVarHeight() {
        return gVarHeight;
    }

    /**
     * Cell index = floor((coordinate - origin) / gScale), and a cell maps back to origin + index *
     * gScale metres.
     */
    private float gScale = 0.5f; //一个像素代表0.5米

    public void calcFieldElv(){

        startCalcThread();

        // The cancel label stops the worker and drops what it has posted, then dismisses the dialog.
        View view = View.inflate(mContext, R.layout.progress, null);
        gAlertDialog  = new RoundCornerDialog(mContext, 0, 0, view,R.style.RoundCornerDialog);
        gAlertDialog.setCanceledOnTouchOutside(false);//false  不能取消
        gAlertDialog.setOnKeyListener(WorkActivity.keylistener);

        TextView tvCancel = view.findViewById(R.id.tv_download_cancel);
        mProgress = view.findViewById(R.id.progress);
        tvStep = view.findViewById(R.id.tv_step);
        gAlertDialog.show();

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interrupts are seen only by the checks in the interpolation loop and in
                // calcInterface. An interrupted calcInterface breaks out but run still posts
                // CALC_OVER. join waits for that post, so the removeCallbacksAndMessages call
                // below drops it and no late message acts on the dismissed dialog.
                calcThread.interrupt();
                try {
                    calcThread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag on the UI thread instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
                mHandler.removeCallbacksAndMessages(null);
                gAlertDialog.dismiss();
            }
        });

    }
    private Thread calcThread;
    private void startCalcThread(){
        calcThread = new Thread(calcRunnable);
        calcThread.start();
    }
    private Runnable calcRunnable = new Runnable() {
        @Override
        public void run() {

            // Fewer than 3 points posts NO_COLLECT and ends the worker before any shared state is
            // touched.
            if(collectList.size() < 3) {
                mHandler.sendEmptyMessage(NO_COLLECT);
                return;
            }

            mHandler.sendEmptyMessage(GRID_POINTS);
            collectPixeList.clear();

            //计算地块的左下角，右上角坐标
            float origin_x, origin_y, max_x, max_y;
            // The bounding box starts from the first point and widens over the rest; its minimum
            // corner becomes the grid origin.
            origin_x = (float) collectList.get(0).easting;
            origin_y = (float) collectList.get(0).northing;
            max_x = (float) collectList.get(0).easting;
            max_y = (float) collectList.get(0).northing;
            for(int i = 1; i < collectList.size(); i++){
                if(origin_x > collectList.get(i).easting) {
                    origin_x = (float) collectList.get(i).easting;
                }
                if(origin_y > collectList.get(i).northing) {
                    origin_y = (float) collectList.get(i).northing;
                }
                if(max_x < collectList.get(i).easting) {
                    max_x = (float) collectList.get(i).easting;
                }
                if(max_y < collectList.get(i).northing) {
                    max_y = (float) collectList.get(i).northing;
                }
            }
            gOringenX = origin_x;
            gOringenY = origin_y;
            LogUtil.i("measureUtil", String.format("origenX:%.3f, origenY:%.3f, maxX:%.3f, maxY:%.3f",
                    gOringenX, gOringenY, max_x, max_y));
            //将三维坐标转化到以像素表示的二维网格坐标上去
            int xNum = (int) Math.floor((max_x - gOringenX) / gScale) + 1;
            // A cell covers [k, k+1) pixels, so the grid takes floor + 1 cells and the maximum
            // falls in the last one. A 10.2 m span at 0.5 m per pixel gives floor(20.4) + 1 = 21
            // cells, a 10 m span 21 too.
            int yNum = (int) Math.floor((max_y - gOringenY) / gScale) + 1;



            // If all points share an easting or a northing, a span is 0 and no grid can be built.
            if((max_x != gOringenX) && (max_y != gOringenY)){
                gMaxX = xNum;
                gMaxY = yNum;
            }else {
                mHandler.sendEmptyMessage(POINT_ERROR);
                return;
            }
            LogUtil.i("measureUtil", String.format("xNum:%d, yNum:%d, aver:%.3f",xNum, yNum, gAverageHeight));


            //统计高程，以找出最大最小值、众数、方差
            float[] heightArr = new float[collectList.size()];
            // Max and min start from the first height; the loop below also visits index 0, which
            // is harmless.
            gMaxHeight = (float) collectList.get(0).heading;
            gMinHeight = (float) collectList.get(0).heading;
            for(int i = 0; i < collectList.size(); i++)
            {
                // A point goes to the cell it lies in, so one at max_x or max_y lands in the last
                // cell.
                int temp_easting = (int) Math.floor((collectList.get(i).easting - gOringenX) / gScale);
                int temp_northing = (int) Math.floor((collectList.get(i).northing - gOringenY) / gScale);
                // Float rounding of the origin can put a point just below it, giving index -1, so
                // such points are not binned.
                if((0 <= temp_easting) && (0 <= temp_northing)){//点位在区域内
                    collectPixeList.add(new My3DPoint(temp_easting, temp_northing, (float) collectList.get(i).heading));
                }

                heightArr[i] = (float) collectList.get(i).heading;

                //找最小、最大值
                gMaxHeight = gMaxHeight < heightArr[i] ? heightArr[i] : gMaxHeight;
                gMinHeight = gMinHeight > heightArr[i] ? heightArr[i] : gMinHeight;
            }

            // Sorting happens after max and min are found, so only the mode and variance see the
            // sorted order.
            Arrays.sort(heightArr);
            //找出众数
            gModHeight = MyMath.getModalNums(heightArr);
            //方差
            gVarHeight = MyMath.getVariance(heightArr);


            mHandler.sendEmptyMessage(INTERPOLATION);
            // p is passed to Utils.idwInterpolate together with the grid and gAverageHeight.
            float p = 2.0f;
            float[][] points = new float[xNum][yNum];
            for(int x = 0; x < xNum; x++)//初始化
            {
                for(int y = 0; y < yNum; y++)
                {
                    // Every cell starts at Utils.gInvalidHeight, which marks it empty; cells still
                    // at or below that value after binning are interpolated.
                    points[x][y] = Utils.gInvalidHeight;
                }
            }
            for(int i = 0; i < collectPixeList.size(); i++)
            {
                // When two points fall in the same cell, the later point in collectList overwrites
                // the earlier one.
                if((collectPixeList.get(i).x < xNum) && (collectPixeList.get(i).y < yNum))
                {
                    points[collectPixeList.get(i).x][collectPixeList.get(i).y] = collectPixeList.get(i).z;
                }
            }
            fieldElvList.clear();
            for(int x = 0; x < xNum; x++){
                for(int y = 0; y < yNum; y++){
                    // Checked per cell; returning here skips calcInterface and CALC_OVER, leaving
                    // fieldElvList partly filled.
                    if(Thread.currentThread().isInterrupted()) return;
                    if(points[x][y] <= Utils.gInvalidHeight)
                    {
                        // The result is written back into points, so cells visited later pass a
                        // grid to idwInterpolate that already contains this value.
                        points[x][y] = Utils.idwInterpolate(x, y, points, p, gAverageHeight);
                    }
                    fieldElvList.add(new My3DPoint(x, y, points[x][y]));
                }
                // Counts completed columns, so it never reaches 100: with xNum = 21, column 10
                // gives 10*100/21 = 47 and the last column 95.
                progress = x * yNum * 100 / (xNum * yNum);
                mHandler.sendEmptyMessage(CALC_UPDATE);
            }



            LogUtil.i("measureUtil", String.format("aver:%.3f", gAverageHeight));
            // Zero slopes make the plane horizontal at gAverageHeight; the returned volume is
            // dropped here and only the runs in gTotalCover are kept.
            calcInterface(0, 0, gAverageHeight);
            mHandler.sendEmptyMessage(CALC_OVER);
        }
    };


    /**
     * Collects cells until three have gathered, then they are classified together.
     */
    private List<MyPoint> gTempCover = new ArrayList<>();

    /**
     * Evaluates the plane z = p_a * E + p_b * N + p_c at each cell's real coordinates and takes
     * the cell height minus that value. Volume sums offset * 0.25 m², so cells above and below the
     * plane cancel: two cells at +0.2 and -0.2 give 0. Every three cells form a group whose mean
     * offset picks a judgement.
     */
    private float calcInterface(float p_a, float p_b, float p_c){

        float volume = 0.0f;
        float unitArea = gScale * gScale;


        int arrayNum = fieldElvList.size();
        mHandler.sendEmptyMessage(ELEVATION_STATISTIC);
        for(int i = 0; i < arrayNum; i++)
        {
            if(Thread.currentThread().isInterrupted()) break;
            // origin + index * gScale is the cell's lower-left corner in metres, not its centre.
            float tempHeight = (gOringenX + fieldElvList.get(i).x * gScale) * p_a + (gOringenY + fieldElvList.get(i).y * gScale) * p_b + p_c;

            float heightOff = fieldElvList.get(i).z - tempHeight;
            volume += heightOff * unitArea;

            gTotalOff += heightOff;
            LogUtil.i("measureUtil", String.format("heightOff:%.3f, gTotalOff:%.3f",heightOff, gTotalOff));
            gTempCover.add(new MyPoint(fieldElvList.get(i).x, fieldElvList.get(i).y));
            int pixelCount = gTempCover.size();


            // Example: offsets 0.05, 0.04 and 0.03 sum to 0.12, so the mean is 0.04 m, offsetVal
            // is 4 cm and judgement becomes 4.
            if(3 <= pixelCount){//若连续多个像素采样值得出来的计算值一样，就认为是相同区域


                int judgement = 2;//判断值:严重向上偏离(1), 向上偏离(2), 正常(3), 向下偏离(4), 严重向下偏离(5)
                float offsetVal = (gTotalOff/pixelCount) * 100.0f;

                // Thresholds in centimetres: below 3 in magnitude gives 3, 3 up to 10 gives 4, 10
                // or more gives 5, between -3 and -10 gives 2, -10 or less gives 1; only a NaN
                // mean reaches the last else.
                if(Math.abs(offsetVal) < 3.0f)                  judgement = 3;//绿色是正常挖深
                else if ((offsetVal < 10.0f) && (3.0f <= offsetVal)) judgement = 4;//橙色向下偏离
                else if(10.0f <= offsetVal)                     judgement = 5;
                else if((-3.0f >= offsetVal) && (-10.0f < offsetVal)) judgement = 2;//向上偏离
                else if(-10.0f >= offsetVal)                    judgement = 1;//最深的蓝色向上偏离
                else                                            judgement = 3;

                // Consecutive groups with the same judgement merge into one run; valueAt(0) below
                // is the run's only list.
                if(judgement != gLastKey){
                    gCurCover = new SparseArray<>();
                    gCurCover.put(judgement, new ArrayList<>());
                    gTotalCover.add(gCurCover);
                }
                gCurCover.valueAt(0).addAll(gTempCover);

                gTotalOff = 0.0f;
                gTempCover.clear();
                gLastKey = judgement;
            }


            // Progress here is per cell, e.g. cell 500 of 1000 gives 50.
            progress = i * 100 / arrayNum;
            mHandler.sendEmptyMessage(CALC_UPDATE);

        }
        return volume;
    }
    public void calcEarthVolum(){
        startVolumeCalcThread();

        View view = View.inflate(mContext, R.layout.progress, null);
        gAlertDialog  = new RoundCornerDialog(mContext, 0, 0, view,R.style.RoundCornerDialog);
        gAlertDialog.setCanceledOnTouchOutside(false);//false  不能取消
        gAlertDialog.setOnKeyListener(WorkActivity.keylistener);

        mProgress = view.findViewById(R.id.progress);
        tvStep = view.findViewById(R.id.tv_step);
        gAlertDialog.show();


    }

    private Thread calcVolumeThread;
    private float gEarthVolume = 0;
    private void startVolumeCalcThread(){
        // gTotalCover and the run state are cleared before the worker starts, so the bitmap shows
        // only this pass.
        gTotalCover.clear();
        gLastKey = 0;
        gTempCover.clear();
        gTotalOff = 0.0f;
        calcVolumeThread = new Thread(calcVolumeRunnable);
        calcVolumeThread.start();
    }
    private Runnable calcVolumeRunnable = new Runnable() {
        @Override
        public void run() {

            // Uses the grid left by calcFieldElv; fewer than 5 cells posts NO_COLLECT.
            if(fieldElvList.size() < 5) {
                mHandler.sendEmptyMessage(NO_COLLECT);
                return;
            }

            // gEarthVolume is written before CALC_volume_OVER is posted, so the handler reads the
            // finished value.
            gEarthVolume = calcInterface(0, 0, gAverageHeight);

            mHandler.sendEmptyMessage(CALC_volume_OVER);
        }
    };

    //判断像素点是否在边界多边形内
    public Boolean isInArea(MyPoint p)
    {
        // Casts a horizontal ray to the left of p and counts edge crossings; an odd count means
        // inside. A vertex or edge hit returns true at once. An empty boundaryPixeList skips the
        // loop and gives false.
        int leftIntersectCount = 0;

        for (int i = 0; i < boundaryPixeList.size(); i++)
        {
            int index = i + 1;
            MyPoint p1 = boundaryPixeList.get(i),
                    p2 = boundaryPixeList.get(index >= boundaryPixeList.size() ? 0 : index);
            if ((p1.x == p.x && p1.y == p.y) || (p2.x == p.x && p2.y == p.y)) // 如果点与顶点重合 则表示在边上
            {
                return true;
            }

            if (p.y <= Math.max(p1.y, p2.y) && p.y >= Math.min(p1.y, p2.y))// 点的y坐标在边的两个顶点之间
            {
                if (p.x <= Math.max(p1.x, p2.x) && p.x >= Math.min(p1.x, p2.x)) // 点在边的包围盒内
                {
                    if (p1.y == p2.y && p.y == p1.y) // 点在水平边上
                    {
                        return true;
                    }
                    if (p1.x == p2.x && p.x == p1.x) // 点在竖直边上
                    {
                        return true;
                    }
                    // Vertical edges were caught just above, so p2.x - p1.x is non-zero here and
                    // the edge's y at p.x can be compared with p.y.
                    if (Math.abs((double) (p1.y + (p.x - p1.x) * (p2.y - p1.y) / (p2.x - p1.x)) - p.y) < 2e-10)//误差
                    {
                        return true;
                    }
                }

                // 不计水平边和边的最小Y端点，避免重复计数
                if (p.x > Math.min(p1.x, p2.x) && p1.y != p2.y && p.y != Math.min(p1.y, p2.y))
                {
                    leftIntersectCount++;
                }
            }
        }
        return leftIntersectCount % 2 != 0;
    }
    /*
     * 计算三维点到地块边界点的距离，目前固定返回0。
     */
    public float clacPointToBoundaryDis(vec3 tPoint)
    {
        return 0;
    }

    /**
     * Each cell becomes one pixel at (x, y) in its run's colour; judgement 3 and any other key
     * fall to green. Cells beyond w or h are clipped. The flip on both axes moves cell (0, 0) to
     * the bottom-right corner of the result.
     */
    public Bitmap drawBitmap(int w, int h){

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);//画布

        Paint paint = new Paint();//画笔
        paint.setStrokeWidth(1);//画笔宽度

        LogUtil.i("measureUtil", "gTotalCover.size(): " + gTotalCover.size());
        for(int i = 0; i < gTotalCover.size(); i++)//放第x轨数据
        {
            switch(gTotalCover.get(i).keyAt(0))
            {
                case 1: paint.setColor(0xFF001C41); break;//严重向上偏离
                case 2: paint.setColor(0XFF00BEAA); break;//向上偏离
                case 4: paint.setColor(0XFFEBA600); break;//向下偏离
                case 5: paint.setColor(0XFFFC1E00); break;//严重向下偏离
                default : paint.setColor(0XFF00FF00); break;//正常区域
            }
            LogUtil.i("measureUtil", "gTotalCover.get(" + i +").keyAt(0): " + gTotalCover.get(i).keyAt(0));
            for (int j = 0; j < gTotalCover.get(i).valueAt(0).size(); j++)//每一轨的点
            {
                canvas.drawPoint(gTotalCover.get(i).valueAt(0).get(j).x, gTotalCover.get(i).valueAt(0).get(j).y, paint);//画点
            }
        }
        Matrix matrix = new Matrix();
        matrix.postScale(-1f, -1f);   //水平和垂直同时翻转
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Draws a fixed 500 x 500 pattern: 75 columns of 175 pixels coloured by i / 10, so columns 0
     * to 9 and 30 to 39 are green, 10 to 19 dark blue, 20 to 29 teal, 40 to 49 orange, 50 to 59
     * red and 60 to 74 green, plus a red 10 x 10 square, then flipped like drawBitmap.
     */
    public Bitmap drawBitmap2(int w, int h){
        int width  = 500;
        int height = 500;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);//画布

        Paint paint = new Paint();//画笔
        paint.setColor(0XFFFF0000);//画笔颜色
        paint.setStrokeWidth(3);//画笔宽度

        canvas.drawRect(0, 0, 10, 10, paint);//矩形

        int columnNum = 75;
        int columnHeight = 175;

        for(int i = 0; i < columnNum; i++) //放第x列数据
        {
            switch(i / 10)
            {
                case 1: paint.setColor(0XFF001C41); break;//严重向上偏离
                case 2: paint.setColor(0XFF00BEAA); break;//向上偏离
                case 4: paint.setColor(0XFFEBA600); break;//向下偏离
                case 5: paint.setColor(0XFFFC1E00); break;//严重向下偏离
                default : paint.setColor(0XFF00FF00); break;//正常区域
            }
            for (int j = 0; j < columnHeight; j++)//每一列的点
            {
                canvas.drawPoint(i, j, paint);//画点
            }
        }
        Matrix matrix = new Matrix();
        matrix.postScale(-1f, -1f);   //水平和垂直同时翻转
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Handler() binds to the looper of the thread that builds this object, so worker messages are
     * handled in order on that thread. Error codes show a tip and dismiss the dialog, and the
     * completion codes call the callback before dismissing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case GRID_POINTS:
                    tvStep.setText("网格化地块");
                    break;
                case INTERPOLATION:
                    tvStep.setText("插值计算");
                    break;
                case ELEVATION_STATISTIC:
                    tvStep.setText("高程分析");
                    break;
                case POINT_ERROR:
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.collect_error), mContext);
                    gAlertDialog.dismiss();
                    break;
                case NO_COLLECT:
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.no_collect_data), mContext);
                    gAlertDialog.dismiss();
                    break;
                case NO_BOUNDARY:
                    WorkActivity.showTipDialog(mContext.getResources().getString(R.string.no_boundary_data), mContext);
                    gAlertDialog.dismiss();
                    break;

                case CALC_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                case CALC_OVER:
                    measureComplete.onMeasureComplte();
                    gAlertDialog.dismiss();
                    break;
                case CALC_volume_OVER:
                    measureComplete.onCalcVolumeComplte(gEarthVolume);
                    gAlertDialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    };


}

/*
 * Static helpers that turn numeric connection and fix-type codes into display text, render bytes
 * as hex, check numeric input, write and close files, pick a timestamp and estimate heights.
 * Heights come three ways: calcFlatPara derives plane coefficients from a current position and two
 * base points, idwInterpolate2 weights a point list by inverse distance, and idwInterpolate
 * weights nearby cells of a height grid. isParaValid and getCurDate depend on WorkActivity for the
 * tip dialog and the current location state.
 */
package com.example.gnsslevel.Util;

import android.content.Context;

import com.example.gnsslevel.Activity.WorkActivity;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Lookup table from a nibble value 0 to 15 to its uppercase hex character.
     */
    public static char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    //更新连接状态
    public static String updateNetStatus(int status) {
        String strState = "";
        // Status 3 and any unlisted code leave the result as an empty string.
        switch (status) {
            case -1:
                strState = "未连接";
                break;
            case 0:
                strState = "连接中";
                break;
            case 1:
                strState = "已连接";
                break;
            case 2:
                strState = "断开连接";
                break;
            case 3:
                break;
            case 4:
                strState = "连接错误";
                break;
            case 5:
                strState = "连接超时";
                break;
            case 6:
                strState = "重连";

                break;
            case 7:
                strState = "无法连接到无服务器";

                break;
            default:
                break;
        }
        return strState;
    }

    public static String switchType(int bestPosType) {
        String strType = "";
        // Codes outside 0 to 8 return an empty string.
        switch (bestPosType) {
            case 0:
                strType = "未定位";
                break;
            case 1:
                strType = "单点定位";
                break;
            case 2:
                strType = "差分定位";
                break;
            case 3:
                strType = "PPS解";
                break;
            case 4:
                strType = "RTK固定解";
                break;
            case 5:
                strType = "RTK浮点解";
                break;
            case 6:
                strType = "估计值";
                break;
            case 7:
                strType = "手工输入模式";
                break;
            case 8:
                strType = "模拟模式";
                break;
        }
        return strType;
    }

    /**
     * Sentinel height; idwInterpolate skips grid cells at or below this value.
     */
    public static float gInvalidHeight = -10000.0f;

    public static String byteArray2String(byte[] byteArray, int count, boolean splitFlag) {
        StringBuilder sb = new StringBuilder();
        // Only the first count bytes are read, so count must not exceed the array length.
        for (int i = 0; i < count; ++i) {
            // Masking makes negative bytes unsigned, so -1 becomes 255 and prints as "FF"; 0xAB
            // gives 171, 171/16 = 10 ('A') and 171%16 = 11 ('B').
            int h = byteArray[i] & 0xFF;
            sb.append(HEX[h / 16]).append(HEX[h % 16]);
            if (splitFlag)
                sb.append(" ");
        }
        return sb.toString();
    }

    //判断字符串是否为数字
    public static boolean isNumber(String str)
    {
        try {
            // Fails for null, decimals and values outside the int range, since parseInt throws on
            // each.
            Integer.parseInt(str);
        }catch(Exception e){
            return false;
        }
        return true;
    }

    //写文件
    public static boolean writeFile(final String filename,String content, boolean append) {
        boolean rst = true;
        BufferedWriter writer = null;
        try {
            // The writer is opened on each call, and append chooses between extending and
            // replacing the file.
            writer = new BufferedWriter(new FileWriter(filename, append));
            writer.write(content);
        } catch (IOException e) {
            rst = false;
            e.printStackTrace();
        } finally {
            // Runs even if opening failed, when writer is still null; closeIO skips null entries.
            Utils.closeIO(writer);
        }
        return rst;
    }

    //关闭文件
    public static void closeIO(Closeable... closeables) {
        if (null == closeables || closeables.length <= 0) {
            return;
        }
        for (Closeable cb : closeables) {
            try {
                if (null == cb) {
                    continue;
                }
                // Each closeable is closed on its own, so one IOException is printed and the loop
                // moves on to the next.
                cb.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    //判断是否为整数
    public static boolean isInteger(String str) {
        // Digits are optional and unbounded in count, so unlike isNumber this does not check the
        // int range.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    //判断参数是否有效,参数需要在最大最小值范围内
    public static boolean isParaValid(float value, float min, float max, Context context, String paraName)
    {
        // Written with negated comparisons so a NaN value also counts as out of range.
        if(!(value >= min) || !(value <= max))
        {
            String msg = String.format("%s超出范围(%.0f--%.0f)",  paraName, min, max);
            WorkActivity.showTipDialog(msg, context);
            return  false;
        }else
            return  true;
    }

    //获取格式化后的日期时间
    public static String getCurDate()
    {
        // Prefers the UTC time from the current location; device local time is only the fallback.
        String rst = WorkActivity.gCurLocationInfo.getUtcTime();
        //如果没有定位的时候，直接使用当前时间
        if(rst == null ||rst.equals("") )
        {
            Date curDate = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HHmmss");
            rst = format.format(curDate);
        }
        return rst;
    }

    //计算平面参数
    public  static float []calcFlatPara(vec3 curPos, vec3 NBase, vec3 SBase, float NBase_h, float SBase_h)
    {
        float [] rst = {0,0,0};
        double curE = curPos.easting;
        double curN = curPos.northing;
        double curH = curPos.heading;
        double sE = SBase.easting;
        double sN = SBase.northing;
        double nE = NBase.easting;
        double nN = NBase.northing;
        double hS = curH - SBase_h;
        double dCurS_E = curE - sE;
        double dSN_E = sE - nE;
        // curH - hS reduces to SBase_h, so a is SBase_h times the south-to-north easting
        // difference.
        double a = (curH - hS) * dSN_E;
        double b = (curN - sN) * dSN_E;
        // The denominators are built from easting differences, so the current position and both
        // bases need distinct eastings.
        float paraB = (float) ((a - (hS - (curH - NBase_h)) * dCurS_E) / (b - (sN - nN) * dCurS_E));
        //更新平面参数
        rst[1] = paraB;
        rst[0] = (float) ((a - b * paraB) / (dCurS_E * dSN_E));
        // Chosen so the current point satisfies curH = rst[0]*curE + rst[1]*curN + rst[2].
        rst[2] = (float) (curH - curE * rst[0] - curN * paraB);

        return  rst;
    }

    public static float idwInterpolate2(double x, double y, List<My3DPoint> pointsTO, double power) {
        float numerator = 0.0f;
        float denominator = 0.0f;
        for (My3DPoint other : pointsTO) {
            float distance = (float) Math.sqrt(Math.pow(x - other.x, 2) + Math.pow(y - other.y, 2));
            // Check for zero distance to avoid division by zero
            if (distance == 0.0f) {
                // A point exactly at (x, y) returns its own z instead of a weighted mix; an empty
                // list ends with 0/0, which is NaN.
                return other.z;
            }
            float weight = (float) (1.0 / Math.pow(distance, power));
            numerator += weight * other.z;
            denominator += weight;
        }
        return numerator / denominator;
    }

    /**
     * x and y are fractional row and column indices into the grid, which must be rectangular and
     * non-empty.
     */
    public static float idwInterpolate(double x, double y, float[][] PointsCompressCorrcted, float power, float h) {

        //在x与y方向各向前后取offset范围内的点
        double offset = 25;
        //起始行下标
        int start_x = (int)Math.max(0,x - offset);
        float dist = 0;
        float mUp = 0;
        float mDown = 0;
        while(start_x < Math.min(PointsCompressCorrcted.length, x + offset)){
            int start_y = (int)Math.max(0,y - offset);
            while(start_y < Math.min(PointsCompressCorrcted[0].length, y + offset)){
                //欧氏距离
                dist = (float)Math.sqrt(Math.pow(x - start_x,2)+Math.pow(y - start_y,2));
                //跳过零距离点和无效高程
                if(dist!=0 && !(PointsCompressCorrcted[start_x][start_y] <= gInvalidHeight))
                {
                    float w =(float)(1/Math.pow(dist, power));
                    mUp +=  PointsCompressCorrcted[start_x][start_y] * w;
                    mDown += w;
                }
                start_y++;
            }
            start_x++;
        }
        //没有有效点时返回传入的默认值
        if(mDown > 0) {
            h = mUp / mDown;
        }
        LogUtil.i("measureUtil", String.format("插值：%.3f", h));
        return h;
    }




}

/*
 * Drives a grid of 72 LEDs, 9 rows of 8, through one text file: a sysfs node, or a file of the
 * same name in the directory given by the sysfs.dir property. getAllLight has to run first,
 * because it parses the file into the shared btnStatus cache and sets fileState. setLightOn,
 * setLightOff and closeAllLight return false until such a read has succeeded. Those three change
 * cells in the cache and write back the affected row as "row:bits" in hex. switchAll and
 * switchLight write to the file directly and leave the cache untouched. All state is static, so
 * every caller shares one cache.
 */
package com.example.gnsslevel.LED;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SystemIO {

    //ht16xx文件当前状态
    private static String ht16xx;
    //获取当前全部LED灯状态的16进制数组
    private static String[] hex_Array;
    //获取当前全部LED灯状态的2进制数组
    private static String[] bin_Array;
    //对应编号灯的状态
    private static int[][] btnStatus = new int[9][8];
    //行编号的16进制数据
    private static String rowHex = "00";
    //某行8位状态的16进制数据
    private static String rowBitsHex = "";

    //改变状态的行编号
    private static int rowIndex = 0;
    //改变状态的列编号
    private static int columnIndex = 0;

    //文件操作状态
    private static boolean fileState;
    //ht16xx文件路径
    private static final String ledPath = "/sys/class/misc/ht16kxx/ht16kxx_led/ht16kxx_led_state";
    /** System property naming a directory (this run's) that holds the ht16kxx_led_state file instead of sysfs. */
    public static final String DIR_PROPERTY = "sysfs.dir";

    private static File ledFile() {
        String dir = System.getProperty(DIR_PROPERTY);
        // A null or empty property selects the fixed sysfs path. Otherwise only the file name
        // ht16kxx_led_state is kept and placed in that directory.
        return dir == null || dir.isEmpty() ? new File(ledPath) : new File(dir, new File(ledPath).getName());
    }

    //LED灯状态
    private static boolean[] booleans = new boolean[72];

    private static String TAG = "SystemIO";


    //获取当前全部LED灯状态
    public static boolean[] getAllLight(){
        try{
            BufferedReader brReader = new BufferedReader(new FileReader(ledFile()));
            // Only the first line is read, and any exception, including a missing file, sets
            // ht16xx to the empty literal below.
            ht16xx = brReader.readLine();
        }catch (Exception e){
            ht16xx = "";
            e.printStackTrace();
        }

        // != compares references, and the else branch is reached through the catch above, which
        // assigns this same literal.
        if(ht16xx != ""){
            Log.i(TAG, "ht16xx: " + ht16xx);
            hex_Array = ht16xx.split(":");
            // The loop reads exactly nine fields, so a line with fewer than nine throws and one
            // with more ignores the extras.
            bin_Array = new String[hex_Array.length];
            Log.i(TAG, "getAllLight: "+hex_Array.length);
            //9行
            for (int i = 0; i < 9; i++) {
                // The digits are stored left to right, so column 0 holds the most significant bit.
                // For example, field "a5" is 165, binary 10100101, giving columns 1,0,1,0,0,1,0,1.
                bin_Array[i] = hexTobin(hex_Array[i]);
                String[] split = intTo8(bin_Array[i]).split("");
                for (int j = 8; j > 0; j--) {
                    btnStatus[i][j - 1] = Integer.parseInt(split[j - 1]);
                }
            }
            // Flattens row by row, so light number = row*8 + column. Row 2, column 3 is index 19,
            // the same numbering the setters decode.
            int index = 0;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 8; j++) {
                    booleans[index++] = btnStatus[i][j]==1;
                }
            }
            fileState = true;
        }else {
            fileState = false;
        }
        // The same static array is returned each time, so after a failed read it still holds the
        // previous contents.
        return booleans;
    }
    //判断指定LED灯开启状态
    public static boolean isLightOn(int lightNo){
        boolean state = false;
        // Reads only the cache left by the last getAllLight and does not reread the file.
        if(ht16xx != ""){
            // For light numbers from 0 up, this equals lightNo / 8, and the 0–7 case also gives
            // row 0. Light 45 is row 5, column 5. A negative number gives a negative column and
            // throws.
            int row = (lightNo < 8)&&(lightNo > -1) ? 0 : lightNo / 8; //1 2 3 4 5 6 7 (0)  8 (1)
            int column = lightNo % 8;
            state = btnStatus[row][column] == 0 ? false : true;
        }else {
            Log.i("text", "获取状态失败！");
            state = false;
        }
        return state;
    }

    public static boolean setLightOn(int lightNo){
      //判断文件操作状态
      if(!fileState){
          return false;
      }

      //改变指定编号灯的状态
        rowIndex = (lightNo < 8)&&(lightNo > -1) ? 0 : lightNo / 8; //1 2 3 4 5 6 7 (0)  8 (1)
        columnIndex = lightNo % 8;

        // An already-lit light returns true without writing anything.
        if(btnStatus[rowIndex][columnIndex] == 0){
            btnStatus[rowIndex][columnIndex] = 1;
        }else {
            return true;
        }
        // Both parts are lowercase hex without padding. Lighting 19 in an otherwise dark row 2
        // gives bits 00010000, which is 0x10, so "2:10" is written.
        rowHex = Integer.toHexString(rowIndex);
        rowBitsHex = binTohex(getRowBits(rowIndex));
        String fData = rowHex + ":" + rowBitsHex;
        BufferedWriter bw = null;
        try {
            // Each call opens the file anew with FileWriter, replacing its contents with this
            // single row.
            bw = new BufferedWriter(new FileWriter(ledFile()));
            bw.write(fData);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The cache already holds the new bit, so after a failed write it differs from the
            // file until getAllLight runs again.
            return false;
        }

        return true;
    }

    public static boolean setLightOff(int lightNo){
        //判断文件操作状态
        if(!fileState){
            return false;
        }

        //改变指定编号灯的状态
        rowIndex = (lightNo < 8)&&(lightNo > -1) ? 0 : lightNo / 8; //1 2 3 4 5 6 7 (0)  8 (1)
        columnIndex = lightNo % 8;

        // Clearing lit light 19, when it was the only lit light in row 2, writes "2:0".
        if(btnStatus[rowIndex][columnIndex] == 1){
            btnStatus[rowIndex][columnIndex] = 0;
        }else {
            return true;
        }

        rowHex = Integer.toHexString(rowIndex);
        rowBitsHex = binTohex(getRowBits(rowIndex));
        String fData = rowHex + ":" + rowBitsHex;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(ledFile()));
            bw.write(fData);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Each number maps to row n/8, column n%8, so 7 is row 0, column 7.
     */
    public static int [] upLights = { 7,15,23,31,39,47,6,14,22,30,38,46,5};
    public static int [] leftLights = { 21,29,37,45,13,12,4}; //向左
    public static int [] rightLights = { 20,28,36,44,11,19,3};

    /**
     * Holds the three groups above in the same order, 27 lights. closeAllLight clears only these,
     * not all 72.
     */
    public static int [] allLights = {7,15,23,31,39,47,6,14,22,30,38,46,5,21,29,37,45,13,12,4,20,28,36,44,11,19,3};

    //关闭全部LED灯
    public static boolean closeAllLight(){
        //判断文件操作状态
        if(!fileState){
            return false;
        }

        // One write is made per lit light, so a row can be rewritten several times as its bits
        // clear. Write errors are logged and skipped, and the method still returns true.
        for (int i = 0;i<allLights.length;i++){
            int lightNo = allLights[i];
            //改变指定编号灯的状态
            rowIndex = (lightNo < 8)&&(lightNo > -1) ? 0 : lightNo / 8; //1 2 3 4 5 6 7 (0)  8 (1)
            columnIndex = lightNo % 8;

            if(btnStatus[rowIndex][columnIndex] == 1){
              btnStatus[rowIndex][columnIndex] = 0;
            }else {
                continue;
            }

            rowHex = Integer.toHexString(rowIndex);
            rowBitsHex = binTohex(getRowBits(rowIndex));
            String fData = rowHex + ":" + rowBitsHex;
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(ledFile()));
                bw.write(fData);
                Log.i(TAG, "写入: "+fData);
                bw.flush();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    /**
     * 开启/关闭全部灯
     * @param on 开启/关闭
     * @return 状态
     */
    public static boolean switchAll(boolean on){
        // Writes rows 0 to 8 as "i:FF" or "i:00" through one writer with no separator, flushing
        // after each row. btnStatus is not updated, so isLightOn and the setters still see the old
        // state.
        String bitsOn = ":FF";
        String bitsOff = ":00";
        String switchBit = on ? bitsOn : bitsOff;

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(ledFile()));
            for (int i = 0; i < 9; i++) {
                String fData = Integer.toHexString(i) + switchBit;
                bw.write(fData);
                bw.flush();
            }
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The caller's text is written as is, with no format check and no cache change. The setters
     * use the "row:bits" hex form.
     */
    public static boolean switchLight(String fData){
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(ledFile()));
            bw.write(fData);
            Log.i(TAG, "写入: "+fData);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }




    //进制转换方法
    private static String intTo8(String binString) {
        // Pads on the left with zeros up to eight characters and returns longer input unchanged.
        StringBuilder stringBuilder = new StringBuilder(binString);
        while (stringBuilder.length() < 8) {
            stringBuilder.insert(0, "0");
        }
        return stringBuilder.toString();
    }
    private static String hexTobin(String hexString) {
        // An empty or non-hex field throws NumberFormatException. "F" becomes 15, then "1111",
        // padded to "00001111".
        int fData = Integer.parseInt(hexString, 16);
        StringBuilder stringBuilder = new StringBuilder(Integer.toBinaryString(fData));
        while (stringBuilder.length() < 8) {
            stringBuilder.insert(0, "0");
        }
        return stringBuilder.toString();
    }
    private static String getRowBits(int row) {
        // Column 0 becomes the leftmost, most significant digit, matching how getAllLight stored
        // it.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            stringBuilder.append(btnStatus[row][i]);
        }
        return stringBuilder.toString();
    }
    private static String binTohex(String binString) {
        // The result has no padding: "00001111" gives "f", and all zeros gives "0".
        int fData = Integer.parseInt(binString, 2);
        return Integer.toHexString(fData);
    }
}

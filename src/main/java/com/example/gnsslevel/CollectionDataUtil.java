/*
 * Appends timestamped text lines to one log file shared by the whole process through static state.
 * createfile opens the file in append mode, writedata adds a line and flushes it, and closefile
 * closes it. Every method is synchronized on the class, so lines from different threads never
 * interleave.
 */
package com.example.gnsslevel;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CollectionDataUtil {
    private static File file;
    private static String TAG = "COLLECTIONDATA" ;
    /**
     * SimpleDateFormat is not thread-safe; it is only touched inside synchronized methods.
     */
    private static SimpleDateFormat myLogSdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static OutputStreamWriter writer;

    // 创建采集数据的日志
    public static synchronized void createfile(String dirpath,String FILE_NAME) {
        file = new File(dirpath);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
              // Opened with append set to true, so reopening the same name keeps earlier lines.
              writer = new OutputStreamWriter(new FileOutputStream(dirpath + File.separator + FILE_NAME, true));
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    //结束写采集数据日志
    public static synchronized void closefile(){
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
        }
    }
    // 采集数据日志
    public static synchronized void writedata(String data) {
        // Until createfile succeeds the writer is null, and lines are dropped without error.
        if (writer!= null ) {
            try {
                Date nowtime = new Date();
                String needWriteMessage = myLogSdf.format(nowtime) + " : "
                        + data;
                writer.write(needWriteMessage);
                writer.write("\n");
                writer.flush();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}

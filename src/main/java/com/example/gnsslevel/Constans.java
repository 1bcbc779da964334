package com.example.gnsslevel;

/*
 * initialize URLs
 */
public class Constans {

    //Base URL of server
    public static final String BASE_URl = "http://203.0.113.10:9999";
    //URl for check version
    /*
     * 版本更新的URL
     */
    public static String VERSION_URL = "http://203.0.113.10:9999";

    //local broadcast address for GPS 定义本地广播中的字符串标识GPSService广播动作
    public static final String ACTION_GPSDATA = "GPS_service";

    //local broadcast address for serialport 定义本地广播中的字符串标识SerialPort广播动作
    public static final String ACTION_SERIALPORT = "Serialport_service";

    //local broadcast address for machine 定义本地广播中的字符串标识Machine广播动作
    public static final String ACTION_MACHINEDATA = "Machine_service";
}

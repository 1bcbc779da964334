/*
 * Parses comma-separated NMEA sentences (GGA, VTG, RMC, ZDA) into one shared LocationInfo object,
 * and projects longitude and latitude onto a 6-degree Gauss zone plane. Each parse method splits
 * the sentence on commas and returns the object untouched when there are too few fields. Otherwise
 * it overwrites the fields it handles, so values from different sentence types build up on the
 * same object. The static gauss method keeps the zone index in a static field shared by every
 * caller. A call with isRefresh false reuses the zone from the last refresh, or zone 0 before any.
 */
package com.example.gnsslevel;

public class GNSSUtil {
    /**
     * Static zone index, 0 until gauss runs with isRefresh true. Later calls with false project
     * into this same zone, even for points across a zone edge.
     */
    private static int ProjNo;
    private LocationInfo locationInfo;
    /**
     * Every parse method writes into and returns this one object, so fields set by different
     * sentence types accumulate on it.
     */
    public GNSSUtil(LocationInfo info){
        this.locationInfo = info;
    }

    /**
     * 解析GPGGA语句
     */
    public LocationInfo parseGPGGA(String str) {
        // String.split drops trailing empty strings, so a sentence whose last fields are blank can
        // come out shorter than its real field count and fail the length check. A field that is
        // present but not numeric makes the parse calls below throw NumberFormatException out of
        // this method.
        String[] gpggaStrs = str.split(",");

        //效验数据是否合法
        if (gpggaStrs.length < 15)
            return this.locationInfo;

        // These defaults are written back whenever a field is blank. A sentence with an empty
        // position therefore sets lat and lon to 0 and clears the hemisphere letters instead of
        // keeping the previous values.
        double lat = 0;
        double lon = 0;
        String southNorth = "";
        String est2West = "";
        int status = 0;
        int antanneNum = 0;
        double height = 0;
        double hdop = 0;

        double rtkTime = 0;
        int baseId = 0;
        //如果经纬度数据有效,则进行解析
        if (gpggaStrs[2] != null && !gpggaStrs[2].equals("") && gpggaStrs[3] != null && !gpggaStrs[3].equals("") && gpggaStrs[4] != null && !gpggaStrs[4].equals("") && gpggaStrs[5] != null && !gpggaStrs[5].equals("")) {
            //ddmm.mmmmm
            lat = Double.parseDouble(gpggaStrs[2].substring(0, 2)) + Double.parseDouble(gpggaStrs[2].substring(2)) / 60.00;
            //dddmm.mmmmm
            lon = Double.parseDouble(gpggaStrs[4].substring(0, 3)) + Double.parseDouble(gpggaStrs[4].substring(3)) / 60.00;
        }
        //南北标识
        if (gpggaStrs[3] != null && !gpggaStrs[3].equals("")) {
            southNorth = gpggaStrs[3];
        }
        //东西标识
        if (gpggaStrs[5] != null && !gpggaStrs[5].equals("")) {
            est2West = gpggaStrs[5];
        }
        //解状态
        if (gpggaStrs[6] != null && !gpggaStrs[6].equals("")) {
            // Fix quality digit of GGA, stored as status.
            status = Integer.parseInt(gpggaStrs[6]);
        }
        //卫星个数
        if (gpggaStrs[7] != null && !gpggaStrs[7].equals("")) {
            antanneNum = Integer.parseInt(gpggaStrs[7]);
        }

        //HDOP
        if (gpggaStrs[8] != null && !gpggaStrs[8].equals("")) {
            hdop = Double.parseDouble(gpggaStrs[8]);
        }

        //高度
        if (gpggaStrs[9] != null && !gpggaStrs[9].equals("")) {
            height = Double.parseDouble(gpggaStrs[9]);
        }
        //rtk time
        if (gpggaStrs[13] != null && !gpggaStrs[13].equals("")) {
            // Field 13 of GGA, the age of the differential data, parsed as a decimal.
            rtkTime = Double.parseDouble(gpggaStrs[13]);
        }

        //基站id
        if (gpggaStrs[14] != null && !gpggaStrs[14].equals("")) {
            // The last field holds the station id plus "*checksum"; the asterisk is escaped
            // because split takes a regex. Example: "0123*5A" splits into ["0123","5A"] and gives
            // baseId 123. Without exactly one asterisk, baseId stays 0.
            String[] pdrs = gpggaStrs[14].split("\\*");
            if (pdrs.length == 2) {
                String id = pdrs[0];
                if (id != null && !id.equals(""))
                    baseId = Integer.parseInt(id);
            }
        }

        // All ten setters run every time, so a blank field resets its value. lat and lon stay
        // unsigned magnitudes; the hemisphere lives only in the NS and EW letters.
        locationInfo.setLat(lat);
        locationInfo.setLon(lon);
        locationInfo.setNS(southNorth);
        locationInfo.setEW(est2West);
        locationInfo.setHdop(hdop);
        locationInfo.setHeight(height);
        locationInfo.setRtkTime(rtkTime);
        locationInfo.setStatus(status);
        locationInfo.setAntanneNum(antanneNum);
        locationInfo.setBaseId(baseId);

        return locationInfo;
    }

    /**
     * 解析GPVTG语句
     */
    public LocationInfo parseGPVTG(String str)
    {
        String[] gpvtgStrs = str.split(",");
        // In VTG, field 1 is the track in degrees and field 7 the ground speed in km/h. With fewer
        // than 8 fields the object is left as it was.
        if (gpvtgStrs.length < 8)
            return locationInfo;
        double orientation = 0;
        double speed = 0;
        if (gpvtgStrs[1] != null && !gpvtgStrs[1].equals(""))
        {
            orientation = Double.parseDouble(gpvtgStrs[1]);
        }
        if (gpvtgStrs[7] != null && !gpvtgStrs[7].equals(""))
        {
            speed = Double.parseDouble(gpvtgStrs[7]);
        }

        // VTG and RMC both write orientation and speed, so the object holds whichever sentence was
        // parsed last.
        locationInfo.setOritation(orientation);
        locationInfo.setSpeed(speed);
        return locationInfo;
    }

    /**
     * 解析GPRMC
     */
    public LocationInfo parseGPRMC(String str)
    {
        String[] gprmcStr = str.split(",");
        // RMC needs fields up to index 11. Shorter input returns the object unchanged, leaving
        // utcTime as it was.
        if (gprmcStr.length < 12)
            return locationInfo;

        //时间为utc时间，转化为北京时间为utc+8
        String utcTime = null;
        String year = "",month = "", day = "",time = "";
        // Without both the time (field 1) and the ddmmyy date (field 9), the parts stay empty and
        // utcTime becomes the bare string "-- ".
        if (gprmcStr[1] != null && !gprmcStr[1].equals("") && gprmcStr[9] != null && !gprmcStr[9].equals(""))
        {
            // substring(0,6) keeps hhmmss and drops fractional seconds. A time field shorter than
            // six characters throws StringIndexOutOfBoundsException.
            String rawTime = gprmcStr[1].substring(0,6);
            int hour = Integer.parseInt(rawTime.substring(0,2));
            hour += 8;
            String min = rawTime.substring(2,4);
            String sec = rawTime.substring(4);
            String rawDate = gprmcStr[9].substring(0,6);
            day = rawDate.substring(0,2);
            month = rawDate.substring(2,4);
            year = "20" + rawDate.substring(4);
            int dayNum = Integer.parseInt(day);
            // Example: time 170530 gives hour 25, so the day number goes up by one, is re-padded
            // to two digits, and the hour becomes 1, giving time "1:05:30". The hour is never
            // zero-padded.
            if (hour >= 24)
            {
                dayNum++;
                day = (dayNum < 10 ? "0" : "") + dayNum;
                hour -= 24;
            }
            time = hour + ":" + min + ":" + sec;
        }

        utcTime = year + "-" + month + "-" + day + " " + time;
        locationInfo.setUtcTime(utcTime);

        //方向
        double orientation = 0;
        if (gprmcStr[8] != null && !gprmcStr[8].equals(""))
        {
           orientation = Double.parseDouble(gprmcStr[8]);
        }

        double speed = 0;
        //速度，节转换为km/h
        if (gprmcStr[7] != null && !gprmcStr[7].equals(""))
        {
            // Example: 10 in field 7 gives a speed of 18.5.
            speed = Double.parseDouble(gprmcStr[7]) * 1.85;
        }

        locationInfo.setOritation(orientation);
        locationInfo.setSpeed(speed);
        return locationInfo;
    }

    /**
     * Builds only utcTime from a ZDA sentence: the time comes from field 1 and day, month and year
     * from fields 2 to 4, each falling back to a literal when blank. Position, orientation and
     * speed are not touched.
     */
    public LocationInfo parseGPZDA(String str)
    {
        String[] gpzdaStrs = str.split(",");
        if (gpzdaStrs.length < 5)
            return locationInfo;

        String timeStr = "00:00:00";
        //时间
        if (gpzdaStrs[1] != null && !gpzdaStrs[1].equals(""))
        {
            String rawTime = gpzdaStrs[1].substring(0, 6);
            int hour = Integer.parseInt(rawTime.substring(0, 2));
            // The hour is shifted by 8; for example 093015 becomes "17:30:15".
            hour += 8;
            String min = rawTime.substring(2, 4);
            String sec = rawTime.substring(4);
            timeStr = hour + ":" + min + ":" + sec;
        }

        String dayStr = "0", monStr = "0", yearStr = "2019";
        if (gpzdaStrs[2] != null && !gpzdaStrs[2].equals(""))
            dayStr = gpzdaStrs[2];

        if (gpzdaStrs[3] != null && !gpzdaStrs[3].equals(""))
            monStr = gpzdaStrs[3];

        if (gpzdaStrs[4] != null && !gpzdaStrs[4].equals(""))
            yearStr = gpzdaStrs[4];

        // The parts are joined as given, so day or month values that the sentence leaves unpadded
        // stay unpadded.
        String utcTime = yearStr + "-" + monStr + "-" + dayStr + " " + timeStr;
        locationInfo.setUtcTime(utcTime);
        return locationInfo;
    }


    /**Projects a point onto the 6-degree Gauss plane.
     * @param lon The longitude of the point in degrees.
     * @param lat The latitude of the point in degrees.
     * @param isRefresh Whether the zone number is recomputed from the longitude.
     * @return {easting, northing}*/
    public static double[] gauss(double lon, double lat, boolean isRefresh) {


        // The int cast truncates. Example: lon 116.4 gives zone index 19 and a central meridian of
        // (19*6+3) = 117 degrees.
        if (isRefresh)
            ProjNo = (int) (lon / 6);//该点所在的带号
        //中央经线
        double longitude1 = (ProjNo * 6 + 3) * 0.0174532925199433;
        //纬度
        double lat1 = 0.0174532925199433 * lat;
        //(1 - e1 * sin(lat1) * sin(lat1))^0.5
        double NBit = Math.sqrt(1.0 - 0.006694379989312248 * Math.sin(lat1) * Math.sin(lat1));
        //卯酉圈曲率半径
        double N1 = 6.378137E06 / NBit;

        // T1Bit is tan² of the latitude and T2Bit below is its square; n2 scales cos² of the
        // latitude by a fixed constant. Both coordinate series use these terms.
        double T1Bit = Math.tan(lat1) * Math.tan(lat1);
        double n2 = 0.006649565265870944 * Math.cos(lat1) * Math.cos(lat1);
        //l为经差
        double l = (lon * 0.0174532925199433 - longitude1) * Math.cos(lat1);
        //X为自赤道的子午线弧长
        double X = 6.378137E06 * (0.9983242984530031 * lat1
                - 0.002514607060206759 * Math.sin(lat1 * 2.0)
                + 2.6390465936823206e-06 * Math.sin(lat1 * 4.0)
                - 3.4180460853258587e-09 * Math.sin(lat1 * 6.0));
        double T2Bit = T1Bit * T1Bit;

        // Northing correction as a series in l up to the sixth power. It is multiplied by
        // N1·tan(lat) and added to the arc length X.
        double semi1 = l * l / 2.0
                + (5.0 - T1Bit + 9.0 * n2 + 4.0 * n2 * n2) * l * l * l * l / 24.0
                + (61.0 - T1Bit * 58.0 + T2Bit + n2 * 600.0 - 2.1943565377374115) * l * l * l * l * l * l / 720.0;

        double semi = N1 * Math.tan(lat1) * semi1;
        //得高斯平面X坐标
        double x = X + semi;
        // Easting as a series in l up to the fifth power. Scaled by N1 it gives the offset from
        // the central meridian in metres; then a 500000 false easting and a (ProjNo+1)·1000000
        // zone prefix are added. Zone index 19 puts 20000000 in front.
        double yBit = (1.0 - T1Bit + n2) * l * l * l / 6.0 + l
                + (5.0 - 18.0 * T1Bit + T2Bit + 72.0 * n2 - 0.38567478542051475) * l * l * l * l * l / 120.0;
        double y = yBit * N1;
        //加带号及东伪偏移，得高斯投影坐标
        y += (ProjNo + 1) * 1000000L + 500000L;

        double []xy =new double[2];

        // Here x is the northing and y the easting, so they are swapped into the returned order.
        xy[0]=y;
        xy[1]=x;

        return  xy;
    }

}

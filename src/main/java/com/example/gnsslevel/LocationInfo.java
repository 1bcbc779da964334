package com.example.gnsslevel;

import java.io.Serializable;

/**
 * One GNSS fix as GNSSUtil fills it from NMEA and as it is posted on EventBus and sent in the
 * "locationinfo" broadcast extra.
 * lat/lon: degrees, always positive (hemisphere in NS/EW). x/y: Gauss plane easting/northing in m.
 * height: m. status: GGA quality (0 none, 1 single, 2 DGPS, 4 fixed, 5 float). speed: km/h.
 * oritation: course over ground in degrees. utcTime: "yyyy-M-d H:mm:ss" as GNSSUtil builds it,
 * null until a time sentence was parsed.
 */
public class LocationInfo implements Serializable {
    private double lat;
    private double lon;
    private String NS;
    private String EW;
    private double hdop;
    private double height;
    private double rtkTime;
    private int status;
    private int antanneNum;
    private int baseId;
    private double oritation;
    private double speed;
    private String utcTime;
    private double x;
    private double y;

    public LocationInfo() {
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getNS() {
        return NS;
    }

    public void setNS(String NS) {
        this.NS = NS;
    }

    public String getEW() {
        return EW;
    }

    public void setEW(String EW) {
        this.EW = EW;
    }

    public double getHdop() {
        return hdop;
    }

    public void setHdop(double hdop) {
        this.hdop = hdop;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getRtkTime() {
        return rtkTime;
    }

    public void setRtkTime(double rtkTime) {
        this.rtkTime = rtkTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAntanneNum() {
        return antanneNum;
    }

    public void setAntanneNum(int antanneNum) {
        this.antanneNum = antanneNum;
    }

    public int getBaseId() {
        return baseId;
    }

    public void setBaseId(int baseId) {
        this.baseId = baseId;
    }

    public double getOritation() {
        return oritation;
    }

    public void setOritation(double oritation) {
        this.oritation = oritation;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(String utcTime) {
        this.utcTime = utcTime;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}

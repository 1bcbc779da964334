/*
 * Holds five text fields describing one guide-line entry, set by the constructor in parameter
 * order. getWrokInfoResponse collects these in its data list.
 */
package com.example.gnsslevel.InfoManage;

public class GuideLineInfo {
    public GuideLineInfo(String equpid,String gps_mode,String gps_reference_information,String land_name,String name){
        this.equpid = equpid;
        this.gps_mode = gps_mode;
        this.gps_reference_information = gps_reference_information;
        this.land_name = land_name;
        this.name = name;
    }
    public String equpid;
    public String gps_mode;
    public String gps_reference_information;
    public String land_name;
    public String name;
}

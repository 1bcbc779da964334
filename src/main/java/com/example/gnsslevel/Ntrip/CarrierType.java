package com.example.gnsslevel.Ntrip;

public enum CarrierType {
    UNKNOWN(-1),//rtk | 0:DGPS correction | 1:Phase carrier with integer cycle ambiguity | 2:Phase carrier with fraction cycle ambiguity
    DGPS(0),//rtk | 0:DGPS correction | 1:Phase carrier with integer cycle ambiguity | 2:Phase carrier with fraction cycle ambiguity
    RTK(1),
    RTK2(2);

    private int carrierId;

    CarrierType(int id) {
        carrierId = id;
    }


    public static CarrierType getCarrierType(int status) {
        CarrierType type;
        switch (status) {
            case 0:
                type = DGPS;
                break;
            case 1:
                type = RTK;
                break;
            case 2:
                type = RTK2;
                break;
            default:
                type = UNKNOWN;
        }
        return type;
    }

    public static CarrierType getCarrierType(String status) {
        return getCarrierType(Integer.parseInt(status));
    }


    public int getCarrierId() {
        return carrierId;
    }
}

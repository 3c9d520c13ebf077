/*
 * Pairs a time code and a week code, both fixed at construction since they are private and have no
 * setters, with an optional VisitInfo attached later. getAddressInfo returns null until
 * setAddressInfo is called.
 */
package com.lanrenia.yyyt.bean;

import java.io.Serializable;

public class VisitList implements Serializable {

    private String vTime;
    private String vWeek;

    /**
     * Week codes run from "1" for Monday through "7" for Sunday; the constructor does not check
     * vWeek against them.
     */
    public static final String WEEK_TYPE_MON = "1";
    public static final String WEEK_TYPE_TUES = "2";
    public static final String WEEK_TYPE_WED = "3";
    public static final String WEEK_TYPE_THURS = "4";
    public static final String WEEK_TYPE_FRI = "5";
    public static final String WEEK_TYPE_SAT = "6";
    public static final String WEEK_TYPE_SUN = "7";

    /**
     * Time codes are "0", "1" and "2"; vTime is likewise stored without being checked against
     * them.
     */
    public static final String TIME_TYPE_AM = "0";
    public static final String TIME_TYPE_PM = "1";
    public static final String TIME_TYPE_NM = "2";
    public VisitList(String vTime, String vWeek) {
        this.vTime = vTime;
        this.vWeek = vWeek;
    }

    public String getvTime() {
        return vTime;
    }

    public String getvWeek() {
        return vWeek;
    }

    private VisitInfo addressInfo;

    public VisitInfo getAddressInfo() {
        return addressInfo;
    }

    public void setAddressInfo(VisitInfo addressInfo) {
        this.addressInfo = addressInfo;
    }
}

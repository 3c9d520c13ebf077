/*
 * Holds one record of id, vtime, week, vname, vaddress and timeslot. Unlike most of the other
 * beans, its getters return the raw fields with no conversion, so any of them may be null.
 */
package com.lanrenia.yyyt.bean;

import java.io.Serializable;

public class VisitInfo implements Serializable {

    public String id;
    public String vtime;
    public String week;
    public String vname;
    public String vaddress;
    public String timeslot;

    public String getId() {
        return id;
    }

    public String getVtime() {
        return vtime;
    }

    public String getWeek() {
        return week;
    }

    public String getVname() {
        return vname;
    }

    public String getVaddress() {
        return vaddress;
    }

    public String getTimeslot() {
        return timeslot;
    }
}

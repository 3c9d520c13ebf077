/*
 * Holds one record of vid, address, name, phone and time slot, with each getter passing its field
 * through StringUtils.convertNull. It implements Serializable, so default Java serialization
 * writes all five fields.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

public class ZuozhenAddress implements Serializable {

    public String vid; // id

    public String vaddress; // 坐诊地址

    public String vname; // 坐诊名称

    public String vtel; // 地址电话

    public String timeslot; // 时间段

    public String getVid() {
        return StringUtils.convertNull(vid);
    }

    public String getVaddress() {
        return StringUtils.convertNull(vaddress);
    }

    public String getVname() {
        return StringUtils.convertNull(vname);
    }

    public String getVtel() {
        return StringUtils.convertNull(vtel);
    }

    public String getTimeslot() {
        return StringUtils.convertNull(timeslot);
    }
}

/*
 * Holds one row of a doctor list. The getter names describe the screen rather than the fields; for
 * example, getDoctorSpec reads utitle and getDoctorHospital reads jigou.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

public class DoctorList {

    public String uid;
    public String name;
    public String faceimg;
    public String utitle;
    public String jigou;
    public String ugoodat;
    public String followed;

    public String getDoctorId() {
        return StringUtils.convertNull(uid);
    }

    public String getDoctorImg() {
        return StringUtils.convertNull(faceimg);
    }

    public String getDoctorName() {
        return StringUtils.convertNull(name);
    }

    public String getDoctorSpec() {
        return StringUtils.convertNull(utitle);
    }

    public String getDoctorGoodAt() {
        return StringUtils.convertNull(ugoodat);
    }

    public String getDoctorHospital() {
        return StringUtils.convertNull(jigou);
    }

    /**
     * Only the exact string "1" counts as followed; null, "0" or any other text gives false.
     */
    public boolean isFocused() {
        return "1".equals(followed);
    }
}

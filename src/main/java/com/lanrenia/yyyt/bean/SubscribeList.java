/*
 * Carries one record with an id, a time, patient id, name, gender and age, and address id, name,
 * phone and text, each returned through StringUtils.convertNull by its getter. It implements
 * Serializable, so default Java serialization writes all eleven String fields.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

public class SubscribeList implements Serializable {

    public String id;
    public String address;

    public String addressid;

    public String time;

    public String pat_id;

    public String pat_name;

    public String pat_gender;

    /**
     * Stored separately and never derived from pat_gender here; if the two disagree, getGenderText
     * still returns this field unchanged.
     */
    public String genderText;

    public String pat_age;

    public String addressname;

    public String addresstel;

    public String getId() {
        return StringUtils.convertNull(id);
    }

    public String getTime() {
        return StringUtils.convertNull(time);
    }

    public String getPat_id() {
        return StringUtils.convertNull(pat_id);
    }

    public String getPat_name() {
        return StringUtils.convertNull(pat_name);
    }

    public String getPat_gender() {
        return StringUtils.convertNull(pat_gender);
    }

    public String getGenderText() {
        return StringUtils.convertNull(genderText);
    }

    public String getPat_age() {
        return StringUtils.convertNull(pat_age);
    }

    public String getAddressid() {
        return StringUtils.convertNull(addressid);
    }

    public String getAddressname() {
        return StringUtils.convertNull(addressname);
    }

    public String getAddresstel() {
        return StringUtils.convertNull(addresstel);
    }

    public String getAddress() {
        return StringUtils.convertNull(address);
    }
}

/*
 * Holds one patient record plus a selection flag toggled through setSelected; the string getters
 * use StringUtils.convertNull.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

public class PatientInfo implements Serializable {

    public String id;
    public String sex;
    public String name;
    public String age;
    public String monthly;

    /**
     * Private and changed only through setSelected, yet as a non-transient field it is included
     * when the object is serialized.
     */
    private boolean isSelected = false;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getPatientId() {
        return StringUtils.convertNull(id);
    }

    public String getPatientName() {
        return StringUtils.convertNull(name);
    }

    public String getPatientSex() {
        return StringUtils.convertNull(sex);
    }

    public String getPatientSexName() {
        // Only "1" gives 男; null, empty or any other value, "0" included, gives 女.
        return "1".equals(sex) ? "男" : "女";
    }

    public String getPatientAge() {
        return StringUtils.convertNull(age);
    }

    public String getPatientMonth() {
        return StringUtils.convertNull(monthly);
    }
}

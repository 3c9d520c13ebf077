/*
 * Holds one herb entry of a prescription or order and is Serializable, like the PrescriptionInfo
 * and OrderDetails classes that hold lists of it. HerbInfo's constructor reads it through these
 * convertNull-backed getters, taking num as the weight and usage as the description.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

public class HerbPrescription implements Serializable {

    public String h_id;
    public String num;
    public String usage;
    public String name;
    public String price;
    public String unit;

    public String getH_id() {
        return StringUtils.convertNull(h_id);
    }

    public String getName() {
        return StringUtils.convertNull(name);
    }

    public String getNum() {
        return StringUtils.convertNull(num);
    }

    public String getPrice() {
        return StringUtils.convertNull(price);
    }

    public String getUsage() {
        return StringUtils.convertNull(usage);
    }

    public String getUnit() {
        return StringUtils.convertNull(unit);
    }

}

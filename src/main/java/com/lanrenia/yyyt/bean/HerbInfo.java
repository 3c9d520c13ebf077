/*
 * Represents one herb line, built empty, from a HerbPrescription or from a SavedHerbInfo, with
 * setters only for weight and description. Both copying constructors map num or herbWeight onto
 * medicineWeight, and usage or herbDesc onto medicineDesc.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

public class HerbInfo implements Serializable {

    public String id;
    public String h_name;
    public String h_price;
    /**
     * Defaults to "1" for the no-argument constructor; both other constructors overwrite it with
     * the source's value.
     */
    public String medicineWeight = "1";
    public String unit;
    public String medicineDesc;

    public HerbInfo() {
    }

    /**
     * Reads through the prescription's getters, so the values arrive already passed through
     * convertNull. The SavedHerbInfo constructor below copies raw fields instead, so nulls can
     * come through there.
     */
    public HerbInfo(HerbPrescription prescription) {
        this.id = prescription.getH_id();
        this.h_name = prescription.getName();
        this.h_price = prescription.getPrice();
        this.unit = prescription.getUnit();
        this.medicineWeight = prescription.getNum();
        this.medicineDesc = prescription.getUsage();
    }

    public HerbInfo(SavedHerbInfo herbInfo) {
        this.id = herbInfo.herbId;
        this.h_name = herbInfo.herbName;
        this.h_price = herbInfo.herbPrice;
        this.unit = herbInfo.herbUnit;
        this.medicineWeight = herbInfo.herbWeight;
        this.medicineDesc = herbInfo.herbDesc;
    }

    public String getId() {
        return StringUtils.convertNull(id);
    }

    public String getHerbName() {
        return StringUtils.convertNull(h_name);
    }

    public String getHerbPrice() {
        // Concatenating with "" turns whatever convertHerbMoneyItem returns into a String.
        return "" + StringUtils.convertHerbMoneyItem(h_price);
    }

    public String getHerbWeight() {
        return StringUtils.convertHerbWeight(medicineWeight);
    }

    public void setHerbWeight(String herbWeight) {
        this.medicineWeight = herbWeight;
    }

    public String getHerbDesc() {
        return StringUtils.convertNull(medicineDesc);
    }

    public void setHerbDesc(String herbDesc) {
        this.medicineDesc = herbDesc;
    }

    public String getHerbUnit() {
        return StringUtils.convertNull(unit);
    }
}

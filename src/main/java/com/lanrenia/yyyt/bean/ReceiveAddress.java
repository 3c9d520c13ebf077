/*
 * Holds one delivery address plus a selection flag, with getters for the separate parts and two
 * getters that join them.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

public class ReceiveAddress implements Serializable {

    public String aid;
    public String name;
    public String tel;
    public String prov;
    public String city;
    public String area;
    public String address;

    private boolean isSelected = false;

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getAddressId() {
        return StringUtils.convertNull(aid);
    }

    public String getUserName() {
        return StringUtils.convertNull(name);
    }

    public String getUserMobile() {
        return StringUtils.convertNull(tel);
    }

    /**
     * Joins province, city and area with no separator; with prov "P", city "C" and area "A", the
     * result is "PCA".
     */
    public String getUserArea() {
        return StringUtils.convertNull(prov) + StringUtils.convertNull(city) + StringUtils.convertNull(area);
    }

    public String getProv() {
        return StringUtils.convertNull(prov);
    }

    public String getCity() {
        return StringUtils.convertNull(city);
    }

    public String getArea() {
        return StringUtils.convertNull(area);
    }

    public String getAddress() {
        return StringUtils.convertNull(address);
    }

    /**
     * Builds on getUserArea, so the same example with address "X" gives "PCAX".
     */
    public String getUserAddress() {
        return getUserArea() + StringUtils.convertNull(address);
    }

}

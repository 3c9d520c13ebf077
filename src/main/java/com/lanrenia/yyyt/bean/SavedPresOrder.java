/*
 * Holds one prescription order as a plain data object: the herb list, dosage count, frequency,
 * pickup method, reasons, price and remark, plus nested patient and address records. Every String
 * getter here, including those of the two nested classes, passes its field through
 * StringUtils.convertNull. The list, the boolean and the two nested objects are returned exactly
 * as stored. Fields are public, so an order can be filled directly or through the all-argument
 * constructor.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.util.List;

/**
 * 保存处方订单
 */
public class SavedPresOrder {

    public List<HerbInfo> herbs; //配方

    public String count;

    public String frequency; //频次

    public String taketype; //取药方式

    public String reason; //总缘由

    public String money;

    public String remark; //备注

    public boolean isSavePres; // 是否将处方存入电子病历

    public String presName; // 方剂名字

    public SavedPatient patientInfo; // 患者信息

    public SavedAddress addressInfo; // 地址信息


    /**
     * Leaves every field at its default, null references and false for isSavePres, so getHerbs,
     * getPatientInfo and getAddressInfo return null until they are set.
     */
    public SavedPresOrder() {}

    /**
     * Stores each argument by reference; the herbs list is not copied, so later changes to the
     * caller's list show up in this order.
     */
    public SavedPresOrder(List<HerbInfo> herbs, String count, String frequency, String taketype, String reason, String money
            , String remark, boolean isSavePres, String presName, SavedPatient patientInfo, SavedAddress addressInfo) {

        this.herbs = herbs;
        this.count = count;
        this.frequency = frequency;
        this.taketype = taketype;
        this.reason = reason;
        this.money = money;
        this.remark = remark;
        this.isSavePres = isSavePres;
        this.presName = presName;
        this.patientInfo = patientInfo;
        this.addressInfo = addressInfo;
    }

    public static class SavedPatient {
        public String id;

        public String name;

        public String age;

        public String sex;

        public String getId() {
            return StringUtils.convertNull(id);
        }

        public String getName() {
            return StringUtils.convertNull(name);
        }

        public String getAge() {
            return StringUtils.convertNull(age);
        }

        public String getSex() {
            return StringUtils.convertNull(sex);
        }

        /**
         * Maps only the exact string "1" to 男; every other value, including "0", an empty string
         * or null, yields 女.
         */
        public String getSexText() {
            return "1".equals(sex) ? "男" : "女";
        }
    }

    public static class SavedAddress {

        public String id;

        public String name;

        public String phone;

        public String address;

        public String getId() {
            return StringUtils.convertNull(id);
        }

        public String getName() {
            return StringUtils.convertNull(name);
        }

        public String getPhone() {
            return StringUtils.convertNull(phone);
        }

        public String getAddress() {
            return StringUtils.convertNull(address);
        }
    }

    /**
     * Returns the stored list itself, possibly null, with no conversion, unlike the String
     * getters.
     */
    public List<HerbInfo> getHerbs() {
        return herbs;
    }

    public String getCount() {
        return StringUtils.convertNull(count);
    }

    public String getFrequency() {
        return StringUtils.convertNull(frequency);
    }

    public String getTaketype() {
        return StringUtils.convertNull(taketype);
    }

    public String getReason() {
        return StringUtils.convertNull(reason);
    }

    public String getMoney() {
        return StringUtils.convertNull(money);
    }

    public String getRemark() {
        return StringUtils.convertNull(remark);
    }

    public boolean isSavePres() {
        return isSavePres;
    }

    public String getPresName() {
        return StringUtils.convertNull(presName);
    }

    /**
     * May return null, so callers must check it before calling the nested getters.
     */
    public SavedPatient getPatientInfo() {
        return patientInfo;
    }

    public SavedAddress getAddressInfo() {
        return addressInfo;
    }
}

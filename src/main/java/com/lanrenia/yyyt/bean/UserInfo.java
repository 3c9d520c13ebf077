/*
 * Holds a doctor's account profile as 25 public String fields, with one getter each that passes
 * the field through StringUtils.convertNull. getUsexText is the only getter that derives a value
 * instead of converting a single field. Numeric-looking values such as money, uage and clinic_fee
 * stay as text, so any arithmetic needs parsing by the caller. It implements Serializable, so
 * default Java serialization writes all 25 fields.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

/**
 * 医生用户信息
 */
public class UserInfo implements Serializable {

    public String uid; //用户ID

    public String name; //姓名

    public String usex; //性别

    public String type; //平台类型

    public String invite; //邀请码

    public String state; //用户状态

    public String tel; //手机

    public String jigou; // 医馆名称

    public String registerTime; //注册时间

    // 信息完善度参数
    public String faceimg; //头像

    public String uctx; //简介

    public String ulevel; //医生等级

    public String certificate; //资格证

    public String cardid;

    public String uage;

    public String ugoodat;

    public String ucountry;

    public String uaddress; //地址

    public String cardimg; //身份证照片
    public String cardstate; //身份证是否有效

    public String utitle;  // 职称

    public String uoffice; // 科室

    public String cert_photo;

    public String clinic_fee;

    /**
     * Kept as text; getMoney does no numeric parsing or formatting, only the convertNull pass.
     */
    public String money; //当前余额

    public String getUid() {
        return StringUtils.convertNull(uid);
    }

    public String getName() {
        return StringUtils.convertNull(name);
    }

    public String getUsex() {
        return StringUtils.convertNull(usex);
    }

    /**
     * Three-way mapping on the raw field: "1" gives 男, "0" gives 女, and anything else, such as
     * null, an empty string or "2", gives 未知. It reads usex directly, not through getUsex.
     */
    public String getUsexText() {
        return "1".equals(usex) ? "男" : "0".equals(usex) ? "女" : "未知";
    }

    public String getTel() {
        return StringUtils.convertNull(tel);
    }

    public String getFaceimg() {
        return StringUtils.convertNull(faceimg);
    }

    public String getRegisterTime() {
        return StringUtils.convertNull(registerTime);
    }

    public String getType() {
        return StringUtils.convertNull(type);
    }

    public String getInvite() {
        return StringUtils.convertNull(invite);
    }

    public String getState() {
        return StringUtils.convertNull(state);
    }

    public String getUctx() {
        return StringUtils.convertNull(uctx);
    }

    public String getUlevel() {
        return StringUtils.convertNull(ulevel);
    }

    public String getCertificate() {
        return StringUtils.convertNull(certificate);
    }

    public String getCardid() {
        return StringUtils.convertNull(cardid);
    }

    public String getUaddress() {
        return StringUtils.convertNull(uaddress);
    }

    public String getUage() {
        return StringUtils.convertNull(uage);
    }

    public String getUgoodat() {
        return StringUtils.convertNull(ugoodat);
    }

    public String getUcountry() {
        return StringUtils.convertNull(ucountry);
    }

    public String getMoney() {
        return StringUtils.convertNull(money);
    }

    public String getCardimg() {
        return StringUtils.convertNull(cardimg);
    }

    public String getCardstate() {
        return StringUtils.convertNull(cardstate);
    }

    public String getUtitle() {
        return StringUtils.convertNull(utitle);
    }

    public String getUoffice() {
        return StringUtils.convertNull(uoffice);
    }

    public String getCert_photo() {
        return StringUtils.convertNull(cert_photo);
    }

    public String getJigou() {
        return StringUtils.convertNull(jigou);
    }

    public String getClinic_fee() {
        return StringUtils.convertNull(clinic_fee);
    }
}

/*
 * Holds the fields shared by order screens and turns the paystate string, plus the current user
 * role, into permission checks. The role comes from SharePreUtils.isUserDoctor() on every call
 * rather than being stored on the object. OrderDetails extends this class with amounts, address
 * and herbs.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;

import java.io.Serializable;

public class OrderBase implements Serializable {

    public String id;
    public String order_num;
    /**
     * Compared as text: "0", "1", "2" and "-1" are matched exactly, and the numeric checks go
     * through StringUtils.convertString2Count.
     */
    public String paystate;
    public String reason;
    public String total_money;
    public String timeText;
    public String pat_id;
    public String pat_name;
    public String pat_gender;
    public String genderText;
    public String pat_age;
    public String uid;
    public String docName;
    public String docText;
    public String docImg;
    public String stateText;

    public String getId() {
        return StringUtils.convertNull(id);
    }

    public String getOrder_num() {
        return StringUtils.convertNull(order_num);
    }

    public String getReason() {
        return StringUtils.convertNull(reason);
    }

    public String getTotal_money() {
        return StringUtils.convertNull(total_money);
    }

    public String getTimeText() {
        return StringUtils.convertNull(timeText);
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

    public String getUid() {
        return StringUtils.convertNull(uid);
    }

    public String getDocName() {
        return StringUtils.convertNull(docName);
    }

    public String getDocText() {
        return StringUtils.convertNull(docText);
    }

    public String getDocImg() {
        return StringUtils.convertNull(docImg);
    }

    public String getPaystate() {
        return StringUtils.convertNull(paystate);
    }

    public String getStateText() {
        return StringUtils.convertNull(stateText);
    }

    public boolean isCanPay() {
        return "0".equals(paystate);
    }

    /**
     * Example with paystate "0": isCanPay is true for anyone, isCanEdit only when the user is a
     * doctor, and isCanDelete is false unless convertString2Count gives more than 1.
     */
    public boolean isCanEdit() {
        return SharePreUtils.isUserDoctor() && "0".equals(paystate);
    }

    public boolean isCanComment() {
        return !SharePreUtils.isUserDoctor() && "2".equals(paystate);
    }

    public boolean isCanFinish() {
        return !SharePreUtils.isUserDoctor() && "1".equals(paystate);
    }

    /**
     * isCanNew, isCanDelete and isFinish share the test that convertString2Count(paystate) is
     * above 1, so they agree on which orders count as finished.
     */
    public boolean isCanNew() {
        return SharePreUtils.isUserDoctor() && StringUtils.convertString2Count(paystate) > 1;
    }

    /**
     * "-1" is matched as a string before the numeric test, so it allows deletion even though it is
     * not above 1.
     */
    public boolean isCanDelete() {
        return "-1".equals(paystate) || StringUtils.convertString2Count(paystate) > 1;
    }

    public boolean isFinish() {
        return StringUtils.convertString2Count(paystate) > 1;
    }
}

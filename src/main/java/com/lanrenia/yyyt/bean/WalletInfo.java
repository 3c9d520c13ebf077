/*
 * Exposes three wallet amounts as display strings, substituting "0" for any missing amount.
 */
package com.lanrenia.yyyt.bean;

import android.text.TextUtils;

import com.lanrenia.yyyt.util.StringUtils;

public class WalletInfo {

    public String total; //总收入

    public String today; //今日金额

    public String rest; //余额

    /**
     * TextUtils.isEmpty is true for both null and "", so either form of rest returns "0"; any
     * other text goes through StringUtils.convertNull. The other two getters follow the same rule.
     */
    public String getYue() {
        return TextUtils.isEmpty(rest) ? "0" : StringUtils.convertNull(rest);
    }

    public String getTodayReward() {
        return TextUtils.isEmpty(today) ? "0" : StringUtils.convertNull(today);
    }

    public String getTotalReward() {
        return TextUtils.isEmpty(total) ? "0" : StringUtils.convertNull(total);
    }
}

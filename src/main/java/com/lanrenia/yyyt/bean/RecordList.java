/*
 * Holds one record row of date, time, tip, text and money as strings, each read through a
 * convertNull getter; money stays unparsed text.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

public class RecordList {

    public String date;
    public String time;
    public String tip;
    public String txt;
    public String money;

    public String getDate() {
        return StringUtils.convertNull(date);
    }

    public String getTime() {
        return StringUtils.convertNull(time);
    }

    public String getTip() {
        return StringUtils.convertNull(tip);
    }

    public String getTxt() {
        return StringUtils.convertNull(txt);
    }

    public String getMoney() {
        return StringUtils.convertNull(money);
    }
}

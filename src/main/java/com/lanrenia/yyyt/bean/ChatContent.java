/*
 * Carries one chat message as public fields, with getters that pass every string field through
 * StringUtils.convertNull; only the int id is returned as is. Paired fields with p_ and d_
 * prefixes, such as p_img and d_img or p_uid and d_uid, sit side by side in one message.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

public class ChatContent {

    /**
     * A primitive int, so an absent value reads as 0 rather than null.
     */
    public int id;
    public String p_uid;
    public String d_uid;
    public String p_ctx;
    public String p_time;
    public String p_time_text;
    public String p_who;
    public String p_pic;
    public String p_img;
    public String d_img;
    public String p_share;

    public String getP_img() {
        return StringUtils.convertNull(p_img);
    }

    public String getD_img() {
        return StringUtils.convertNull(d_img);
    }

    public int getId() {
        return id;
    }

    public String getP_uid() {
        return StringUtils.convertNull(p_uid);
    }

    public String getD_uid() {
        return StringUtils.convertNull(d_uid);
    }

    public String getP_ctx() {
        return StringUtils.convertNull(p_ctx);
    }

    public String getP_time() {
        return StringUtils.convertNull(p_time);
    }

    public String getP_time_text() {
        return StringUtils.convertNull(p_time_text);
    }

    public String getP_pic() {
        return StringUtils.convertNull(p_pic);
    }

    public String getP_who() {
        return StringUtils.convertNull(p_who);
    }

    public String getP_share() {
        return StringUtils.convertNull(p_share);
    }
}

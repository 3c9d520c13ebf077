package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

/**
 * Holds one conversation-list entry as public string fields, with convertNull-backed getters for
 * only part of them. uid, registertime, pass, type, tel, d_uid and p_who have no getter and are
 * reachable only as public fields. Unlike in ChatContent, id here is a String.
 */
public class ChatList {

    public String id;
    public String p_ctx;
    public String p_time;
    public String p_time_text;
    public String uid;
    public String registertime;
    public String pass;
    public String type;
    public String name;
    public String faceimg;
    public String p_pic;
    public String tel;
    public String p_share;
    public String p_uid;
    public String d_uid;
    public String p_who;

    public String getId() {
        return StringUtils.convertNull(id);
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

    public String getName() {
        return StringUtils.convertNull(name);
    }

    public String getFaceimg() {
        return StringUtils.convertNull(faceimg);
    }

    public String getP_pic() {
        return StringUtils.convertNull(p_pic);
    }

    public String getP_share() {
        return StringUtils.convertNull(p_share);
    }

    /**
     * Of the user id fields, only p_uid has a getter.
     */
    public String getP_uid() {
        return StringUtils.convertNull(p_uid);
    }
}

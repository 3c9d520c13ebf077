/*
 * Holds one article entry as public fields and exposes each through a getter that routes the raw
 * value through StringUtils.convertNull. Several getters are named for what the screen shows
 * rather than for the field: getUserImg reads avatar, getUserName reads docName, getTime reads
 * addtimeStr and getThumb reads head_pic.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

public class ArticleList {

    public String aid;

    public String avatar;

    public String docName;

    public String addtimeStr;

    /**
     * readcount and sharecount are kept as strings, and their getters return them unparsed.
     */
    public String readcount;

    public String sharecount;

    public String title;

    public String content;

    // 图片
    public String head_pic;

    public String getAid() {
        return StringUtils.convertNull(aid);
    }

    public String getUserImg() {
        return StringUtils.convertNull(avatar);
    }

    public String getUserName() {
        return StringUtils.convertNull(docName);
    }

    public String getTime() {
        return StringUtils.convertNull(addtimeStr);
    }

    public String getReadcount() {
        return StringUtils.convertNull(readcount);
    }

    public String getSharecount() {
        return StringUtils.convertNull(sharecount);
    }

    public String getTitle() {
        return StringUtils.convertNull(title);
    }

    public String getContent() {
        return StringUtils.convertNull(content);
    }

    public String getThumb() {
        return StringUtils.convertNull(head_pic);
    }

}

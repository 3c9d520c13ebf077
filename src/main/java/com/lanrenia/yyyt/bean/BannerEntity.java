/*
 * Banner data filled through public fields; each getter passes its field through
 * StringUtils.convertNull.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

/**
 * 首页轮播图，pic 是图片的相对路径
 */
public class BannerEntity {

    public String pic;

    public String title;

    public String url;

    public String getPic() {
        return StringUtils.convertNull(pic);
    }

    public String getTitle() {
        return StringUtils.convertNull(title);
    }

    public String getUrl() {
        return StringUtils.convertNull(url);
    }
}

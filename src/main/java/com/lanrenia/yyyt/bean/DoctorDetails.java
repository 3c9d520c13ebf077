/*
 * Holds one doctor's profile together with that doctor's visit schedule and articles, reusing the
 * VisitInfo type that AdapterZuozhenMore renders and the ArticleList type. String getters go
 * through StringUtils.convertNull, the follow flag is a plain boolean, and the two list getters
 * never return null.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DoctorDetails {

    public String uid;
    public String name;
    public String faceimg;
    public String utitle;
    public String jigou;
    public String ugoodat;
    public String uctx;
    /**
     * The follow state is a boolean here, unlike DoctorList.followed, which is a string compared
     * with "1".
     */
    public boolean follow;
    public String xingqi;
    public List<VisitInfo> visit;
    public List<ArticleList> articles;

    public String getUid() {
        return StringUtils.convertNull(uid);
    }

    public String getName() {
        return StringUtils.convertNull(name);
    }

    public String getFaceimg() {
        return StringUtils.convertNull(faceimg);
    }

    public String getUtitle() {
        return StringUtils.convertNull(utitle);
    }

    public String getJigou() {
        return StringUtils.convertNull(jigou);
    }

    public String getUgoodat() {
        return StringUtils.convertNull(ugoodat);
    }

    public String getUctx() {
        return StringUtils.convertNull(uctx);
    }

    public String getXingqi() {
        return StringUtils.convertNull(xingqi);
    }

    public boolean isFollow() {
        return follow;
    }

    /**
     * A null list yields a new empty ArrayList on each call, so adding to the result only sticks
     * when visit was already set; getArticles behaves the same way.
     */
    public List<VisitInfo> getVisit() {
        return visit == null ? new ArrayList<>() : visit;
    }

    public List<ArticleList> getArticles() {
        return articles == null ? new ArrayList<>() : articles;
    }
}

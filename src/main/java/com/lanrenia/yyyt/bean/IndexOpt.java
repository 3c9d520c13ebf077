/*
 * Immutable entry made of a title, a resource id and a count; the two-argument constructor
 * delegates with a count of 0.
 */
package com.lanrenia.yyyt.bean;

public class IndexOpt {
    private String title;
    private int resourceId;
    /**
     * The = 0 initializer is always replaced, since both constructors end in the three-argument
     * one.
     */
    private int count = 0;

    public IndexOpt(String title, int resourceId, int count) {
        this.title = title;
        this.resourceId = resourceId;
        this.count = count;
    }

    public IndexOpt(String title, int resourceId) {
        this(title, resourceId, 0);
    }

    public String getTitle() {
        return title;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getCount() {
        return count;
    }
}

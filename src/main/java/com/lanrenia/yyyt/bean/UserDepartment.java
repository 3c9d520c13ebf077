/*
 * A department name fixed at construction, with a selected flag that stays mutable so a list can
 * toggle choices in place.
 */
package com.lanrenia.yyyt.bean;

/**
 * 可选择的科室（或擅长）
 */
public class UserDepartment {
    private String departmentName;
    private boolean isSelected;

    public UserDepartment(String departmentName, boolean isSelected) {
        this.departmentName = departmentName;
        this.isSelected = isSelected;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}

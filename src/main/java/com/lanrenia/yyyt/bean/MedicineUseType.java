/*
 * Pairs a use-type label with an isHasWait flag, and getNormalUseType supplies the four fixed
 * choices.
 */
package com.lanrenia.yyyt.bean;

import java.util.ArrayList;
import java.util.List;

public class MedicineUseType {

    public String typeName;
    public boolean isHasWait = false;

    public MedicineUseType(String typeName, boolean isHasWait) {
        this.typeName = typeName;
        this.isHasWait = isHasWait;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isHasWait() {
        return isHasWait;
    }

    /**
     * Builds a new list on each call. Only the first two entries carry isHasWait true; the last
     * two carry false.
     */
    public static List<MedicineUseType> getNormalUseType() {
        List<MedicineUseType> typeList = new ArrayList<>(4);
        typeList.add(new MedicineUseType("先煎", true));
        typeList.add(new MedicineUseType("后下", true));
        typeList.add(new MedicineUseType("包煎", false));
        typeList.add(new MedicineUseType("另包冲服", false));
        return typeList;
    }
}

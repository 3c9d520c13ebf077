/*
 * Wraps a boil-time label, and getNormalBoilTime supplies the fixed set of five choices.
 */
package com.lanrenia.yyyt.bean;

import java.util.ArrayList;
import java.util.List;

public class MedicineBoilTime {

    public String timeName;

    public MedicineBoilTime(String timeName) {
        this.timeName = timeName;
    }

    public String getTimeName() {
        return timeName;
    }

    /**
     * Builds a new list on every call, so a caller may change it without affecting later calls.
     * The labels run from 5 to 30 minutes in ascending order.
     */
    public static List<MedicineBoilTime> getNormalBoilTime() {
        List<MedicineBoilTime> boilTimes = new ArrayList<>(5);
        boilTimes.add(new MedicineBoilTime("5分钟"));
        boilTimes.add(new MedicineBoilTime("10分钟"));
        boilTimes.add(new MedicineBoilTime("15分钟"));
        boilTimes.add(new MedicineBoilTime("20分钟"));
        boilTimes.add(new MedicineBoilTime("30分钟"));
        return boilTimes;
    }
}

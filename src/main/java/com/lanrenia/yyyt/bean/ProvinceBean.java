/*
 * Nests a region hierarchy: each province has cities, and each city has area names as plain
 * strings.
 */
package com.lanrenia.yyyt.bean;

import java.util.ArrayList;
import java.util.List;

public class ProvinceBean {

    public String name;
    public List<CityBean> city;

    public String getName() {
        return name;
    }

    /**
     * Names are returned raw, without convertNull, while both list getters replace null with a new
     * empty list.
     */
    public List<CityBean> getCityList() {
        return city == null ? new ArrayList<>() : city;
    }

    public static class CityBean {

        public String name;
        public List<String> area;

        public String getName() {
            return name;
        }

        public List<String> getArea() {
            return area == null ? new ArrayList<>() : area;
        }
    }
}

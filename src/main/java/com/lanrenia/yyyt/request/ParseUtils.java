/*
 * Wraps fastjson parsing and serialisation so failures are printed as stack traces instead of
 * thrown. On failure, object parsing returns null, array parsing returns a new empty list, and
 * serialisation returns an empty string. The request callbacks rely on these fallbacks when they
 * turn a response body into beans.
 */
package com.lanrenia.yyyt.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class ParseUtils {

    public final static <T> T parseObject(String json, Class<T> clazz) {
        T t = null;
        try {
            // Any parse exception leaves t null, so callers must null-check the result.
            t = JSON.parseObject(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    public final static <T> List<T> parseArray(String json, Class<T> clazz) {
        List<T> tList;
        // Null or empty input short-circuits to a new empty list without calling fastjson.
        if (TextUtils.isEmpty(json)) {
            tList = new ArrayList<>();
        } else {
            try {
                tList = JSON.parseArray(json, clazz);
            } catch (Exception e) {
                e.printStackTrace();
                tList = new ArrayList<>();
            }
        }
        return tList;
    }

    public static <T> String toJsonString(List<T> tList) {
        // Starts as empty so a serialisation failure returns "" rather than null.
        String json = "";
        try {
            json = JSON.toJSONString(tList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static <T> String toJsonString(T object) {
        String json = "";
        try {
            json = JSON.toJSONString(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}

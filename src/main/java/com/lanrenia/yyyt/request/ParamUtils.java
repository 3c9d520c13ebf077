package com.lanrenia.yyyt.request;

import java.util.HashMap;
import java.util.Map;

public class ParamUtils {

    /**
     * Builds a new empty mutable map on every call, so callers never share one.
     */
    public static Map<String, String> getParamMap() {
        Map<String, String> paramMap = new HashMap<>();
        return paramMap;
    }
}

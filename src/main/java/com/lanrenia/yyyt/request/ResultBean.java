/*
 * Generic server envelope holding a numeric code and data. Code 1 means success; on failure, a
 * string data field doubles as the error message.
 */
package com.lanrenia.yyyt.request;

import com.lanrenia.yyyt.util.StringUtils;

public class ResultBean<T> {
    public static final int REQUEST_OK = 1;
    public int code;
    //当错误情况下为 String类型
    public T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return data instanceof String ? StringUtils.convertNull((String) data) : "";
    }

    public T getData() {
        return data;
    }

    public boolean isReturnOk() {
        return REQUEST_OK == code;
    }
}

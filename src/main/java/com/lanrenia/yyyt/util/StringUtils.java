/*
 * Stateless string helpers. The number helpers parse with BigDecimal and fall back to zero on null
 * or bad input. The URL helpers prefix server-relative paths with the server base address, and the
 * validators check phone and ID-card formats with whole-string regex matches.
 */
package com.lanrenia.yyyt.util;

import com.lanrenia.yyyt.request.RequestHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 字符串转换、校验的帮助类
 */
public class StringUtils {

    public static String convertNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * 转换成整数，带小数的取整数部分（如金额 "150.50" 为 150），无法转换的为 0
     */
    public static int convertString2Count(String str) {
        try {
            // The value is truncated toward zero: "150.50" gives 150 and "-2.7" gives -2. A null
            // input throws, which is caught and returns 0. Values beyond the int range saturate at
            // Integer.MAX_VALUE or MIN_VALUE.
            return (int) Double.parseDouble(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 总金额的数值，保留两位小数，无法转换的为 0
     */
    public static float convertHerbMoneyTotal(String money) {
        // HALF_UP rounds "12.345" to 12.35, but the returned float can only approximate that
        // decimal.
        return toDecimal(money).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * 总金额的显示，两位小数，如 12.5 为 "12.50"
     */
    public static String convertHerbMoneyTotal(float money) {
        // Float.toString gives the shortest decimal form, so 12.5f becomes "12.5" and then
        // "12.50". This avoids the long binary expansion that new BigDecimal(float) would produce.
        return toDecimal(Float.toString(money)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 单价的显示，去掉末尾的 0，如 "3.50" 为 "3.5"，无法转换的为 "0"；结果可以再用 BigDecimal 计算
     */
    public static String convertHerbMoneyItem(String money) {
        // toPlainString avoids the exponent form that stripTrailingZeros can produce, so "100.00"
        // becomes "100" rather than "1E+2".
        return toDecimal(money).stripTrailingZeros().toPlainString();
    }

    /**
     * 重量的显示，最多两位小数，去掉末尾的 0，如 10.0 为 "10"，1.5 为 "1.5"
     */
    public static String convertHerbWeight(float weight) {
        return convertHerbWeight(Float.toString(weight));
    }

    /**
     * 重量的显示，最多两位小数，去掉末尾的 0，如 "10.00" 为 "10"，无法转换的（如空）为 "0"
     */
    public static String convertHerbWeight(String weight) {
        // "1.005" rounds to "1.01". "10.00" strips to 1E+1, and toPlainString turns that back into
        // "10".
        return toDecimal(weight).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    public static float convertHerbWeight2Float(String weight) {
        return toDecimal(weight).floatValue();
    }

    /**
     * 转换成可以继续拼接参数（"&key=value"）的完整网址
     */
    public static String convertHttpUrl(String url) {
        String httpUrl = convertWebUrl(url);
        // For example, "/h5/a" becomes BASE_IP + "/h5/a?", while a URL that already has a "?" is
        // kept as is.
        return httpUrl.contains("?") ? httpUrl : httpUrl + "?";
    }

    /**
     * 服务器返回的相对路径加上服务器地址，完整网址不变
     */
    public static String convertWebUrl(String url) {
        String webUrl = convertNull(url).trim();
        if (webUrl.startsWith("http://") || webUrl.startsWith("https://")) {
            return webUrl;
        }

        // A slash is added only when missing, so "/a" and "a" both give BASE_IP + "/a"; null or
        // blank gives BASE_IP + "/".
        return RequestHelper.BASE_IP + (webUrl.startsWith("/") ? "" : "/") + webUrl;
    }

    /**
     * 不是 1 开头的 11 位手机号时返回 true
     */
    public static boolean isNotRightPhone(String phone) {
        return phone == null || !phone.matches("1\\d{10}");
    }

    /**
     * 不是 18 位身份证号（17 位数字加数字或 X）时返回 true
     */
    public static boolean isNotRightIDCardNum(String idCard) {
        return idCard == null || !idCard.matches("\\d{17}[\\dXx]");
    }

    private static BigDecimal toDecimal(String str) {
        try {
            // Trims first. null and non-numeric text such as "abc" both become ZERO.
            return new BigDecimal(str.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}

/*
 * Keeps the resultStatus and result entries of the map that payV2 returns; a missing key leaves
 * its field null.
 */
package com.lanrenia.yyyt.alipay;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 的返回结果
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    // 9000 为支付成功
    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

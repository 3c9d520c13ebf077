/*
 * Builds request parameters for the server calls: a fresh string map, and for order edits the
 * loaded order's fields with a new patient and address swapped in. Herb lines become HerbParam
 * objects and are serialised to one JSON string, so the whole herb list fits into a single map
 * value.
 */
package com.lanrenia.yyyt.request;

import com.lanrenia.yyyt.bean.HerbParam;
import com.lanrenia.yyyt.bean.HerbPrescription;
import com.lanrenia.yyyt.bean.OrderDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamUtils {

    /**
     * Returns a new mutable map on every call, so each request fills its own map without touching
     * another's.
     */
    public static Map<String, String> getParamMap() {
        return new HashMap<>();
    }

    /**
     * editOrder 的参数：已加载订单的全部内容（editOrder 要整单），换上给定的就诊人和收货地址
     */
    public static Map<String, String> getOrderEditParamMap(OrderDetails order, String patientId, String addressId) {
        Map<String, String> paramMap = getParamMap();
        paramMap.put("id", order.getId());
        paramMap.put("uid", order.getUid());
        // Herbs travel as one JSON array string; if serialisation throws, toJsonString gives an
        // empty string and the request still goes out.
        paramMap.put("herbs", ParseUtils.toJsonString(getHerbParamList(order.getHerbs())));
        paramMap.put("count", order.getNum());
        paramMap.put("frequency", order.getTimes());
        paramMap.put("taketype", order.getWays());
        paramMap.put("reason", order.getReason());
        paramMap.put("money", order.getMoney());
        paramMap.put("remark", order.getRemark());
        paramMap.put("patientId", patientId);
        paramMap.put("addressId", addressId);
        return paramMap;
    }

    /**
     * 订单药材的提交参数：每味药的 id、重量和用法
     */
    public static List<HerbParam> getHerbParamList(List<HerbPrescription> herbs) {
        // Presized to the input and filled in input order; an empty herb list gives an empty
        // result list.
        List<HerbParam> herbParamList = new ArrayList<>(herbs.size());
        for (HerbPrescription medicine : herbs) {
            HerbParam herbParam = new HerbParam();
            herbParam.herbId = medicine.getH_id();
            herbParam.herbWeight = medicine.getNum();
            herbParam.herbUses = medicine.getUsage();
            herbParamList.add(herbParam);
        }
        return herbParamList;
    }
}

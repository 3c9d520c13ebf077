/*
 * Extends OrderBase with the quantity, timing, amounts, shipping address, link and herb list of
 * one order. Getters pass strings through StringUtils.convertNull, getHerbs never returns null,
 * and getLink builds a URL from the link field and the inherited id.
 */
package com.lanrenia.yyyt.bean;

import com.lanrenia.yyyt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderDetails extends OrderBase {

    public String num;
    public String money;
    public String times;
    public String ways;
    public String remark;
    public String addressid;
    public String addressname;
    public String addresstel;
    public String address;
    public String medi_money;
    public String freight;
    public String link;
    public String order_money;

    public List<HerbPrescription> herbs;

    public String getNum() {
        return StringUtils.convertNull(num);
    }

    public String getTimes() {
        return StringUtils.convertNull(times);
    }

    public String getWays() {
        return StringUtils.convertNull(ways);
    }

    public String getMoney() {
        return StringUtils.convertNull(money);
    }

    public String getRemark() {
        return StringUtils.convertNull(remark);
    }

    public String getAddressid() {
        return StringUtils.convertNull(addressid);
    }

    public String getAddressname() {
        return StringUtils.convertNull(addressname);
    }

    public String getAddresstel() {
        return StringUtils.convertNull(addresstel);
    }

    public String getAddress() {
        return StringUtils.convertNull(address);
    }

    public String getMedi_money() {
        return StringUtils.convertNull(medi_money);
    }

    public String getFreight() {
        return StringUtils.convertNull(freight);
    }

    public String getOrderMoney() {
        return StringUtils.convertNull(order_money);
    }

    public String getLink() {
        // Appends the inherited id field directly rather than calling getId(). With id "12", the
        // result is the converted link followed by "?orderid=12".
        return StringUtils.convertWebUrl(link) + "?orderid=" + id;
    }

    public List<HerbPrescription> getHerbs() {
        // A null herbs list yields a new empty ArrayList on each call, so items added to it are
        // not kept on the object.
        return herbs == null ? new ArrayList<>() : herbs;
    }
}

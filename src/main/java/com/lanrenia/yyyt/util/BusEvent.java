/*
 * Holds EventBus event types. Subscribers select an event by its class, so the refresh classes
 * carry no data and the class itself is the message. The two value classes set their field once in
 * the constructor and offer no setter.
 */
package com.lanrenia.yyyt.util;

/**
 * EventBus 事件集合
 */
public class BusEvent {

    // 刷新订单列表
    public static class RefreshOrderList {
    }

    // 刷新用户信息
    public static class RefreshUserInfo {
    }

    // 刷新聊天会话列表
    public static class RefreshChatList {
    }

    // 刷新收益/提现记录
    public static class RefreshRecordList {
    }

    // 刷新预约列表
    public static class RefreshSubscribeList {
    }

    // 刷新坐诊信息
    public static class RefreshZuozhenList {
    }

    /**
     * 版本更新结果，isNext 为 false 时首页关闭
     */
    public static class UpdateEvent {
        private boolean isNext;

        public UpdateEvent(boolean isNext) {
            this.isNext = isNext;
        }

        public boolean isNext() {
            return isNext;
        }
    }

    /**
     * 微信支付结果，code 即 BaseResp.errCode（0 成功，-2 取消）
     */
    public static class EventWxResult {
        private int code;

        public EventWxResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}

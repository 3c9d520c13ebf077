/*
 * Central table of server endpoint URLs, plus helpers that build web page links. Each API constant
 * is the base host, then the fixed Index2 path, then an action name. All of them are concatenated
 * once when the class loads, so a later change to the host property does not affect them. Web page
 * links use a separate Web path and are built on demand, with the stored user id appended as a
 * query parameter.
 */
package com.lanrenia.yyyt.request;

import com.lanrenia.yyyt.util.SharePreUtils;

public class RequestHelper {

    /**
     * No trailing slash here: both paths begin with "/", so the joined URL has exactly one slash.
     * The system property yyyt.server points the app at another server (read once, at class load).
     */
    public static final String BASE_IP = System.getProperty("yyyt.server", "https://www.app-server.example");
    /**
     * API path segment; it starts and ends with a slash, so action names are appended directly
     * with no separator.
     */
    private static final String BASE_ADDRESS = "/index.php/Home/Index2/";
    /**
     * Web page path segment, used only by the two link builders at the end of the class.
     */
    private static final String BASE_WEB_ADDRESS = "/index.php/Home/Web/";
    /**
     * For example, USER_LOGIN is BASE_IP followed by /index.php/Home/Index2/login.
     */
    private static final String BASE_URL = BASE_IP + BASE_ADDRESS;
    private static final String BASE_WEB_URL = BASE_IP + BASE_WEB_ADDRESS;

    /**
     * Constant names can change freely, but each string suffix must match a server route exactly,
     * character for character, or the request reaches a different endpoint.
     */
    public static final String USER_LOGIN = BASE_URL + "login";//登录
    public static final String USER_REGISTER = BASE_URL + "regist";//注册
    public static final String PASS_CHANGE = BASE_URL + "updatePassword";//修改密码
    public static final String USER_INFO = BASE_URL + "getUtelByUid";//获取用户信息
    public static final String USER_INFO_BY_TEL = BASE_URL + "getUserInfoByTel";//根据手机号获取用户信息
    public static final String USER_INFO_UPDATE = BASE_URL + "updateUserById";//修改个人信息
    public static final String ARTICLE_SEND = BASE_URL + "addArticle";//发帖
    public static final String USER_DEPARTMENT_LIST = BASE_URL + "getKeshiCate";//用户科室种类
    public static final String USER_POSITION_LIST = BASE_URL + "getZhichengCate";//用户职称种类
    public static final String USER_GOOD_AT_LIST = BASE_URL + "getShanchangCate";//用户擅长种类
    public static final String UPLOAD_IMAGE_SINGLE = BASE_URL + "uploadImg";//上传图片
    public static final String AUTH_DOCTOR = BASE_URL + "updateUserByRenZheng";//提交认证
    public static final String MY_PRESCRIPTION_ADD = BASE_URL + "addPrescription";//新增方案
    public static final String MY_PRESCRIPTION_DELETE = BASE_URL + "delPrescription";//删除方案
    public static final String MY_PRESCRIPTION_EDIT = BASE_URL + "editPrescription";//修改方案
    public static final String MY_PRESCRIPTION_LIST = BASE_URL + "getPrescriptionByUid";//获取方案列表
    public static final String MY_PRESCRIPTION_DETAILS = BASE_URL + "getPreInfoById";//获取方案详情
    public static final String RECEIVE_ADDRESS_ADD = BASE_URL + "addAddress";//新增地址
    public static final String RECEIVE_ADDRESS_DELETE = BASE_URL + "delAddress";//删除地址
    public static final String RECEIVE_ADDRESS_EDIT = BASE_URL + "editAddress";//修改地址
    public static final String RECEIVE_ADDRESS_LIST = BASE_URL + "searchAllAddress";//获取地址列表
    public static final String RECEIVE_ADDRESS_DETAILS = BASE_URL + "searchAddress";//获取地址详情
    public static final String SEND_MSG_CODE = BASE_URL + "getcoderom";//发送短信验证码
    public static final String MOBILE_CHECK = BASE_URL + "seachTel";//检查手机号
    public static final String INDEX_ARTICLE = BASE_URL + "getTopNewsList";//首页文章列表
    public static final String INDEX_BANNER = BASE_URL + "getBanner";//首页轮播图片
    public static final String HERB_MEDICINE_LIST = BASE_URL + "seachHerbsinfoByHName";//根据药名搜索
    public static final String DOCTOR_LIST = BASE_URL + "getDoctorList";//搜索医生列表
    public static final String DOCTOR_LIST_FOCUS = BASE_URL + "getFollowListByUid";//关注的医生列表
    public static final String DOCTOR_INFO = BASE_URL + "getYiguanInfo";//医生详情
    public static final String DOCTOR_FOLLOW = BASE_URL + "followDoctor";//关注取关医生
    public static final String DOCTOR_FOLLOW_CHECK = BASE_URL + "checkFollow";//是否关注医生
    public static final String WALLET_RECORD = BASE_URL + "rebate";//收益记录
    public static final String WITHDRAW_RECORD = BASE_URL + "withdraw";//提现记录
    public static final String WITHDRAW_ADD = BASE_URL + "update_withdraw_state";//提现
    public static final String ORDER_ADD = BASE_URL + "addOrder";//添加订单
    public static final String ORDER_EDIT = BASE_URL + "editOrder";//修改订单
    public static final String ORDER_DELETE = BASE_URL + "delOrder";//删除订单
    public static final String ORDER_COMMENT = BASE_URL + "addComment2Order";//订单评论
    public static final String ORDER_LIST = BASE_URL + "getOrderListByUid";//获取订单列表
    public static final String ORDER_FINISH = BASE_URL + "orderSign";//完成问诊
    public static final String ORDER_DETAILS = BASE_URL + "getOrderInfoById";//订单详情
    public static final String ORDER_CANCEL = BASE_URL + "cancleOrder";//取消订单
    public static final String ORDER_PAY_ALIPAY = BASE_URL + "alipay_order";//支付宝支付
    public static final String ORDER_PAY_WXPAY = BASE_URL + "Wxpay";//微信支付
    public static final String CHAOFANG_ORDER_COUNT = BASE_URL + "getOrderCountByUid";//获取接诊量
    public static final String SUBSCRIBE_LIST = BASE_URL + "getChaofangListByUid";//预约列表
    public static final String CHAT_LIST = BASE_URL + "getPatientChatAll";//聊天会话列表(医生)
    public static final String CHAT_LIST_NORMAL = BASE_URL + "getPatientChatAllByPUid";//聊天会话列表(普通用户)
    public static final String CHAT_CONTENT = BASE_URL + "getPatientChatByUid";//聊天内容
    public static final String CHAT_SEND = BASE_URL + "addPatientChat";//发送聊天内容
    public static final String ORDER_HISTORY_LIST = BASE_URL + "getPatientOrderList";//历史订单列表
    public static final String PATIENT_LIST = BASE_URL + "searchAllMedical";//查看所有就诊人
    public static final String PATIENT_ADD = BASE_URL + "addMedical";//添加就诊人
    public static final String PATIENT_DELETE = BASE_URL + "delMedical";//删除就诊人
    public static final String PATIENT_EDIT = BASE_URL + "editMedical";//编辑就诊人
    public static final String PATIENT_DETAILS = BASE_URL + "searchMedical";//查看就诊人详情
    public static final String FEED_BACK = BASE_URL + "addFeedBack";//意见反馈
    public static final String VERSION_INFO = BASE_URL + "getVersion";//本机版本信息
    public static final String WALLET_INFO = BASE_URL + "getUserMoney";//获取用户钱包信息
    public static final String VISIT_LIST = BASE_URL + "getVisitByUid";//上门服务列表
    public static final String VISIT_ADD = BASE_URL + "addVisitByUid";//上门服务新增
    public static final String VISIT_DELETE = BASE_URL + "delVisitByVid";//上门服务删除
    public static final String VISIT_ADDRESS_LIST = BASE_URL + "getVisitAddressByUid";//上门地址列表
    public static final String VISIT_ADDRESS_EDIT = BASE_URL + "addVisitAddressByUid";//新增编辑上门服务地址
    public static final String VISIT_ADDRESS_DELETE = BASE_URL + "devisit";//上门服务删除
    /**
     * Page type codes accepted by getWebHrefByType; each code maps to one slug under the Web path.
     */
    public static final int WEB_TYPE_BAIKE = 0;//百科
    public static final int WEB_TYPE_YIGUAN = 1;//益冠
    public static final int WEB_TYPE_QIANBAO = 2;//钱包
    public static final int WEB_TYPE_HONOR = 3;//荣誉墙
    public static final int WEB_TYPE_ABOUT = 4;//关于

    /**
     * Builds a web page URL for a type code: the slug for that type, then ?uid= and the current
     * user id from SharePreUtils. For example, WEB_TYPE_HONOR gives BASE_IP +
     * /index.php/Home/Web/honor?uid= followed by the id.
     */
    public static String getWebHrefByType(int type) {
        // An unknown type keeps this empty slug, so the URL ends at the Web path followed directly
        // by ?uid=.
        String href = "";
        switch (type) {
            case WEB_TYPE_BAIKE:
                href = "baike";
                break;
            case WEB_TYPE_YIGUAN:
                href = "yiguan";
                break;
            case WEB_TYPE_QIANBAO:
                href = "wallet";
                break;
            case WEB_TYPE_HONOR:
                href = "honor";
                break;
            case WEB_TYPE_ABOUT:
                href = "about";
                break;
        }
        // The user id is read on each call, so the link reflects whoever is logged in now, not at
        // class load.
        return BASE_WEB_URL + href + "?uid=" + SharePreUtils.getUserId();
    }

    /**
     * The article id becomes a path segment, not a query parameter, and no uid is added; aid goes
     * in as given, so an id of 42 yields BASE_IP + /index.php/Home/Web/article/id/42.
     */
    public static String getArticleDetailsUrl(String aid) {
        return BASE_WEB_URL + "article/id/" + aid;
    }
}

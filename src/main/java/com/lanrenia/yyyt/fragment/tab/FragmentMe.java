/*
 * Shows the signed-in user's profile header and a grid of shortcuts for the personal-center tab,
 * and routes each tap to the matching screen. Profile data is fetched from the server each time
 * the fragment is un-hidden and whenever a BusEvent.RefreshUserInfo is posted; the result fills
 * the header views and is saved through SharePreUtils. initView must run before any response
 * arrives, since updateUserInfo writes straight into the view fields it assigns. The EventBus
 * registration made in onAttach and the pending request tagged "getUserInfo" are both released in
 * onDestroy.
 */
package com.lanrenia.yyyt.fragment.tab;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityMyHonor;
import com.lanrenia.yyyt.activity.ActivityMyWalletNew;
import com.lanrenia.yyyt.activity.ActivityOrderList;
import com.lanrenia.yyyt.activity.ActivityPatientList;
import com.lanrenia.yyyt.activity.ActivityPrescriptionList;
import com.lanrenia.yyyt.activity.ActivityReceiveAddressList;
import com.lanrenia.yyyt.activity.ActivityServiceSetting;
import com.lanrenia.yyyt.activity.ActivitySetting;
import com.lanrenia.yyyt.activity.ActivityUserInfo;
import com.lanrenia.yyyt.activity.ActivityZuozhen;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.fragment.BaseFragment;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @des 个人中心
 */
public class FragmentMe extends BaseFragment implements View.OnClickListener {

    /**
     * Header views filled by updateUserInfo; all four also open the user-info screen when tapped.
     */
    private ImageView mUserIv;
    private TextView mNameTv, mHospitalTv, mZhichengTv;

    /**
     * Takes no arguments, so no Bundle is attached.
     */
    public static FragmentMe getInstance() {
        FragmentMe frag = new FragmentMe();
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    protected void initView(View view) {
        // On Lollipop and later the placeholder view at the top is sized to the status bar height,
        // so the header content starts below the status bar; older versions keep the layout's own
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View statusView = view.findViewById(R.id.frag_me_status_view);
            statusView.getLayoutParams().height = ResourceUtils.getStatusBarHeight();
        }
        mUserIv = view.findViewById(R.id.frag_me_user_iv);
        mNameTv = view.findViewById(R.id.frag_me_user_name_tv);
        mHospitalTv = view.findViewById(R.id.frag_me_user_hospital_tv);
        mZhichengTv = view.findViewById(R.id.frag_me_user_zhicheng_tv);

        // The avatar, name, hospital and title all share one onClick branch, so tapping anywhere
        // in the header opens the same screen.
        mZhichengTv.setOnClickListener(this);
        mHospitalTv.setOnClickListener(this);
        mNameTv.setOnClickListener(this);
        mUserIv.setOnClickListener(this);

        View settingIv = view.findViewById(R.id.frag_me_setting_iv);
        settingIv.setOnClickListener(this);

        // The four order entries each open the order list with a different index, chosen in
        // onClick.
        View orderAllLay = view.findViewById(R.id.frag_me_order_all_tv);
        View orderNoPayLay = view.findViewById(R.id.frag_me_order_no_pay_lay);
        View orderTransLay = view.findViewById(R.id.frag_me_order_trans_lay);
        View orderFinishLay = view.findViewById(R.id.frag_me_order_finish_lay);
        orderFinishLay.setOnClickListener(this);
        orderTransLay.setOnClickListener(this);
        orderNoPayLay.setOnClickListener(this);
        orderAllLay.setOnClickListener(this);

        // Every shortcut registered below, except settings, is guarded by the authorization check
        // in onClick.
        View walletLay = view.findViewById(R.id.frag_me_wallet_lay);
        //处方
        View prescriptionLay = view.findViewById(R.id.frag_me_prescription_lay);
        //出诊
        View locationLay = view.findViewById(R.id.frag_me_location_lay);
        //名医工坊
        View honorLay = view.findViewById(R.id.frag_me_honor_lay);
        //患者管理中心
        View patientLay = view.findViewById(R.id.frag_me_patient_lay);
        //收货地址
        View addressLay = view.findViewById(R.id.frag_me_address_lay);
        //服务设置
        View serviceLay = view.findViewById(R.id.frag_me_service_lay);
        serviceLay.setOnClickListener(this);
        patientLay.setOnClickListener(this);
        addressLay.setOnClickListener(this);
        honorLay.setOnClickListener(this);
        locationLay.setOnClickListener(this);
        prescriptionLay.setOnClickListener(this);
        walletLay.setOnClickListener(this);
    }

    /**
     * Dispatches by view id; apart from the header and the settings icon, each branch first asks
     * SharePreUtils.isUserNotAuthAccess() and, when it returns true, shows the tip dialog and
     * returns without opening anything.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (R.id.frag_me_user_iv == vId
                || R.id.frag_me_user_name_tv == vId
                || R.id.frag_me_user_hospital_tv == vId
                || R.id.frag_me_user_zhicheng_tv == vId) {
            //进入用户信息
            ActivityUserInfo.launch(mContext);
        } else if (R.id.frag_me_wallet_lay == vId) {
            //钱包
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityMyWalletNew.launch(mContext);
        } else if (R.id.frag_me_prescription_lay == vId) {
            //处方
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityPrescriptionList.launch(mContext);
        } else if (R.id.frag_me_location_lay == vId) {
            //坐诊安排
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityZuozhen.launch(mContext);
        } else if (R.id.frag_me_honor_lay == vId) {
            //名医工坊
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityMyHonor.launch(mContext);
        } else if (R.id.frag_me_patient_lay == vId) {
            //患者管理
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityPatientList.launch(mContext);
        } else if (R.id.frag_me_address_lay == vId) {
            //收货地址
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityReceiveAddressList.launch(mContext);
        } else if (R.id.frag_me_service_lay == vId) {
            //服务设置
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityServiceSetting.launch(mContext);
        } else if (R.id.frag_me_order_all_tv == vId) {
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            // Index 0 opens the full list; the next three branches pass 1, 2 and 3 for unpaid, in
            // delivery and finished orders, per their own comments.
            ActivityOrderList.launch(mContext, 0);
        } else if (R.id.frag_me_order_no_pay_lay == vId) {
            //代付款
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityOrderList.launch(mContext, 1);
        } else if (R.id.frag_me_order_trans_lay == vId) {
            //带收货
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityOrderList.launch(mContext, 2);
        } else if (R.id.frag_me_order_finish_lay == vId) {
            //订单完成
            if (SharePreUtils.isUserNotAuthAccess()) {
                DialogUtils.showAutherTipsDialog(mContext);
                return;
            }
            ActivityOrderList.launch(mContext, 3);
        } else if (R.id.frag_me_setting_iv == vId) {
            //进入设置
            ActivitySetting.launch(mContext);
        }
    }

    /**
     * A null response is ignored: nothing on screen changes and nothing is saved.
     */
    private void updateUserInfo(UserInfo info) {
        if (info != null) {
            String imgUrl = info.getFaceimg();
            String name = info.getName();
            String hospital = info.getJigou();
            String zhicheng = info.getUtitle();
            // An empty or null name shows the placeholder text instead, e.g. name "" shows 暂未设置姓名,
            // while hospital and title are set as received even when empty.
            mNameTv.setText(TextUtils.isEmpty(name) ? "暂未设置姓名" : name);
            mHospitalTv.setText(hospital);
            mZhichengTv.setText(zhicheng);
            ImageUtils.loadUser(imgUrl, mUserIv);
            //写入本地数据
            SharePreUtils.saveUserInfo(info);
            //当且切当前fragment可见时 当信息为空时 自动跳转到资料编辑页面
            if (getUserVisibleHint() && TextUtils.isEmpty(hospital)) {
                // Opens the profile editor automatically so a user with no institution is sent to
                // fill it in; this can happen again on each refresh while the field stays empty.
                ActivityUserInfo.launch(mContext);
            }
        }
    }

    /**
     * The request is tagged with the same string that onDestroy passes to
     * RequestManager.cancelTag, so the two literals must stay equal for the cancel to reach this
     * call.
     */
    private void getUserInfo() {
        final String tag = "getUserInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        // The user id comes from local storage, so the fetched profile always belongs to whoever
        // is stored as signed in.
        paramMap.put("uid", SharePreUtils.getUserId());
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO,
                paramMap, tag, new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {

                    // Only a successful, parsed UserInfo reaches the header; error and failure
                    // callbacks below leave the displayed values as they were.
                    @Override
                    public void onSuccessResult(UserInfo bean) {
                        updateUserInfo(bean);
                    }

                    @Override
                    public void onErrorResult(String message) {

                    }

                    @Override
                    public void onFail(Exception e) {

                    }
                });
    }

    /**
     * Fires when a containing FragmentManager shows or hides this fragment, so each return to the
     * tab triggers a fresh fetch.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getUserInfo();
        }
    }

    /**
     * Delivered on the main thread, so the response handling that follows can touch views; any
     * poster of RefreshUserInfo triggers a reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUserInfoToLocal(BusEvent.RefreshUserInfo ev) {
        getUserInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before the fragment is gone so the bus holds no reference to it, and cancels
        // any in-flight profile request whose callback would otherwise write into destroyed views.
        EventBus.getDefault().unregister(this);
        RequestManager.cancelTag("getUserInfo");
    }
}

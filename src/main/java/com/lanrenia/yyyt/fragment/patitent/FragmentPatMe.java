/*
 * Profile tab for the patient side: it shows the user's avatar and name and sends taps on its rows
 * to the matching screens. It registers with EventBus in onAttach and unregisters in onDestroy,
 * where it also cancels the pending user-info request. getUserInfo is started when the fragment is
 * shown again or when a RefreshUserInfo event arrives on the main thread. The result updates the
 * views and is saved through SharePreUtils, and it may send a doctor with no name to the user-info
 * screen.
 */
package com.lanrenia.yyyt.fragment.patitent;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityFeedBack;
import com.lanrenia.yyyt.activity.ActivityOrderList;
import com.lanrenia.yyyt.activity.ActivityPatientList;
import com.lanrenia.yyyt.activity.ActivityReceiveAddressList;
import com.lanrenia.yyyt.activity.ActivitySetting;
import com.lanrenia.yyyt.activity.ActivityUserInfo;
import com.lanrenia.yyyt.activity.patient.ActivityMyComment;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.fragment.BaseFragment;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentPatMe extends BaseFragment implements View.OnClickListener {

    private ImageView mUserIv;
    private TextView mNameTv;

    public static FragmentPatMe getInstance() {
        FragmentPatMe frag = new FragmentPatMe();
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here lets RefreshUserInfo events reach the fragment from attach until
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pat_me;
    }

    @Override
    protected void initView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View statusView = view.findViewById(R.id.frag_me_status_view);
            statusView.getLayoutParams().height = ResourceUtils.getStatusBarHeight();
        }

        mUserIv   = view.findViewById(R.id.frag_me_user_iv);
        mNameTv   = view.findViewById(R.id.frag_me_user_name_tv);
        // Both the name and the avatar open the user-info screen.
        mNameTv.setOnClickListener(this);
        mUserIv.setOnClickListener(this);
        View orderAllLay   = view.findViewById(R.id.frag_me_order_all_tv);
        View orderNoPayLay = view.findViewById(R.id.frag_me_order_no_pay_lay);
        View orderTransLay = view.findViewById(R.id.frag_me_order_trans_lay);
        View orderFinishLay = view.findViewById(R.id.frag_me_order_finish_lay);
        orderFinishLay.setOnClickListener(this);
        orderTransLay.setOnClickListener(this);
        orderNoPayLay.setOnClickListener(this);
        orderAllLay.setOnClickListener(this);


        View pingjiaLay         = view.findViewById(R.id.frag_me_honor_lay);
        View patientLay       = view.findViewById(R.id.frag_me_patient_lay);
        View addressLay       = view.findViewById(R.id.frag_me_address_lay);
        View settingLay       = view.findViewById(R.id.frag_me_service_lay);
        View feedBackLay       = view.findViewById(R.id.frag_me_feed_back_lay);
        feedBackLay.setOnClickListener(this);
        settingLay.setOnClickListener(this);
        patientLay.setOnClickListener(this);
        addressLay.setOnClickListener(this);
        pingjiaLay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One handler serves every view registered in initView, dispatched by view id; any id not
        // listed does nothing.
        int vId = v.getId();
        if (R.id.frag_me_user_iv == vId || R.id.frag_me_user_name_tv == vId) {
            ActivityUserInfo.launch(mContext);
        } else if (R.id.frag_me_honor_lay == vId) {
            ActivityMyComment.launch(mContext);
        } else if (R.id.frag_me_patient_lay == vId) {
            ActivityPatientList.launch(mContext);
        } else if (R.id.frag_me_address_lay == vId) {
            ActivityReceiveAddressList.launch(mContext);
        } else if (R.id.frag_me_service_lay == vId) {
            ActivitySetting.launch(mContext);
        } else if (R.id.frag_me_feed_back_lay == vId) {
            ActivityFeedBack.launch(mContext);
        } else if (R.id.frag_me_order_all_tv == vId) {
            // The order entries pass 0 for order_all, 1 for no_pay, 2 for trans and 3 for finish
            // to ActivityOrderList.
            ActivityOrderList.launch(mContext, 0);
        } else if (R.id.frag_me_order_no_pay_lay == vId) {
            ActivityOrderList.launch(mContext, 1);
        } else if (R.id.frag_me_order_trans_lay == vId) {
            ActivityOrderList.launch(mContext, 2);
        }  else if (R.id.frag_me_order_finish_lay == vId) {
            ActivityOrderList.launch(mContext, 3);
        }
    }

    /**
     * 更新用户信息
     */
    private void updateUserInfo(UserInfo userInfo) {
        // A null result changes nothing.
        if (userInfo != null) {
            String imgUrl = userInfo.getFaceimg();
            String name   = userInfo.getName();
            // An empty or null name shows placeholder text instead.
            mNameTv.setText(TextUtils.isEmpty(name) ? "暂未设置姓名" : name);
            ImageUtils.loadUser(imgUrl, mUserIv);
            // Each successful fetch overwrites the stored user info.
            SharePreUtils.saveUserInfo(userInfo);

            //医生如果姓名为空，去设置
            if (getUserVisibleHint() && 
                    TextUtils.isEmpty(name) && 
                    SharePreUtils.isUserDoctor()) {
                // getUserVisibleHint limits this to when the fragment is the visible one, so a
                // refresh in the background does not open the screen.
                ActivityUserInfo.launch(mContext);
            }
        }
    }

    /**
     * 获取用户信息
     * 参数：uid－用户id
     */
    private void getUserInfo() {
        String tag = "getUserInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO, paramMap, tag, new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
            @Override
            public void onSuccessResult(UserInfo bean) {
                updateUserInfo(bean);
            }

            @Override
            public void onErrorResult(String result) {

            }

            @Override
            public void onFail(Exception e) {

            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The profile is requested again each time the tab is shown, so the views pick up the
            // latest server data.
            getUserInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUserInfoToLocal(BusEvent.RefreshUserInfo event) {
        // Posting a RefreshUserInfo event starts the same fetch that showing the tab does.
        getUserInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels by the same tag that getUserInfo uses.
        RequestManager.cancelTag("getUserInfo");
    }
}

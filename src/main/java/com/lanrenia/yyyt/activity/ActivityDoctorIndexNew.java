/*
 * Shows a doctor's profile page: it loads the doctor's details from the server once in initView,
 * then fills the header, the description tab with a visit list sorted by time, and the article
 * tab. A scroll listener switches the title bar between a transparent bar over the top image and
 * an opaque white bar once the scroll passes mLimitY. For ordinary users, the right title button
 * toggles following: changeFocus sends the toggle, then getFocusState reads the result back, with
 * one loading dialog spanning both requests. For doctors, that button opens article publishing,
 * and the subscribe and chat area is hidden.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.patient.ActivitySubscribeAdd;
import com.lanrenia.yyyt.adapter.AdapterDoctorArticle;
import com.lanrenia.yyyt.adapter.AdapterZuozhenMore;
import com.lanrenia.yyyt.bean.ArticleList;
import com.lanrenia.yyyt.bean.DoctorDetails;
import com.lanrenia.yyyt.bean.VisitInfo;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StatusBarUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 医生个人首页，滑动时切换标题栏样式
 */
public class ActivityDoctorIndexNew extends BaseActivity implements NestedScrollView.OnScrollChangeListener {
    private View mTitleBarLay;
    private ImageView mBackIv;
    private TextView mRightTv;
    private ImageView mDoctorIv;
    private TextView mDoctorNameTv;
    private TextView mDoctorPositionTv;
    private TextView mDoctorHospitalTv;
    private TextView mNavDescTv;
    private View mNavDescDv;
    private View mNavNewsDv;
    private View mDoctorDescLay;
    private RecyclerView mDoctorNewsRv;
    private TextView mDescDescTv;
    private TextView mDescGoodAtTv;
    private TextView mDescHonorTv;
    private TextView mDescWeekTv;
    private RecyclerView mAddressRv;
    private TextView mNavNewsTv;
    /**
     * Starts true because the description tab is the one selected at first; changeNavStyle
     * compares against it to skip clicks on the tab already shown.
     */
    private boolean mIsShowDesc = true;
    private LoadingDialog mDialog;
    //是否展示标题栏
    private boolean mIsShowTitleBar = false;
    /**
     * Scroll offset in pixels past which the opaque title bar is shown; computed in initView from
     * the screen width.
     */
    private int mLimitY;
    private String mDoctorId;
    /**
     * Stays null until getDoctorInfo succeeds; updateDisplay treats null as a failed load.
     */
    private DoctorDetails mDoctorDetails;
    /**
     * Read once in initView; it decides the right button's text and action and whether the
     * subscribe and chat area is shown.
     */
    private boolean mIsDoctor;

    /**
     * The "doctorId" extra key must match the one read in initView.
     */
    public static void launch(Context context, String doctorId) {
        Intent toIt = new Intent(context, ActivityDoctorIndexNew.class);
        toIt.putExtra("doctorId", doctorId);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_doctor_index_new;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public String getRightText() {
        return "";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        // The base handling runs first, before this page's doctor or user branch.
        super.onRightClick(rightTv);
        //作为医生，是跳转到发布文章页面
        //否则切换关注状态
        if (mIsDoctor) {
            ActivitySendArticle.launch(mContext);
        } else {
            changeFocus();
        }
    }

    @Override
    protected boolean isUserDarkMode() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Lets the layout draw under a transparent status bar so the top image shows behind it;
        // initView pads the title bar by the status bar height to make up for this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        mIsDoctor = SharePreUtils.isUserDoctor();
        mDoctorId = getIntent().getStringExtra("doctorId");
        //标题栏
        mTitleBarLay = findViewById(R.id.acti_doctor_index_title_bar_lay);
        mBackIv = findViewById(R.id.title_bar_back_iv);
        mRightTv = findViewById(R.id.title_bar_right_tv);
        // Only a first value; for ordinary users, updateDisplay replaces it with the follow state
        // from the loaded details.
        mRightTv.setText(mIsDoctor ? "发表文章" : "关注");
        int statusBarHeight = ResourceUtils.getStatusBarHeight();
        mTitleBarLay.setPadding(0, statusBarHeight, 0, 0);
        int screenWidth = ResourceUtils.getScreenWidth();
        //通过判断滑动到哪里，处理标题栏的变化
        int topImgHeight = (int) (screenWidth / 1.47f);
        // The limit is where the bottom of the top image meets the bottom of the 45dp title bar
        // under the status bar. With 734, a status bar of 63 and 45dp = 135 px, it is 734 - 63 -
        // 135 = 536.
        mLimitY = topImgHeight - statusBarHeight - ResourceUtils.dpToPx(45);
        //顶部的图片固定好
        View topIv = findViewById(R.id.act_doctor_index_top_iv);
        topIv.getLayoutParams().height = topImgHeight;
        //内容选择滑动
        NestedScrollView mainSv = findViewById(R.id.act_doctor_index_main_sv);
        mainSv.setOnScrollChangeListener(this);
        //主要信息
        mDoctorIv = findViewById(R.id.act_doctor_index_user_iv);
        mDoctorNameTv = findViewById(R.id.act_doctor_index_name_tv);
        mDoctorPositionTv = findViewById(R.id.act_doctor_index_position_tv);
        mDoctorHospitalTv = findViewById(R.id.act_doctor_index_hospital_tv);
        //预约和咨询，只对普通用户显示
        View mSubscribeLay = findViewById(R.id.act_doctor_index_subscribe_lay);
        View mSubsAddTv = findViewById(R.id.act_doctor_index_subscribe_tv);
        View mChatIv = findViewById(R.id.act_doctor_index_chat_iv);
        View mChatTv = findViewById(R.id.act_doctor_index_chat_tv);
        // These views and the ones below give this activity as their click listener;
        // dealOtherClick tells them apart by view id.
        mChatTv.setOnClickListener(this);
        mChatIv.setOnClickListener(this);
        mSubsAddTv.setOnClickListener(this);
        ViewUtils.setViewVisible(mSubscribeLay, !mIsDoctor);
        //下方切换2个导航栏信息
        View navDescLay = findViewById(R.id.act_doctor_index_nav_desc_lay);
        mNavDescTv = findViewById(R.id.act_doctor_index_nav_desc_tv);
        mNavDescDv = findViewById(R.id.act_doctor_index_nav_desc_dv);
        View navNewsLay = findViewById(R.id.act_doctor_index_nav_news_lay);
        mNavNewsTv = findViewById(R.id.act_doctor_index_nav_news_tv);
        mNavNewsDv = findViewById(R.id.act_doctor_index_nav_news_dv);
        navDescLay.setOnClickListener(this);
        navNewsLay.setOnClickListener(this);
        //desc
        mDoctorDescLay = findViewById(R.id.act_doctor_index_desc_lay);
        mDescDescTv = findViewById(R.id.act_doctor_index_desc_desc_tv);
        mDescGoodAtTv = findViewById(R.id.act_doctor_index_desc_goodat_tv);
        mDescHonorTv = findViewById(R.id.act_doctor_index_desc_honor_tv);
        mDescWeekTv = findViewById(R.id.act_doctor_index_desc_week_tv);
        View moreAddressTv = findViewById(R.id.act_doctor_index_desc_time_more_tv);
        moreAddressTv.setOnClickListener(this);
        mAddressRv = findViewById(R.id.act_doctor_index_desc_time_rv);
        // Nested scrolling is turned off for both lists so the outer NestedScrollView does all the
        // scrolling. They are also made unfocusable.
        mAddressRv.setNestedScrollingEnabled(false);
        mAddressRv.setFocusable(false);
        //news
        mDoctorNewsRv = findViewById(R.id.act_doctor_index_news_rv);
        mDoctorNewsRv.setNestedScrollingEnabled(false);
        mDoctorNewsRv.setFocusable(false);
        mDialog = new LoadingDialog(mContext);
        //根据id，获取医生信息
        getDoctorInfo();
    }

    @Override
    public void dealOtherClick(View v) {
        // The chat branch reads mDoctorDetails for the name, so that data comes from the load
        // started in initView.
        int vId = v.getId();
        if (R.id.act_doctor_index_nav_desc_lay == vId) {
            changeNavStyle(true);
        } else if (R.id.act_doctor_index_nav_news_lay == vId) {
            changeNavStyle(false);
        } else if (R.id.act_doctor_index_subscribe_tv == vId) {
            ActivitySubscribeAdd.launch(mContext, mDoctorId);
        } else if (R.id.act_doctor_index_chat_iv == vId || R.id.act_doctor_index_chat_tv == vId) {
            ActivityChat.launch(mContext, SharePreUtils.getUserId(),
                    mDoctorId, mDoctorDetails.getName());
        } else if (R.id.act_doctor_index_desc_time_more_tv == vId) {
            ActivityZuozhenMore.show(mContext, mDoctorId);
        }
    }

    private void changeNavStyle(boolean isDesc) {
        // Does nothing when the tapped tab is already selected. Otherwise each colour pair below
        // is the mirror image of the other tab's pair.
        if (mIsShowDesc != isDesc) {
            mIsShowDesc = isDesc;
            //刷新字体颜色
            mNavDescTv.setTextColor(getResources()
                    .getColor(mIsShowDesc ? R.color.color_tv_normal : R.color.color_tv_grey));
            mNavDescDv.setBackgroundColor(getResources()
                    .getColor(mIsShowDesc ? R.color.color_theme : R.color.color_normal_divider));
            mNavNewsTv.setTextColor(getResources()
                    .getColor(mIsShowDesc ? R.color.color_tv_grey : R.color.color_tv_normal));
            mNavNewsDv.setBackgroundColor(getResources()
                    .getColor(mIsShowDesc ? R.color.color_normal_divider : R.color.color_theme));
            //切换显示
            ViewUtils.setViewVisible(mDoctorDescLay, mIsShowDesc);
            ViewUtils.setViewVisible(mDoctorNewsRv, !mIsShowDesc);
        }
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        LogUtils.showLog("testScrollY", "scrollY=" + scrollY + ",oldScrollY=" + oldScrollY);
        // This works as a two-state switch. Scrolling back to mLimitY or less restores the
        // transparent bar, white icons and a dark status bar style. Going past it (for example 537
        // > 536) applies the white bar, black icons, the title and a light status bar.
        if (mIsShowTitleBar) {
            if (scrollY <= mLimitY) {
                StatusBarUtils.setLightStatusBar(mActivity, false);
                mIsShowTitleBar = false;
                setTitleText("");
                mTitleBarLay.setBackgroundColor(getResources().getColor(R.color.color_trans));
                mBackIv.setImageResource(R.drawable.ic_back_white);
                mRightTv.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            if (scrollY > mLimitY) {
                StatusBarUtils.setLightStatusBar(mActivity, true);
                mIsShowTitleBar = true;
                setTitleText("在线医馆");
                mTitleBarLay.setBackgroundColor(getResources().getColor(R.color.color_white));
                mBackIv.setImageResource(R.drawable.ic_back_black);
                mRightTv.setTextColor(getResources().getColor(R.color.color_tv_normal));
            }
        }
    }

    /**
     * 更新信息展示
     */
    private void updateDisplay() {
        // Null here means the first load failed or returned nothing, because every getDoctorInfo
        // callback ends up here. The page cannot work without the data, so the dialog's button
        // also closes the activity.
        if (mDoctorDetails == null) {
            DialogUtils.showCustomViewDialog(mContext, "医生信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //关闭对话框的同时，关闭当前页面
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            //图像
            String imgUrl = mDoctorDetails.getFaceimg();
            ImageUtils.loadUser(imgUrl, mDoctorIv);
            //名字等信息
            String name = mDoctorDetails.getName();
            String position = mDoctorDetails.getUtitle();
            String hospital = mDoctorDetails.getJigou();
            String desc = mDoctorDetails.getUctx();
            String goodAt = mDoctorDetails.getUgoodat();
            String weekInfo = mDoctorDetails.getXingqi();
            mDoctorNameTv.setText(name);
            mDoctorPositionTv.setText(position);
            mDoctorHospitalTv.setText(hospital);
            mDescDescTv.setText(desc);
            mDescGoodAtTv.setText(goodAt);
            mDescWeekTv.setText(weekInfo);
            //如果是普通用户，则显示关注状态
            if (!mIsDoctor) {
                boolean isFollow = mDoctorDetails.isFollow();
                mRightTv.setText(isFollow ? "已关注" : "关注");
            }
            // The list is sorted in place and then handed straight to the adapter, so the rows
            // show in ascending order of the converted visit time.
            List<VisitInfo> visitInfoList = mDoctorDetails.getVisit();
            //按出诊时间排序
            Collections.sort(visitInfoList, new Comparator<VisitInfo>() {
                @Override
                public int compare(VisitInfo o1, VisitInfo o2) {
                    // Both times go through the same conversion before they are compared. Values 3
                    // and 5 return -1, which puts the first visit ahead; equal values return 0.
                    int time1 = StringUtils.convertString2Count(o1.getVtime());
                    int time2 = StringUtils.convertString2Count(o2.getVtime());
                    return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
                }
            });
            // The layout manager and adapter are set here, not in initView, because the data only
            // exists after the server answers.
            mAddressRv.setLayoutManager(new LinearLayoutManager(mContext));
            AdapterZuozhenMore moreAddressAdapter = new AdapterZuozhenMore(mContext, visitInfoList);
            mAddressRv.setAdapter(moreAddressAdapter);
            //最新文章
            mDoctorNewsRv.setLayoutManager(new LinearLayoutManager(mContext));
            AdapterDoctorArticle articleAdapter = new AdapterDoctorArticle(mContext,
                    mDoctorDetails.getArticles(), new OnRvItemClickListener() {
                @Override
                public void onClick(int type, int position) {
                    //只处理普通条目的点击，打开文章详情
                    if (position >= 0 && position
                            < mDoctorDetails.getArticles().size()) {
                        if (type == 0) {
                            ArticleList info =
                                    mDoctorDetails.getArticles().get(position);
                            String articleId = info.getAid();
                            ActivityShowWeb.launch(mContext, info.getTitle(),
                                    RequestHelper.getArticleDetailsUrl(articleId));
                        }
                    }
                }
            });
            mDoctorNewsRv.setAdapter(articleAdapter);
        }
    }

    /**
     * 获取医生信息
     */
    private void getDoctorInfo() {
        // The dialog shown here is dismissed in every callback below before updateDisplay runs.
        mDialog.show();
        String tag = "getDoctorInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        // The doctor id passes through convertNull before it goes into the request.
        paramMap.put("doc_uid", StringUtils.convertNull(mDoctorId));
        RequestManager.getDataFromServer(mContext, RequestHelper.DOCTOR_INFO,
                paramMap, tag,
                new RequestObjectCallBack<DoctorDetails>(tag, mContext,
                        DoctorDetails.class) {
                    @Override
                    public void onSuccessResult(DoctorDetails response) {
                        mDialog.dismiss();
                        // On success the response replaces mDoctorDetails. The error and failure
                        // paths leave the field as it was, which is null on this only call, so
                        // updateDisplay shows the failure dialog.
                        mDoctorDetails = response;
                        updateDisplay();
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        updateDisplay();
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        updateDisplay();
                    }
                });
    }

    /**
     * 获取医生关注状态
     */
    private void getFocusState() {
        // This does not show the loading dialog itself. It is reached from changeFocus, whose
        // dialog is still open, and each callback here dismisses it.
        String tag = "getFocusState";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("doc_uid", StringUtils.convertNull(mDoctorId));
        RequestManager.getDataFromServer(mContext, RequestHelper.DOCTOR_FOLLOW_CHECK,
                paramMap, tag,
                new RequestStringCallBack(tag, mContext) {
                    @Override
                    public void onSuccessResult(String response) {
                        // Any successful response counts as "followed", whatever its content. An
                        // error result or a failure both show the "not followed" text.
                        mDialog.dismiss();
                        mRightTv.setText("已关注");
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        mRightTv.setText("关注");
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        mRightTv.setText("关注");
                    }
                });
    }

    /**
     * 改变医生关注状态
     */
    private void changeFocus() {
        // The dialog stays open through the follow toggle and the state check after it. On success
        // it is only dismissed inside getFocusState.
        mDialog.show();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("doc_uid", StringUtils.convertNull(mDoctorId));
        String tag = "changeFocus";
        RequestManager.getDataFromServer(mContext, RequestHelper.DOCTOR_FOLLOW,
                paramMap, tag, new RequestStringCallBack(tag, mContext) {
                    @Override
                    public void onSuccessResult(String response) {
                        //重新获取关注状态
                        getFocusState();
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        ToastUtils.showToast(mContext, "操作失败");
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        ToastUtils.showToast(mContext, "操作失败，请求异常");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tag strings must match those given to getDataFromServer in the three request methods
        // for the cancel to reach them.
        RequestManager.cancelTag("getDoctorInfo");
        RequestManager.cancelTag("getFocusState");
        RequestManager.cancelTag("changeFocus");
    }
}

/*
 * Shows one doctor's weekly consultation schedule on a month calendar and lets the user share the
 * doctor's page to WeChat. On start it loads the doctor's profile, and only when that succeeds
 * does it load the visit list. The visits are grouped by weekday string into mAllVisitMap, and
 * each day of the current month whose weekday has visits gets a "诊" mark; the calendar is also
 * limited to that month. Selecting a day refills mCurVisitList, which the adapter shares, with
 * that weekday's visits sorted by time. Sharing reads the loaded profile, and the doctor's head
 * image is fetched on a background task and cached in mShareThumb for later shares.
 */
package com.lanrenia.yyyt.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lanrenia.yyyt.MyApplication;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterZuozhenMore;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.bean.VisitInfo;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.FileUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.StatusBarUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself in initView as the calendar's select, year, month and intercept listener, and
 * as the click listener for the share icon.
 */
public class ActivityZuozhenMore extends BaseActivity implements
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnYearChangeListener,
        CalendarView.OnMonthChangeListener,
        CalendarView.OnCalendarInterceptListener, View.OnClickListener {

    private CalendarView mCalendarView;
    private TextView mTextYear, mTextMonth;

    private AdapterZuozhenMore mAdapter;

    private int mYear;
    /**
     * The adapter holds this same list instance, so it is only ever cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<VisitInfo> mCurVisitList = new ArrayList<>();
    /**
     * Stays null until initScheme runs after the visit list arrives. Lookups turn Calendar's
     * Sunday value 0 into "7" before using a weekday as a key.
     */
    private Map<String, List<VisitInfo>> mAllVisitMap;//key = week

    private LoadingDialog mDialog;

    private String mDoctorId;
    private UserInfo mDoctorInfo;

    /**
     * The doctor id travels under the "doctorId" extra, which initView reads back; it may be null,
     * and the requests pass it through convertNull.
     */
    public static void show(Context context, String docId) {
        Intent toIt = new Intent(context, ActivityZuozhenMore.class);
        toIt.putExtra("doctorId", docId);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_zuozhen_more;
    }

    @Override
    public String getTitleText() {
        return "坐诊信息";
    }

    @Override
    public String getRightText() {
        return null;
    }

    private IWXAPI api;

    @Override
    public void initView() {
        // Created up front for the share flow; isWeiXinAppInstall recreates it if it is still
        // null.
        api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID, false);
        // 在日历view顶部，修改状态栏颜色为主题色
        StatusBarUtils.setLightStatusBar(mActivity, false);
        StatusBarUtils.setStatusBarColor(mActivity, R.color.color_theme);

        mDoctorId = getIntent().getStringExtra("doctorId");

        View shareIv = findViewById(R.id.acti_zuozhen_more_share_iv);
        shareIv.setOnClickListener(this);

        mTextYear = findViewById(R.id.tv_year);
        mTextMonth = findViewById(R.id.tv_lunar);
        mCalendarView = findViewById(R.id.calendarView);
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnYearChangeListener(this);
        mCalendarView.setOnMonthChangeListener(this);
        mCalendarView.setOnCalendarInterceptListener(this);

        // The year and month labels start from the calendar's current date, and onYearChange and
        // onMonthChange keep them in step as the user pages.
        mYear = mCalendarView.getCurYear();
        mTextYear.setText(String.valueOf(mYear) + "年");
        mTextMonth.setText(mCalendarView.getCurMonth() + "月");

        RecyclerView mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setFocusable(false);
        // The adapter gets mCurVisitList by reference, which is why onCalendarSelect only needs
        // notifyDataSetChanged after it changes the list.
        mAdapter = new AdapterZuozhenMore(mContext, mCurVisitList);
        mRecyclerView.setAdapter(mAdapter);

        mDialog = new LoadingDialog(mContext);
        // Starts the two-request chain. The loading dialog shown in getDoctorInfo stays up until
        // the visit list is handled or one of the requests fails.
        getDoctorInfo();
    }

    @Override
    public void dealOtherClick(View v) {
        // The share dialog opens only when WeChat is installed; otherwise isWeiXinAppInstall shows
        // a toast and nothing else happens.
        if (R.id.acti_zuozhen_more_share_iv == v.getId()) {
            if (isWeiXinAppInstall()) {
                showShareDialog();
            }
        }
    }

    /**
     * 检查微信是否安装
     */
    public boolean isWeiXinAppInstall() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID);
        }
        if (api.isWXAppInstalled()) {
            return true;
        } else {
            ToastUtils.showToast(mContext, "请先安装最新版微信APP");
        }
        return false;
    }

    /**
     * The first share downloads the doctor's head image behind the loading dialog, and later
     * shares reuse the cached bitmap. If the download returns null, the next share tries it again.
     */
    private void toShare() {
        if (mShareThumb == null) {
            mDialog.show();
            new SaveHeadIcTask().execute();
        } else {
            shareInfo();
        }
    }

    private void shareInfo() {
        // Builds the WEB_TYPE_YIGUAN web link and appends the doctor id as "&doc_uid=", so it is
        // joined to whatever query string the converted URL already has.
        String shareUrl = StringUtils.convertHttpUrl(
                RequestHelper.getWebHrefByType(RequestHelper.WEB_TYPE_YIGUAN))
                +"&doc_uid="+mDoctorId;

        // Reads mDoctorInfo, which is set by the getDoctorInfo success callback.
        String doctorName = mDoctorInfo.getName();
        String doctorDesc = mDoctorInfo.getUctx();

        Bitmap thumbBmp;
        // If no head image was fetched, the launcher icon is scaled instead. The decoded source is
        // recycled right after scaling, because only the thumb is used after this.
        if (mShareThumb == null) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            thumbBmp = FileUtils.getShareThumbBitmap(bmp);
            bmp.recycle();
        } else {
            thumbBmp = FileUtils.getShareThumbBitmap(mShareThumb);
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = doctorName;
        msg.description = doctorName + doctorDesc;
        msg.thumbData = FileUtils.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = FileUtils.buildTransaction("webpage");
        req.message = msg;
        // mTargetScene is set by the dialog button just before toShare, so it picks either the
        // chat or the timeline scene.
        req.scene = mTargetScene;
        api.sendReq(req);
    }

    private Bitmap mShareThumb;

    /**
     * Runs the download off the main thread. onPostExecute runs back on the main thread, where it
     * dismisses the dialog and shares whether or not the download succeeded.
     */
    private class SaveHeadIcTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String doctorHead = mDoctorInfo.getFaceimg();
            // mShareThumb is written here on the worker thread and read in shareInfo only after
            // onPostExecute.
            mShareThumb = RequestManager.getHttpBitmap(ImageUtils.convertImageUrl(doctorHead));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mDialog.dismiss();
            shareInfo();
        }
    }

    private Dialog mShareDialog;
    /**
     * 分享方式，0好友  1朋友圈
     */
    private int mTargetScene = SendMessageToWX.Req.WXSceneSession;

    /**
     * 显示分享弹窗
     */
    private void showShareDialog() {
        // The dialog and its listeners are built once, on the first call, and each later call only
        // shows it again.
        if (mShareDialog == null) {
            mShareDialog = new Dialog(mContext, R.style.my_custom_dialog);
            final View view = LayoutInflater.from(mContext).inflate(
                    R.layout.dialog_share, null);
            mShareDialog.setContentView(view);

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ResourceUtils.getScreenWidth();
            //默认参数默认微信 =0
            View wxLay = view.findViewById(R.id.dialog_share_wx_lay);
            View circleLay = view.findViewById(R.id.dialog_share_wx_circle_lay);
            View cancelTv = view.findViewById(R.id.dialog_share_cancel_tv);
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShareDialog.dismiss();
                }
            });
            circleLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //朋友圈
                    mShareDialog.dismiss();
                    // Sets the scene before toShare, because shareInfo reads mTargetScene when it
                    // builds the request, and that may happen later, after the async download.
                    mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
                    toShare();
                }
            });
            wxLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShareDialog.dismiss();
                    mTargetScene = SendMessageToWX.Req.WXSceneSession;
                    toShare();
                }
            });

            // Turns the dialog into a full-width sheet pinned to the bottom that slides in with
            // dialog_anim_bot_top.
            Window window = mShareDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window
                        .getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.dialog_anim_bot_top);
            }
        }
        mShareDialog.show();
    }


    /**
     * First step of loading. On success it chains to getZuozhenList. Either kind of failure shows
     * a dialog whose only button closes the screen, since nothing can be shown without the
     * profile.
     */
    private void getDoctorInfo() {
        mDialog.show();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", StringUtils.convertNull(mDoctorId));
        final String tag = "getDoctorInfo";
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO, paramMap, tag,
                new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
                    @Override
                    public void onSuccessResult(UserInfo bean) {
                        mDoctorInfo = bean;
                        // The loading dialog stays visible here; the getZuozhenList callbacks
                        // dismiss it.
                        getZuozhenList();
                    }

                    @Override
                    public void onErrorResult(String str) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "获取信息失败，请返回重试", "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "获取信息失败，请求异常", "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    }
                });
    }

    private void getZuozhenList() {
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", StringUtils.convertNull(mDoctorId));
        final String tag = "getVisitInfo";
        RequestManager.getDataFromServer(mContext, RequestHelper.VISIT_LIST, paramMap, tag,
                new RequestListCallBack<VisitInfo>(tag, mContext, VisitInfo.class) {
                    @Override
                    public void onSuccessResult(List<VisitInfo> bean) {
                        // The marks and the range are set before the dialog is dismissed, so the
                        // calendar is ready when it becomes visible.
                        initScheme(bean);
                        mDialog.dismiss();
                    }

                    @Override
                    public void onErrorResult(String str) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "获取坐诊信息失败，请返回重试", "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "获取坐诊信息失败，请求异常", "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    }
                });
    }

    /**
     * Groups visits by their week string, e.g. visits with weeks "1", "1", "3" give {"1": [a, b],
     * "3": [c]}, and then marks every day of the current month whose weekday has an entry.
     */
    private void initScheme(List<VisitInfo> visitList) {
        mAllVisitMap = new HashMap<>();
        for (VisitInfo visit : visitList) {
            String week = visit.getWeek();
            if (mAllVisitMap.containsKey(week)) {
                List<VisitInfo> weekVisit = mAllVisitMap.get(week);
                weekVisit.add(visit);
            } else {
                List<VisitInfo> weekVisitList = new ArrayList<>();
                weekVisitList.add(visit);
                mAllVisitMap.put(week, weekVisitList);
            }
        }

        int year = mCalendarView.getCurYear();
        int month = mCalendarView.getCurMonth();

        // Falls back to 30 if no entry of the current month is found. Otherwise it ends as the day
        // of the last entry in the list that belongs to this month, and that day becomes the end
        // of the range.
        int lastDay = 30;

        Map<String, Calendar> map = new HashMap<>();
        //查找当前月份的日程
        List<Calendar> dayCalendar = mCalendarView.getCurrentMonthCalendars();
        for (Calendar calendar : dayCalendar) {
            LogUtils.showLog("testWeekCalendar", "weekData=" + calendar.getMonth()
                    + "月" + calendar.getDay() + "日周" + calendar.getWeek());
            if (month == calendar.getMonth()) {
                lastDay = calendar.getDay();
                //Calendar返回的周日为 0，对应坐诊数据中的 "7"
                int week = calendar.getWeek();
                // For example, a Sunday gives week 0, which maps to "7", and a Tuesday gives 2,
                // which maps to "2", to match the week strings in the visit data.
                String s = week == 0 ? "7" : String.valueOf(week);
                if (mAllVisitMap.containsKey(s)) {
                    // The map key is the calendar's string form, and the value is a second
                    // calendar built from the same fields.
                    map.put(getSchemeCalendar(year, month, calendar.getDay(),
                            0xFF40db25, "诊").toString(),
                            getSchemeCalendar(year, month, calendar.getDay(),
                                    0xFF40db25, "诊"));
                }
            }
        }
        //设置可以查询范围 如果月视图指定某些 日期的 背景时,这里也最好设置查询范围
        mCalendarView.setRange(year, month, 1, year, month, lastDay);

        // The marks are applied after setRange, so every marked day falls inside the range that
        // can be selected.
        mCalendarView.setSchemeDate(map);
        mCalendarView.scrollToCurrent();
    }

    /**
     * Builds a day carrying the given scheme text, with its scheme colour fixed to 0xFF0055A9.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(0xFF0055A9);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        return calendar;
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Uses the same Sunday mapping as initScheme, so a marked day lists exactly the visits
        // that caused its mark.
        int week = calendar.getWeek();
        String s = week == 0 ? "7" : String.valueOf(calendar.getWeek());
        mCurVisitList.clear();
        if (mAllVisitMap.containsKey(s)) {
            mCurVisitList.addAll(mAllVisitMap.get(s));
        }

        // Sorts ascending by vtime converted to an int. For example, converted times 2 and 1 make
        // compare return 1, so the second visit comes first. Collections.sort is stable, so visits
        // with equal times keep their grouping order.
        Collections.sort(mCurVisitList, new Comparator<VisitInfo>() {
            @Override
            public int compare(VisitInfo o1, VisitInfo o2) {
                int time1 = StringUtils.convertString2Count(o1.getVtime());
                int time2 = StringUtils.convertString2Count(o2.getVtime());
                return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
            }
        });
        // Needed because the list was changed in place rather than handed to the adapter again.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMonthChange(int year, int month) {
        // Keeps the header labels in step with the month the user has paged to.
        mTextYear.setText(String.valueOf(year) + "年");
        mTextMonth.setText(month + "月");
        LogUtils.showLog("onMonthChange", " -- " + year + "  --  " + month);
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        // Returning false means this check blocks no date.
        return false;
    }

    @Override
    public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
        // The toast text says whether the intercepted action was a click or a scroll onto an
        // invalid date.
        Toast.makeText(this, calendar.toString() + (isClick ? "拦截不可点击" : "拦截滚动到无效日期"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onYearChange(int year) {
        //年份改变事件
        mTextYear.setText(String.valueOf(year) + "年");
        LogUtils.showLog("onYearChange", " 年份变化 " + year);
    }

}

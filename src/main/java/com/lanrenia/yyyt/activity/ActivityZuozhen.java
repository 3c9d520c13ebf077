/*
 * Shows a weekly consultation schedule as a grid of 21 slots, one per weekday and time value. Each
 * load fetches the user's visit entries and attaches each entry to the slot with the same time and
 * week, then redraws the grid. Tapping a slot opens the address list for it; a RESULT_OK return
 * reloads at once. A RefreshZuozhenList bus event only sets a flag, and the reload happens on the
 * next onResume. A failed load shows a dialog that closes the screen.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterZuozhen;
import com.lanrenia.yyyt.bean.VisitInfo;
import com.lanrenia.yyyt.bean.VisitList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Desc 坐诊信息
 */

public class ActivityZuozhen extends BaseActivity {

    // 打开地址选择界面request code
    private static final int REQUEST_CODE_CHOOSE = 1000;

    // 坐诊时段列表
    private AdapterZuozhen mAdapter;
    // 每周各时段的坐诊数据
    private List<VisitList> mVisitList = new ArrayList<>();

    // 加载框
    private LoadingDialog mDialog;

    /**
     * Set by the bus event, cleared by every callback of getVisitInfo and checked in onResume. It
     * starts false, so onResume does not start a load by itself.
     */
    private boolean mNeedRefresh = false;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityZuozhen.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_zuozhen;
    }

    @Override
    public String getTitleText() {
        return "坐诊信息";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // Must stay registered so refreshZuozhen receives events; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        GridView gv = findViewById(R.id.acti_zuozhen_content_gv);

        // Week is the outer loop and time the inner one, so a slot's list index is (week - 1) * 3
        // + time. For example, week "3" with time "2" is position 8.
        String[] timeStr = {"0", "1", "2"};
        String[] weekStr = {"1", "2", "3", "4", "5", "6", "7"};
        for (String week : weekStr) {
            for (String time : timeStr) {
                mVisitList.add(new VisitList(time, week));
            }
        }

        mAdapter = new AdapterZuozhen(mContext, mVisitList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Only click type 0 opens the address list, and the bounds check ignores positions
                // outside the 21 slots.
                if (0 == type && 0 <= position && position < mVisitList.size()) {
                    // 跳转到地址管理界面
                    VisitList info = mVisitList.get(position);
                    // The result for REQUEST_CODE_CHOOSE is handled in onActivityResult.
                    ActivityZuozhenAddressList.launch(mActivity, info, REQUEST_CODE_CHOOSE);
                }
            }
        });

        gv.setAdapter(mAdapter);

        mDialog = new LoadingDialog(mContext);
        getVisitInfo();
    }

    @Override
    public void dealOtherClick(View v) {
    }

    // 获取坐诊信息
    private void getVisitInfo() {
        // Shown here so the first load, the onResume reload and the post-result reload all block
        // the screen until a callback dismisses it.
        mDialog.show();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        String tag = "getVisitInfo";
        RequestManager.getDataFromServer(mContext,
                RequestHelper.VISIT_LIST,
                paramMap,
                tag,
                new RequestListCallBack<VisitInfo>(tag, mContext, VisitInfo.class) {
                    @Override
                    public void onSuccessResult(List<VisitInfo> bean) {
                        mNeedRefresh = false;
                        // 获取地址信息成功，更新显示
                        for (VisitList list : mVisitList) {
                            String lTime = list.getvTime();
                            String lWeek = list.getvWeek();
                            // Each slot is cleared first so entries no longer on the server leave
                            // it empty. The break keeps the first matching entry if duplicates
                            // exist. Calling equals on the slot's own non-null strings tolerates
                            // null fields from the server.
                            list.setAddressInfo(null);
                            for (VisitInfo info : bean) {
                                String iTime = info.getVtime();
                                String iWeek = info.getWeek();
                                if (lTime.equals(iTime) && lWeek.equals(iWeek)) {
                                    list.setAddressInfo(info);
                                    break;
                                }
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        mDialog.dismiss();
                    }

                    @Override
                    public void onErrorResult(String message) {
                        mDialog.dismiss();
                        mNeedRefresh = false;
                        // On failure the grid would be wrong or empty, so the only option is to
                        // close the screen after 确定.
                        DialogUtils.showCustomViewDialog(mContext, "获取坐诊信息失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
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
                        mNeedRefresh = false;
                        DialogUtils.showCustomViewDialog(mContext, "获取坐诊信息失败，请求异常", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }
                });
    }

    // Event Bus 刷新坐诊详情
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshZuozhen(BusEvent.RefreshZuozhenList ev) {
        // Several events before the next resume still lead to a single request.
        mNeedRefresh = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNeedRefresh) {
            getVisitInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or non-OK return leaves the grid as it was.
        if (REQUEST_CODE_CHOOSE == requestCode
                && RESULT_OK == resultCode) {
            getVisitInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in initView so the bus stops delivering to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}

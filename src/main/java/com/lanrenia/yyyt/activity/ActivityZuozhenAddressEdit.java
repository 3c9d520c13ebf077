/*
 * Lets the user add or edit one visit address: name, phone, a time range and a detail address. A
 * caller opens it for a result, passing an optional ZuozhenAddress and a time code. initView reads
 * both extras, sets the title and fills the fields, and the time text opens a popup with two
 * 24-hour pickers that writes back an "HH:mm~HH:mm" string. Submitting checks the fields and posts
 * them to the server. mAddressInfo being null or not chooses add or edit mode throughout: the
 * title, the vid parameter and the result messages.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.ZuozhenAddress;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

/**
 * 坐诊地址编辑
 */
public class ActivityZuozhenAddressEdit extends BaseActivity {
    /**
     * Null means add mode, non-null means edit mode; read once in initView and consulted again in
     * updateDisplay and submitEdit.
     */
    private ZuozhenAddress mAddressInfo;

    /**
     * Time code from the launcher; only "0", "1" and "2" choose a default picker range in
     * showTimePop.
     */
    private String mTime;

    /**
     * Shown just before the submit request and dismissed in each of the three request callbacks.
     */
    private LoadingDialog mDialog;

    /**
     * 添加跳转
     */
    public static void launch(Activity activity, String time, int requestCode) {
        // Passing null info opens the screen in add mode.
        ActivityZuozhenAddressEdit.launch(activity, null, time, requestCode);
    }

    /**
     * 修改跳转(info为空化添加)
     */
    public static void launch(Activity activity, ZuozhenAddress info, String time, int requestCode) {
        Intent toIt = new Intent(activity, ActivityZuozhenAddressEdit.class);
        toIt.putExtra("addressInfo", info);
        toIt.putExtra("time", time);
        // The caller gets RESULT_OK only after a save succeeds and the user confirms the success
        // dialog.
        activity.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_zuozhen_address_edit;
    }

    @Override
    public String getTitleText() {
        // Left null here because initView sets the title once the extras show whether this is add
        // or edit.
        return null;
    }

    @Override
    public String getRightText() {
        return null;
    }

    private EditText mNameEv;
    private EditText mPhoneEv;
    private TextView mTimeTv;
    private EditText mAddressEv;

    @Override
    public void initView() {
        // The extras must be read before setTitleText, since the title depends on whether an
        // address was passed.
        mAddressInfo = (ZuozhenAddress) getIntent().getSerializableExtra("addressInfo");
        mTime = getIntent().getStringExtra("time");

        setTitleText(mAddressInfo == null ? "添加地址" : "修改地址");

        // The title bar title view serves as the anchor for the time popup.
        mShowView = findViewById(R.id.title_bar_title_tv);
        mNameEv = findViewById(R.id.acti_zuozhen_address_edit_name_ev);
        mPhoneEv = findViewById(R.id.acti_zuozhen_address_edit_phone_ev);
        mTimeTv = findViewById(R.id.acti_zuozhen_address_edit_time_tv);
        mAddressEv = findViewById(R.id.acti_zuozhen_address_edit_address_ev);
        View submitTv = findViewById(R.id.acti_zuozhen_address_edit_submit_tv);

        submitTv.setOnClickListener(this);
        mTimeTv.setOnClickListener(this);

        mDialog = new LoadingDialog(mContext);

        // Must run after the views are looked up, since it writes into them.
        updateDisplay();
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_zuozhen_address_edit_time_tv == vId) {
            showTimePop();
        } else if (R.id.acti_zuozhen_address_edit_submit_tv == vId) {
            submitEdit();
        }
    }

    private void updateDisplay() {
        // In add mode the fields stay empty, so the time text is empty and showTimePop falls back
        // to the mTime defaults.
        if (mAddressInfo != null) {
            String name = mAddressInfo.getVname();
            String mobile = mAddressInfo.getVtel();
            String time = mAddressInfo.getTimeslot();
            String address = mAddressInfo.getVaddress();

            mNameEv.setText(name);
            mPhoneEv.setText(mobile);
            mTimeTv.setText(time);
            mAddressEv.setText(address);
        }
    }

    private PopupWindow mTimePop;
    private TimePicker mTimeStartView;
    private TimePicker mTimeEndView;
    private View mShowView;

    private void showTimePop() {
        // The popup and its pickers are built once and reused, so the picker fields stay valid on
        // later opens.
        if (mTimePop == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.time_select, null);
            mTimeStartView = view.findViewById(R.id.t_am);
            mTimeEndView = view.findViewById(R.id.t_pm);
            View butt_sure = view.findViewById(R.id.butt_sure);

            mTimeStartView.setIs24HourView(true);
            mTimeEndView.setIs24HourView(true);

            mTimePop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, false);
            // A background drawable together with outside-touchable lets a tap outside the popup
            // dismiss it.
            mTimePop.setBackgroundDrawable(new BitmapDrawable());
            mTimePop.setOutsideTouchable(true);

            butt_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTimePop.isShowing()) {
                        mTimePop.dismiss();
                    }
                    int sHour = mTimeStartView.getCurrentHour();
                    int sMinute = mTimeStartView.getCurrentMinute();
                    int eHour = mTimeEndView.getCurrentHour();
                    int eMinute = mTimeEndView.getCurrentMinute();

                    // Zero padding keeps each part at two digits, so the text is always 11
                    // characters, e.g. 8:30 and 12:00 give "08:30~12:00", which the parser below
                    // relies on.
                    String startHour = sHour < 10 ? "0" + sHour : "" + sHour;
                    String startMinute = sMinute < 10 ? "0" + sMinute : "" + sMinute;
                    String endHour = eHour < 10 ? "0" + eHour : "" + eHour;
                    String endMinute = eMinute < 10 ? "0" + eMinute : "" + eMinute;

                    mTimeTv.setText(startHour + ":" + startMinute + "~" + endHour + ":" + endMinute);
                }
            });
            mTimePop.setAnimationStyle(R.style.AnimationFade);
            mTimePop.setFocusable(true);
        }

        int hour = -1;
        int minute = -1;
        int hour2 = -1;
        int minute2 = -1;
        // 格式 HH:mm~HH:mm
        String timeStr = mTimeTv.getText().toString();
        // Only 11-character text is parsed; the substrings at 0-2, 3-5, 6-8 and 9-11 skip the ':'
        // and '~' separators.
        if (timeStr.length() == 11) {
            hour = StringUtils.convertString2Count(timeStr.substring(0, 2));
            minute = StringUtils.convertString2Count(timeStr.substring(3, 5));
            hour2 = StringUtils.convertString2Count(timeStr.substring(6, 8));
            minute2 = StringUtils.convertString2Count(timeStr.substring(9, 11));
        }

        // If the text was not 11 characters, all four values are still -1 and mTime picks a range,
        // e.g. "1" gives 14:30 to 18:00.
        if (hour == -1 || hour2 == -1 || minute == -1 || minute2 == -1) {
            if ("0".equals(mTime)) {
                hour = 8;
                minute = 30;
                hour2 = 12;
                minute2 = 0;
            } else if ("1".equals(mTime)) {
                hour = 14;
                minute = 30;
                hour2 = 18;
                minute2 = 0;
            } else if ("2".equals(mTime)) {
                hour = 19;
                minute = 0;
                hour2 = 22;
                minute2 = 0;
            }
        }

        LogUtils.showLog("testTimePicker", "hour=" + hour + ",minute=" + minute + "，hour2=" + hour2 + ",minute2=" + minute2);

        // Any value still negative clamps to 0, so an unknown mTime with no saved text shows 00:00
        // on both pickers.
        mTimeStartView.setCurrentHour(hour < 0 ? 0 : hour);
        mTimeStartView.setCurrentMinute(minute < 0 ? 0 : minute);
        mTimeEndView.setCurrentHour(hour2 < 0 ? 0 : hour2);
        mTimeEndView.setCurrentMinute(minute2 < 0 ? 0 : minute2);

        // The popup is shown 150 pixels above the drop-down position under the title view.
        mTimePop.showAsDropDown(mShowView, 0, -150);
    }

    private void submitEdit() {
        String name = mNameEv.getText().toString();
        // Whitespace-only names are rejected, but the untrimmed name is what gets sent.
        if (TextUtils.isEmpty(name.trim())) {
            ToastUtils.showToast(mContext, "请输入姓名");
            mNameEv.requestFocus();
            mNameEv.setSelection(name.length());
            return;
        }

        String phone = mPhoneEv.getText().toString();
        // Only the length is checked: any input of 8 or more characters passes.
        if (phone.length() < 8) {
            ToastUtils.showToast(mContext, "请输入正确的联系电话");
            mPhoneEv.requestFocus();
            mPhoneEv.setSelection(phone.length());
            return;
        }

        String address = mAddressEv.getText().toString();
        if (TextUtils.isEmpty(address.trim())) {
            ToastUtils.showToast(mContext, "请输入详细地址");
            mAddressEv.requestFocus();
            mAddressEv.setSelection(address.length());
            return;
        }
        // The time is not checked; in add mode with no pick it is sent as an empty string.
        String time = mTimeTv.getText().toString().trim();

        mDialog.show();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("vname", name);
        paramMap.put("vtel", phone);
        paramMap.put("vaddress", address);
        paramMap.put("timeslot", time);

        paramMap.put("uid", SharePreUtils.getUserId());
        // Only edit requests carry vid; add requests have none.
        if (mAddressInfo != null) {
            paramMap.put("vid", mAddressInfo.getVid());
        }

        final String tag = "submitEdit";
        // The same tag goes to both the request and its callback.
        RequestManager.getDataFromServer(mContext, RequestHelper.VISIT_ADDRESS_EDIT, paramMap, tag, new RequestStringCallBack(tag, mContext) {
            @Override
            public void onSuccessResult(String responses) {
                mDialog.dismiss();
                // The result is set and the screen closed only when the user presses the dialog
                // button, not when the response arrives.
                DialogUtils.showCustomViewDialog(mContext, mAddressInfo != null ? "修改成功" : "添加成功", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onErrorResult(String message) {
                mDialog.dismiss();
                if (TextUtils.isEmpty(message)) {
                    // An empty server message is replaced by a fallback that matches the mode.
                    message = mAddressInfo != null ? "修改失败" : "添加失败";
                }
                DialogUtils.showCustomViewDialog(mContext, message);
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                // On a request exception the screen stays open with the input kept, so the user
                // can submit again.
                DialogUtils.showCustomViewDialog(mContext, "请求异常");
            }
        });

    }

    @Override
    public void onBackPressed() {
        /**隐藏软键盘*/
        ResourceUtils.hiddenSoft(mNameEv);
        // The keyboard is hidden before the default back handling runs.
        super.onBackPressed();
    }
}

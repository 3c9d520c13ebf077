/*
 * Runs the screen for adding a new delivery address or editing an existing one, started for a
 * result by the two launch methods. When an address arrives in the intent, initView fetches its
 * details from the server, updateDisplay fills the fields, and a GetAreaInfoTask then loads the
 * province, city and district lists in the background so the stored region can be preselected. The
 * same lists feed a picker that is built on the first tap and fill the three selected-position
 * fields, which submitEdit needs before it sends the form to the add or edit endpoint. A
 * successful save returns RESULT_OK and closes the screen.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.lanrenia.yyyt.MyApplication;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.ProvinceBean;
import com.lanrenia.yyyt.bean.ReceiveAddress;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.ParseUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 收货地址编辑页
 */

public class ActivityReceiveAddressEdit extends BaseActivity {

    private EditText mNameEv;
    private EditText mPhoneEv;
    private TextView mAreaTv;
    private EditText mAddressEv;

    private OptionsPickerView mAreaPickerView;
    private LoadingDialog mDialog;

    /**
     * The three lists run in parallel. Province i's cities are mCityList.get(i), and city j of
     * that province has its districts in mAreaList.get(i).get(j). GetAreaInfoTask fills them once,
     * and the picker keeps using them after it is built.
     */
    private List<String> mProvinceList = new ArrayList<>();
    private List<List<String>> mCityList = new ArrayList<>();
    private List<List<List<String>>> mAreaList = new ArrayList<>();

    /**
     * Indexes into the three lists for the current region. -1 means nothing is chosen yet, and
     * submitEdit refuses to send the form until all three are 0 or greater.
     */
    private int mCurProPosition = -1;
    private int mCurCityPosition = -1;
    private int mCurAreaPosition = -1;

    /**
     * Null means add mode. Otherwise it holds the address being edited, and its id is sent as
     * "aid" when the details are loaded and when the form is saved.
     */
    private ReceiveAddress mAddressInfo;

    /**
     * Passes a null address, so the screen opens in add mode.
     */
    public static void launch(Activity context, int requestCode) {
        launch(context, null, requestCode);
    }

    public static void launch(Activity context, ReceiveAddress info, int requestCode) {
        Intent toIt = new Intent(context, ActivityReceiveAddressEdit.class);
        toIt.putExtra("addressInfo", info);
        context.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_receive_address_edit;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // The title is picked here from the mode rather than through getTitleText.
        mAddressInfo = (ReceiveAddress) getIntent().getSerializableExtra("addressInfo");
        setTitleText(mAddressInfo == null ? "添加地址" : "修改地址");

        mNameEv = findViewById(R.id.acti_receive_address_edit_name_ev);
        mPhoneEv = findViewById(R.id.acti_receive_address_edit_phone_ev);
        mAreaTv = findViewById(R.id.acti_receive_address_edit_area_tv);
        mAddressEv = findViewById(R.id.acti_receive_address_edit_address_ev);
        View submitTv = findViewById(R.id.acti_receive_address_edit_submit_tv);
        submitTv.setOnClickListener(this);
        mAreaTv.setOnClickListener(this);

        mDialog = new LoadingDialog(mContext);

        // Only edit mode loads data at start. Add mode loads the region lists on the first tap of
        // the area field.
        if (mAddressInfo != null) {
            mDialog.show();
            getAddressInfo();
        }
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_receive_address_edit_area_tv == vId) {
            // An empty province list means the region data has not loaded yet. It is loaded first,
            // with the flag set so the picker opens once loading finishes.
            if (mProvinceList.size() == 0) {
                getAreaInfo(true);
            } else {
                showCheckAreaDialog();
            }
        } else if (R.id.acti_receive_address_edit_submit_tv == vId) {
            submitEdit();
        }
    }

    /**
     * Hides the loading dialog. A null address closes the screen after the user confirms the
     * message. Otherwise it fills the fields, keeps this address for saving, and loads the region
     * lists without opening the picker, so the stored region's positions can be matched.
     */
    private void updateDisplay(ReceiveAddress info) {
        mDialog.dismiss();
        if (info == null) {
            DialogUtils.showCustomViewDialog(mContext, "地址信息获取失败，请重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            String name = info.getUserName();
            String mobile = info.getUserMobile();
            String userArea = info.getUserArea();
            String address = info.getAddress();

            mNameEv.setText(name);
            mPhoneEv.setText(mobile);
            mAreaTv.setText(userArea);
            mAddressEv.setText(address);

            mAddressInfo = info;
            getAreaInfo(false);
        }
    }

    /**
     * The picker is created once and given the three lists at that moment. Later calls reuse it
     * and only reset the selected wheels.
     */
    private void showCheckAreaDialog() {
        if (mAreaPickerView == null) {
            mAreaPickerView = new OptionsPickerBuilder(mContext, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    mCurProPosition = options1;
                    mCurCityPosition = options2;
                    mCurAreaPosition = options3;
                    // Joins the three names with no separator. For example, choices 2, 0 and 1
                    // show province 2 + its city 0 + that city's district 1 as one string.
                    String tx = mProvinceList.get(options1) +
                            mCityList.get(options1).get(options2) +
                            mAreaList.get(options1).get(options2).get(options3);
                    mAreaTv.setText(tx);
                }
            }).setSubmitText("确定")//确定按钮文字
                    .setCancelText("取消")//取消按钮文字
                    .setTitleText("城市选择")//标题
                    .setSubCalSize(18)//确定和取消文字大小
                    .setTitleSize(20)//标题文字大小
                    .setTitleColor(Color.BLACK)//标题文字颜色
                    .setSubmitColor(getResources().getColor(R.color.color_theme))//确定按钮文字颜色
                    .setCancelColor(getResources().getColor(R.color.color_grey))//取消按钮文字颜色
                    .setTitleBgColor(Color.WHITE)//标题背景颜色
                    .setBgColor(0xFFEEEEEE)//滚轮背景颜色
                    .setContentTextSize(18)//滚轮文字大小
                    .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label。
                    .setCyclic(false, false, false)//循环与否
                    .setOutSideCancelable(true)//点击外部dismiss
                    .isDialog(true)//是否显示为对话框样式
                    .isRestoreItem(true)//切换时是否还原，设置默认选中第一项。
                    .build();
            mAreaPickerView.setPicker(mProvinceList, mCityList, mAreaList);//添加数据
        }
        // Reopens on the last chosen or matched region. If any position is still -1, it starts on
        // the first entry of each wheel.
        if (mCurProPosition >= 0 && mCurCityPosition >= 0 && mCurAreaPosition >= 0) {
            mAreaPickerView.setSelectOptions(mCurProPosition, mCurCityPosition, mCurAreaPosition);
        } else {
            mAreaPickerView.setSelectOptions(0, 0, 0);
        }
        mAreaPickerView.show();
    }

    /**
     * The show flag is passed to the task and decides whether the picker opens after a successful
     * load.
     */
    private void getAreaInfo(boolean show) {
        mDialog.show();
        new GetAreaInfoTask(show).execute();
    }

    private void getAddressInfo() {
        String tag = "getAddressInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("aid", mAddressInfo.getAddressId());
        // Both a server error and a request failure fall back to the address passed in the intent,
        // so the form is still filled. Only a null bean from a successful call ends in the failure
        // dialog.
        RequestManager.getDataFromServer(mContext, RequestHelper.RECEIVE_ADDRESS_DETAILS, paramMap, tag, new RequestObjectCallBack<ReceiveAddress>(tag, mContext, ReceiveAddress.class) {
            @Override
            public void onSuccessResult(ReceiveAddress bean) {
                updateDisplay(bean);
            }

            @Override
            public void onErrorResult(String message) {
                updateDisplay(mAddressInfo);
            }

            @Override
            public void onFail(Exception e) {
                updateDisplay(mAddressInfo);
            }
        });
    }

    /**
     * Checks the fields in screen order: name not blank, phone accepted by StringUtils, a region
     * chosen, address not blank. The first check that fails shows a toast and, for text fields,
     * puts focus and the cursor at the end of that field. Nothing is sent until every check
     * passes.
     */
    private void submitEdit() {
        String name = mNameEv.getText().toString();
        if (TextUtils.isEmpty(name.trim())) {
            ToastUtils.showToast(mContext, "请输入姓名");
            mNameEv.requestFocus();
            mNameEv.setSelection(name.length());
        } else {
            String phone = mPhoneEv.getText().toString();
            if (StringUtils.isNotRightPhone(phone)) {
                ToastUtils.showToast(mContext, "请输入正确的手机号");
                mPhoneEv.requestFocus();
                mPhoneEv.setSelection(phone.length());
            } else {
                if (mCurProPosition < 0 || mCurCityPosition < 0 || mCurAreaPosition < 0) {
                    ToastUtils.showToast(mContext, "请选择所在区域");
                } else {
                    String address = mAddressEv.getText().toString();
                    if (TextUtils.isEmpty(address.trim())) {
                        ToastUtils.showToast(mContext, "请输入详细地址");
                        mAddressEv.requestFocus();
                        mAddressEv.setSelection(address.length());
                    } else {
                        mDialog.show();
                        // Turns the three positions back into names, because the server receives
                        // province, city and district as text. The name and address are sent as
                        // typed, without trimming.
                        String prov = mProvinceList.get(mCurProPosition);
                        String city = mCityList.get(mCurProPosition).get(mCurCityPosition);
                        String area = mAreaList.get(mCurProPosition).get(mCurCityPosition).get(mCurAreaPosition);

                        Map<String, String> paramMap = ParamUtils.getParamMap();
                        paramMap.put("name", name);
                        paramMap.put("tel", phone);
                        paramMap.put("prov", prov);
                        paramMap.put("city", city);
                        paramMap.put("area", area);
                        paramMap.put("address", address);
                        paramMap.put("uid", SharePreUtils.getUserId());

                        String url;
                        // Edit mode sends to the edit endpoint and adds the address id. Add mode
                        // uses the add endpoint with no id.
                        if (mAddressInfo != null) {
                            url = RequestHelper.RECEIVE_ADDRESS_EDIT;
                            paramMap.put("aid", mAddressInfo.getAddressId());
                        } else {
                            url = RequestHelper.RECEIVE_ADDRESS_ADD;
                        }
                        String tag = "submitEdit";
                        RequestManager.getDataFromServer(mContext, url, paramMap, tag, new RequestStringCallBack(tag, mContext) {
                            @Override
                            public void onSuccessResult(String response) {
                                mDialog.dismiss();
                                DialogUtils.showCustomViewDialog(mContext, mAddressInfo != null ? "修改成功" : "添加成功", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // RESULT_OK goes back to the caller only after the user
                                        // closes the success dialog.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onErrorResult(String message) {
                                mDialog.dismiss();
                                // An empty server message is replaced with a generic failure text
                                // that matches the mode.
                                if (TextUtils.isEmpty(message)) {
                                    message = mAddressInfo != null ? "修改失败" : "添加失败";
                                }
                                DialogUtils.showCustomViewDialog(mContext, message);
                            }

                            @Override
                            public void onFail(Exception e) {
                                mDialog.dismiss();
                                DialogUtils.showCustomViewDialog(mContext, "请求异常");
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Builds the region lists off the main thread and, in edit mode, finds the stored region's
     * positions by name. It writes straight into the activity's lists and position fields.
     */
    private class GetAreaInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * True only when a user tap started the load, so the picker should open afterwards.
         */
        private boolean isShow = false;

        public GetAreaInfoTask(boolean isShow) {
            this.isShow = isShow;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            List<ProvinceBean> proList = new ArrayList<>();
            // Uses the province list cached in MyApplication first. If that is empty, it parses
            // city.json from the app's files and caches the result only when parsing gave at least
            // one province.
            proList.addAll(MyApplication.getProvinceList());
            if (proList.size() == 0) {
                String cityJson = ResourceUtils.getJsonFromFile(mContext, "city.json");
                proList.addAll(ParseUtils.parseArray(cityJson, ProvinceBean.class));
                if (proList.size() > 0) {
                    MyApplication.addProvinceList(proList);
                }
            }
            // In add mode these stay empty strings, so the matching below is meant to leave all
            // positions at -1.
            String curProv = "", curCity = "", curArea = "";
            if (mAddressInfo != null) {
                curProv = mAddressInfo.getProv();
                curCity = mAddressInfo.getCity();
                curArea = mAddressInfo.getArea();
            }

            int proSize = proList.size();
            for (int x = 0; x < proSize; x++) {
                ProvinceBean provinceBean = proList.get(x);
                String proName = provinceBean.getName();
                // Matching is nested. A city index is taken only inside the matching province, and
                // a district index only inside the matching city, so the same city name under
                // another province is not picked.
                if (curProv.equals(proName)) {
                    mCurProPosition = x;
                }
                List<String> cityNameList = new ArrayList<>();
                List<List<String>> areaNameList = new ArrayList<>();
                List<ProvinceBean.CityBean> cityList = provinceBean.getCityList();

                int citySize = cityList.size();
                for (int y = 0; y < citySize; y++) {
                    ProvinceBean.CityBean city = cityList.get(y);
                    String cityName = city.getName();
                    if (curProv.equals(proName) && cityName.equals(curCity)) {
                        mCurCityPosition = y;
                    }
                    cityNameList.add(cityName);

                    List<String> areaList = city.getArea();
                    int areaSize = areaList.size();
                    for (int z = 0; z < areaSize; z++) {
                        String area = areaList.get(z);
                        if (curProv.equals(proName) && cityName.equals(curCity) && area.equals(curArea)) {
                            mCurAreaPosition = z;
                        }
                    }
                    // The district list added is the same list that was just searched for the
                    // stored district.
                    areaNameList.add(city.getArea());
                }
                mProvinceList.add(proName);
                mCityList.add(cityNameList);
                mAreaList.add(areaNameList);
            }
            // True when at least one province was loaded. False makes onPostExecute show a
            // parse-failure toast.
            return mProvinceList.size() > 0;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mDialog.dismiss();
            if (aBoolean) {
                if (isShow) {
                    showCheckAreaDialog();
                }
            } else {
                ToastUtils.showToast(mContext, "城市解析失败");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard before the default back handling closes the screen.
        ResourceUtils.hiddenSoft(mNameEv);
        super.onBackPressed();
    }

}

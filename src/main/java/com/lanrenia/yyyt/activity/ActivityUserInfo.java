/*
 * Lets the signed-in user view and edit their profile, with more required fields when the stored
 * role is doctor. On start it shows a loading dialog and fetches the profile, then fills the form
 * and the m-prefixed selection fields that submitChange later reads. Sex and title are picked from
 * bottom list dialogs, and region from a three-level picker whose lists a background task builds.
 * Department and specialty come back from a chooser screen through onActivityResult, and the photo
 * is uploaded as soon as it is picked. Submitting validates in a fixed order, posts every field,
 * broadcasts a refresh event and closes the screen.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.lanrenia.yyyt.MyApplication;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterNormalSheet;
import com.lanrenia.yyyt.bean.ProvinceBean;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.ParseUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.PictureSelectDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ActivityUserInfo extends BaseActivity {
    /**
     * Request codes for the two chooser launches; onActivityResult uses them to tell whose result
     * arrived, so they must differ from each other and from the picture selector's code.
     */
    private static final int REQUEST_CODE_DEPARTMENT = 1000;
    private static final int REQUEST_CODE_GOOD_AT = 1001;
    /**
     * Read once in initView; it decides whether the hospital row is shown and whether hospital,
     * title, department and specialty are required on submit.
     */
    private boolean mIsDoctor;
    //获取头像
    private ImageView mHeadIconIv;//用户头像
    /**
     * Holds the photo URL: first the server value, then the upload result. submitChange sends it
     * as faceimg and refuses to submit while it is empty.
     */
    private String mHeadIconImg;
    //获取城市
    private TextView mCityTv;//用户地区
    /**
     * Region stored as "province-city-district", filled from the server or built by the area
     * picker; GetAreaInfoTask splits it back to preselect the picker.
     */
    private String mUserCountry;//所在地区
    //获取姓名
    private EditText mNameEv;//用户姓名
    //获取性别
    private TextView mSexTv;//用户性别
    /**
     * Set from the server's usex ("1" gives 1, anything else gives 0) or from the sex dialog, and
     * sent back as "1" or "0".
     */
    private int mSex;/*1是男，0是女*/
    /**
     * Built on first use and then reused for later clicks.
     */
    private Dialog mSexDialog;
    //获取年龄
    private EditText mAgeEv;//用户年龄
    //获取所属医疗机构
    private EditText mHospitalEv;//用户机构
    //获取职称
    private TextView mPositionTv;//用户职称
    /**
     * Title text sent as utitle; comes from the server or from mUserPositionList.
     */
    private String mUserPosition;
    private Dialog mPositionDialog;
    //获取科室
    private TextView mDepartmentTv;//用户科室
    /**
     * Department text sent as uoffice; also passed to the chooser so it opens with the current
     * value.
     */
    private String mUserDepartment;
    //获取擅长疾病
    private TextView mGoodAtTv;//用户擅长,逗号分开
    /**
     * Specialty text sent as ugoodat; replaced only by a non-empty chooser result.
     */
    private String mUserGoodAt;
    //获取个人介绍
    private EditText mRemarkEv;//个人简介


    /**
     * Profile from the server; updateUserInfo shows an error and finishes when it is null.
     */
    private UserInfo mUserInfo;
    private PictureSelectDialog mSelectPictureDialog;
    private LoadingDialog mDialog;

    /**
     * Built lazily the first time the region picker is needed, and bound to the three lists below
     * at that moment.
     */
    private OptionsPickerView mAreaPickerView;
    /**
     * Empty until the title list is fetched; a click fetches it while it is empty and shows the
     * dialog once it has items.
     */
    private List<String> mUserPositionList=new ArrayList<>();
    /**
     * Three parallel lists indexed alike: mProvinceList[i] names a province, mCityList[i][j] its
     * cities and mAreaList[i][j][k] their districts. GetAreaInfoTask fills them and the picker
     * reads them.
     */
    private List<String> mProvinceList = new ArrayList<>();
    private List<List<String>> mCityList = new ArrayList<>();
    private List<List<List<String>>> mAreaList = new ArrayList<>();
    /**
     * Picker indices of the current region; -1 means no match yet, and showCheckAreaDialog then
     * starts at 0,0,0.
     */
    private int mCurProPosition = -1;
    private int mCurCityPosition = -1;
    private int mCurAreaPosition = -1;


    /**
     * Starts this screen for a result under the caller's request code.
     */
    public static void launch(Activity context, int requestCode) {
        Intent toIt = new Intent(context, ActivityUserInfo.class);
        context.startActivityForResult(toIt, requestCode);
    }

    /**
     * Starts this screen without expecting a result.
     */
    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityUserInfo.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_user_info;
    }

    @Override
    public String getTitleText() {
        return "修改资料";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // The role is read before any view is set up because the hospital row visibility below
        // depends on it.
        mIsDoctor = SharePreUtils.isUserDoctor();
        View headLay = findViewById(R.id.acti_auther_doctor_head_icon_lay);
        mHeadIconIv = findViewById(R.id.acti_auther_doctor_head_icon_iv);
        mCityTv = findViewById(R.id.acti_auther_doctor_city_tv);

        mNameEv = findViewById(R.id.acti_user_info_name_ev);
        mSexTv = findViewById(R.id.acti_auther_doctor_sex_tv);
        mAgeEv = findViewById(R.id.acti_user_info_age_ev);
        mHospitalEv = findViewById(R.id.acti_auther_doctor_hospital_ev);
        mPositionTv = findViewById(R.id.acti_auther_doctor_position_tv);
        mDepartmentTv = findViewById(R.id.acti_auther_doctor_department_tv);
        mGoodAtTv = findViewById(R.id.acti_auther_doctor_good_at_tv);
        mRemarkEv = findViewById(R.id.acti_auther_doctor_remark_ev);

        View submitTv = findViewById(R.id.acti_auther_doctor_submit_tv);

        View doctorHosLay = findViewById(R.id.acti_user_info_doctor_hospital_lay);
        // The hospital row is only made visible for doctors; non-doctors are also never asked for
        // hospital on submit.
        if (mIsDoctor){
            doctorHosLay.setVisibility(View.VISIBLE);
        }


        // Clicks go to this activity, and dealOtherClick tells them apart by view id.
        headLay.setOnClickListener(this);
        submitTv.setOnClickListener(this);
        mDepartmentTv.setOnClickListener(this);
        mGoodAtTv.setOnClickListener(this);
        mPositionTv.setOnClickListener(this);
        mSexTv.setOnClickListener(this);
        mCityTv.setOnClickListener(this);

        // The loading dialog stays up until one of getUserInfo's callbacks dismisses it.
        mDialog = new LoadingDialog(mContext);
        mDialog.show();
        getUserInfo();
    }

    @Override
    public void dealOtherClick(View v) {
        // Title and region data load lazily: the first click fetches, and the fetch callback opens
        // the picker; later clicks open it at once.
        int vId = v.getId();
        if (R.id.acti_auther_doctor_position_tv==vId){
            if (mUserPositionList.size()==0){
                getUserPositionList();
            }else{
                showChoosePosition();
            }
        } else if (R.id.acti_auther_doctor_head_icon_lay==vId){
            choosePhoto();
        }else if (R.id.acti_auther_doctor_sex_tv==vId){
            showChooseSex();
        }else if (R.id.acti_auther_doctor_city_tv==vId){
            if (mProvinceList.size()==0){
                getAreaInfo();
            }else{
                showCheckAreaDialog();
            }
        }else if (R.id.acti_auther_doctor_department_tv==vId){
            // Department and specialty use the same chooser screen with a different flag and
            // request code; the result is applied in onActivityResult.
            ActivityChooseDepartment.launch(mActivity, mUserDepartment, false, REQUEST_CODE_DEPARTMENT);
        }else if (R.id.acti_auther_doctor_good_at_tv==vId){
            ActivityChooseDepartment.launch(mActivity, mUserGoodAt, true, REQUEST_CODE_GOOD_AT);
        }else if (R.id.acti_auther_doctor_submit_tv==vId){
            submitChange();
        }
    }

    /**
     * Creates the picture dialog on the first call and shows the saved one on later calls; the
     * chosen image comes back through onActivityResult under PictureConfig.CHOOSE_REQUEST.
     */
    private void choosePhoto(){
        if (mSelectPictureDialog==null){
            mSelectPictureDialog = new PictureSelectDialog(mActivity,true, true,R.style.ActionSheetDialogStyle);
        }else{
            mSelectPictureDialog.show();
        }
    }

    //弹出选择性别对话框
    private void showChooseSex(){
        if (mSexDialog==null){
            //初始化
            mSexDialog = new Dialog(mContext, R.style.my_custom_dialog);
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_lv_with_cancel, null);
            mSexDialog.setContentView(view);

            View cancelTv = view.findViewById(R.id.dialog_lv_with_cancel_tv);//取消按钮
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSexDialog.dismiss();
                }
            });

            ListView lv = view.findViewById(R.id.dialog_lv_with_cancel_lv);
            lv.setFocusable(false);
            List<String> sexList = new ArrayList<>(2);
            sexList.add("男");
            sexList.add("女");
            AdapterNormalSheet adapter = new AdapterNormalSheet(mContext, sexList);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list shows male first, so row 0 maps to mSex 1 and row 1 to mSex 0; for
                    // example, tapping "女" (row 1) stores 0 and shows "女".
                    mSex = position==0?1:0;
                    mSexTv.setText(1==mSex?"男":"女");
                    mSexDialog.dismiss();
                }
            });

            //将视图和窗体展示
            view.getLayoutParams().width = ResourceUtils.getScreenWidth();
            //获得dialog的window窗口
            Window window = mSexDialog.getWindow();
            //获得窗口的属性
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                //窗口的位置设置
                lp.gravity = Gravity.BOTTOM;
                //窗口的宽高设置
                //注意这里的MATCH_PARENT不是setContentView的宽高，而是该界面的父界面的宽高，而WRAP_CONTENT就是setContentView的范围
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                //将属性设置给窗体
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.dialog_anim_bot_top);
            }
        }
        // Shown on every call, whether the dialog was just built or reused.
        mSexDialog.show();
    }

    //弹出选择职称对话框
    private void showChoosePosition(){
        // Built only on the first call, so it keeps the title list from that call; a later refetch
        // that changes mUserPositionList reaches it only through the shared list the adapter was
        // given.
        if (mPositionDialog==null){
            //初始化
            mPositionDialog = new Dialog(mContext, R.style.my_custom_dialog);
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_lv_with_cancel, null);
            mPositionDialog.setContentView(view);

            View cancelTv = view.findViewById(R.id.dialog_lv_with_cancel_tv);//取消按钮
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPositionDialog.dismiss();
                }
            });

            ListView lv = view.findViewById(R.id.dialog_lv_with_cancel_lv);
            lv.setFocusable(false);
            // With more than five titles, the list height is capped at five and a half 50dp rows
            // so the half row hints at scrolling; if 50dp is 150 pixels, the height becomes 825.
            if (mUserPositionList.size()>5){
                int itemHeight = ResourceUtils.dpToPx(50);
                lv.getLayoutParams().height = (int) (itemHeight*5.5f);
            }
            AdapterNormalSheet adapter = new AdapterNormalSheet(mContext, mUserPositionList);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The bounds check drops taps whose position falls outside the list, so only a
                    // real title is stored.
                    if (position>=0&&position<mUserPositionList.size()){
                        mUserPosition = mUserPositionList.get(position);
                        mPositionTv.setText(mUserPosition);
                        mPositionDialog.dismiss();
                    }
                }
            });

            //将视图和窗体展示
            view.getLayoutParams().width = ResourceUtils.getScreenWidth();
            //获得dialog的window窗口
            Window window = mPositionDialog.getWindow();
            //获得窗口的属性
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                //窗口的位置设置
                lp.gravity = Gravity.BOTTOM;
                //窗口的宽高设置
                //注意这里的MATCH_PARENT不是setContentView的宽高，而是该界面的父界面的宽高，而WRAP_CONTENT就是setContentView的范围
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                //将属性设置给窗体
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.dialog_anim_bot_top);
            }
        }
        mPositionDialog.show();
    }

    //弹出省市区选择框
    private void showCheckAreaDialog() {
        if (mAreaPickerView ==null){
            // On confirm, the three indices are saved for the next opening and the region string
            // is built from the same indices; for example 0,2,1 gives province 0, its city 2 and
            // that city's district 1, joined with "-".
            mAreaPickerView = new OptionsPickerBuilder(mContext, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    mCurProPosition = options1;
                    mCurCityPosition = options2;
                    mCurAreaPosition = options3;
                    mUserCountry = mProvinceList.get(options1) + "-" + mCityList.get(options1).get(options2) + "-" + mAreaList.get(options1).get(options2).get(options3);
                    mCityTv.setText(mUserCountry);
                }
            }).setSubmitText("确定")
                    .setCancelText("取消")
                    .setTitleText("城市选择")
                    .setSubCalSize(18)
                    .setTitleSize(20)
                    .setTitleColor(0xFF000000)
                    .setSubmitColor(getResources().getColor(R.color.color_theme))
                    .setCancelColor(getResources().getColor(R.color.color_grey))
                    .setTitleBgColor(0xFFFFFFFF)
                    .setBgColor(0xFFEEEEEE)
                    .setContentTextSize(18)
                    .isCenterLabel(false)
                    .setCyclic(false, false, false)
                    .setOutSideCancelable(true)
                    .isDialog(true)
                    .isRestoreItem(true)
                    .build();

            // The picker gets the lists by reference once, so they must already be filled;
            // dealOtherClick ensures this by running GetAreaInfoTask first when mProvinceList is
            // empty.
            mAreaPickerView.setPicker(mProvinceList,mCityList , mAreaList);
        }

        // Restores the last match or choice only when all three indices were found; any -1 resets
        // the wheels to the first entry.
        if (mCurProPosition >= 0 && mCurCityPosition >= 0 && mCurAreaPosition >= 0) {
            mAreaPickerView.setSelectOptions(mCurProPosition, mCurCityPosition, mCurAreaPosition);
        } else {
            mAreaPickerView.setSelectOptions(0, 0, 0);
        }
        mAreaPickerView.show();
    }

    //获取地域信息
    private void getAreaInfo() {
        // The loading dialog covers the background parse, and onPostExecute dismisses it.
        mDialog.show();
        new GetAreaInfoTask().execute();
    }

    //更新用户信息
    private void updateUserInfo(){
        // A successful response with a null body ends up here too; the user must confirm, and the
        // screen then closes.
        if (mUserInfo==null){
            DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }else{
            // The selection fields are set from the profile first so that a submit without edits
            // sends the server's values back unchanged.
            mUserCountry = mUserInfo.getUcountry();
            mSex = "1".equals(mUserInfo.getUsex())?1:0;
            String name = mUserInfo.getName();
            String age = mUserInfo.getUage();
            String hospital = mUserInfo.getJigou();
            mUserPosition = mUserInfo.getUtitle();
            mUserDepartment = mUserInfo.getUoffice();
            mUserGoodAt = mUserInfo.getUgoodat();
            String remark = mUserInfo.getUctx();

            mCityTv.setText(mUserCountry);
            mNameEv.setText(name);
            mSexTv.setText(1==mSex?"男":"女");
            mAgeEv.setText(age);
            mHospitalEv.setText(hospital);
            mPositionTv.setText(mUserPosition);
            mDepartmentTv.setText(mUserDepartment);
            mGoodAtTv.setText(mUserGoodAt);
            mRemarkEv.setText(remark);

            mHeadIconImg = mUserInfo.getFaceimg();
            // The image is loaded only when a URL exists; otherwise the view keeps its layout
            // default and submit will ask for a photo.
            if (!TextUtils.isEmpty(mHeadIconImg)){
                ImageUtils.loadUser(mHeadIconImg, mHeadIconIv);
            }
        }
    }

    //图片上传完成后更新头像
    private void updateImageDisplay(String imageUrl){
        mHeadIconImg = imageUrl;
        ImageUtils.loadUser(mHeadIconImg, mHeadIconIv);
    }

    //获取用户信息
    private void getUserInfo(){
        String tag = "getUserInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid",SharePreUtils.getUserId());
        RequestManager.getDataFromServer(mContext,RequestHelper.USER_INFO, paramMap, tag, new RequestObjectCallBack<UserInfo>(tag,mContext,UserInfo.class) {
            @Override
            public void onSuccessResult(UserInfo bean) {
                mDialog.dismiss();
                mUserInfo = bean;
                updateUserInfo();
            }

            @Override
            public void onErrorResult(String msg) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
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
                DialogUtils.showCustomViewDialog(mContext, "信息获取异常，请返回重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    //获取职称列表
    private void getUserPositionList() {
        mDialog.show();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        String tag = "getUserPositionList";
        // The response is parsed as a list of plain title strings.
        RequestManager.getDataFromServer(mContext,RequestHelper.USER_POSITION_LIST, paramMap, tag, new RequestListCallBack<String>(tag,mContext,String.class) {
            @Override
            public void onSuccessResult(List<String> bean) {
                mDialog.dismiss();
                // Cleared before adding so a repeat fetch does not duplicate titles; an empty
                // result shows a toast instead of an empty dialog.
                mUserPositionList.clear();
                mUserPositionList.addAll(bean);
                if (mUserPositionList.size()>0){
                    showChoosePosition();
                }else{
                    ToastUtils.showToast(mContext,"暂无职称可选择");
                }
            }

            @Override
            public void onErrorResult(String msg) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext,"职称获取失败");
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext,"职称获取异常");
            }
        });
    }

    //提交修改的用户信息
    private void submitChange() {
        if (TextUtils.isEmpty(mUserCountry)){
            ToastUtils.showToast(mContext, "请选择所在城市");
            return;
        }

        String name = mNameEv.getText().toString().trim();
        if (TextUtils.isEmpty(name)){
            mNameEv.requestFocus();
            mNameEv.setText("");
            ToastUtils.showToast(mContext,"请输入姓名");
            return;
        }

        String age = mAgeEv.getText().toString().trim();
        // The age must convert to a positive count; "0", or text that StringUtils turns into 0 or
        // less, is rejected and the field is cleared.
        if (TextUtils.isEmpty(age) || StringUtils.convertString2Count(age) <= 0){
            mAgeEv.requestFocus();
            mAgeEv.setText("");
            ToastUtils.showToast(mContext,"请输入正确的年龄");
            return;
        }

        String hospital = mHospitalEv.getText().toString().trim();
        // The next four checks require a value only for doctors; a non-doctor can submit with an
        // empty hospital, title, department or specialty.
        if (TextUtils.isEmpty(hospital) && mIsDoctor){
            mHospitalEv.requestFocus();
            mHospitalEv.setText("");
            ToastUtils.showToast(mContext,"请输入所属医疗机构");
            return;
        }

        if (TextUtils.isEmpty(mUserPosition) && mIsDoctor){
            ToastUtils.showToast(mContext,"请选择职称");
            return;
        }

        // The photo is required for every user, doctor or not.
        if (TextUtils.isEmpty(mHeadIconImg)) {
            ToastUtils.showToast(mContext, "请上传个人照片");
            return;
        }

        if (TextUtils.isEmpty(mUserDepartment) && mIsDoctor){
            ToastUtils.showToast(mContext,"请选择所在科室");
            return;
        }

        if (TextUtils.isEmpty(mUserGoodAt) && mIsDoctor){
            ToastUtils.showToast(mContext,"请选择擅长疾病");
            return;
        }

        String remark = mRemarkEv.getText().toString().trim();
        if (TextUtils.isEmpty(remark)){
            mRemarkEv.requestFocus();
            mRemarkEv.setText("");
            ToastUtils.showToast(mContext,"请输入个人简介");
            return;
        }

        mDialog.show();
        // The phone number comes from stored preferences rather than the form; hospital is sent
        // even when empty for non-doctors.
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("tel", SharePreUtils.getUserTel());
        paramMap.put("faceimg",mHeadIconImg);
        paramMap.put("name", name);
        paramMap.put("uctx", remark);
        paramMap.put("ucountry", mUserCountry);
        paramMap.put("ugoodat", mUserGoodAt);
        paramMap.put("usex",mSex + "");
        paramMap.put("uage", age);
        paramMap.put("utitle", mUserPosition);
        paramMap.put("uoffice", mUserDepartment);
        paramMap.put("jigou", hospital);
        String tag = "updateUserInfo";
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO_UPDATE, paramMap, tag, new RequestStringCallBack(tag,mContext) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                // The refresh event is posted before the success dialog so listening screens can
                // reload while this one waits to close.
                EventBus.getDefault().post(new BusEvent.RefreshUserInfo());
                DialogUtils.showCustomViewDialog(mContext, "提交成功", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onErrorResult(String msg) {
                mDialog.dismiss();
                // Failure keeps the screen open with its input so the user can retry.
                DialogUtils.showCustomViewDialog(mContext, "提交失败，请重试");
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "提交失败，请求异常");
            }
        });
    }

    //上传图片
    private void uploadChatPicture(File file) {
        mDialog.show();
        String tag = "uploadChatPicture";
        // The upload result is read as one string, used as the new photo URL; an empty string
        // counts as failure and leaves the old photo.
        RequestManager.uploadPictureFileToServer(mContext, tag, file, new RequestObjectCallBack<String>(tag,mContext,String.class) {
            @Override
            public void onSuccessResult(String bean) {
                mDialog.dismiss();
                if (!TextUtils.isEmpty(bean)){
                    updateImageDisplay(bean);
                }else{
                    ToastUtils.showToast(mContext, "上传失败");
                }
            }

            @Override
            public void onErrorResult(String msg) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "上传失败");
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "上传失败");
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //188为图片选择的请求码
        if (requestCode== PictureConfig.CHOOSE_REQUEST){
            if (resultCode== Activity.RESULT_OK){
                // Only the first selected item is used.
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                if (selectList!=null && selectList.size()>0){
                    LocalMedia media = selectList.get(0);
                    LogUtils.showLog("testPicture","isCut="+media.isCut()+",cutPath="+media.getCutPath()+",isCompress="+media.isCompressed()+",compressPath="+media.getCompressPath()+",path="+media.getPath());
                    String imageUrl = "";
                    // Path preference: the cropped file first, then the compressed file, and the
                    // original path when neither applies or the chosen one is empty. For example,
                    // an uncropped compressed image with an empty compress path falls back to
                    // getPath().
                    if (media.isCut()){
                        imageUrl = media.getCutPath();
                    }else if (media.isCompressed()){
                        imageUrl = media.getCompressPath();
                    }
                    if (TextUtils.isEmpty(imageUrl)){
                        imageUrl = media.getPath();
                    }
                    File file = new File(imageUrl);
                    // The file must exist on disk before uploading; a stale or wrong path only
                    // shows a toast.
                    if (file.exists()){
                        uploadChatPicture(file);
                    }else{
                        ToastUtils.showToast(mContext,"图片路径有误");
                    }
                }else{
                    ToastUtils.showToast(mContext,"图片选择失败");
                }
            }
        }else if (REQUEST_CODE_DEPARTMENT == requestCode){
            if (RESULT_OK == resultCode && data != null) {
                String checkedDepartment = data.getStringExtra("checkedDepartment");
                if (!TextUtils.isEmpty(checkedDepartment)){
                    mUserDepartment = checkedDepartment;
                    mDepartmentTv.setText(mUserDepartment);
                }
            }
        }else if (REQUEST_CODE_GOOD_AT==requestCode){
            if (RESULT_OK == resultCode && data != null) {
                String checkedDepartment = data.getStringExtra("checkedDepartment");
                if (!TextUtils.isEmpty(checkedDepartment)){
                    mUserGoodAt= checkedDepartment;
                    mGoodAtTv.setText(mUserGoodAt);
                }
            }
        }



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //获取地域信息的异步任务
    private class GetAreaInfoTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            List<ProvinceBean> proList = new ArrayList<ProvinceBean>();
            // Uses the province list held by MyApplication first; the bundled city.json is parsed
            // only when that is empty, and a non-empty parse is stored back so later runs skip the
            // parse.
            proList.addAll(MyApplication.getProvinceList());
            if (proList.size()==0){
                String cityJson = ResourceUtils.getJsonFromFile(mContext,"city.json");
                proList.addAll(ParseUtils.parseArray(cityJson,ProvinceBean.class));
                if (proList.size()>0){
                    MyApplication.addProvinceList(proList);
                }
            }
                String curProv = "";
                String curCity = "";
                String curArea = "";
                // A stored region is split on "-" and used only when it has exactly three parts;
                // otherwise the names stay empty, nothing matches and the indices stay -1. With no
                // stored region, a fixed default province, city and district is looked up so the
                // picker opens there.
                if (!TextUtils.isEmpty(mUserCountry)){
                    if (mUserCountry.contains("-")){
                        String[] countryStr = mUserCountry.split("-");
                        if (countryStr.length==3){
                            curProv = countryStr[0];
                            curCity = countryStr[1];
                            curArea = countryStr[2];
                        }
                    }
                }else{
                    curProv = "河南省";
                    curCity = "郑州市";
                    curArea = "中原区";
                }
                for (int x = 0; x < proList.size(); x++) {
                    ProvinceBean provinceBean = proList.get(x);
                    String proName = provinceBean.getName();
                    // Matches are by exact name. A city index is recorded only inside the matching
                    // province, and a district index only inside the matching city, so a
                    // same-named city in another province cannot overwrite it.
                    if (curProv.equals(proName)){
                        mCurProPosition = x;
                    }
                    List<String> cityNameList = new ArrayList<>();
                    List<List<String>> areaNameList = new ArrayList<>();
                    List<ProvinceBean.CityBean> cityList = provinceBean.getCityList();
                    for (int y=0;y<cityList.size();y++) {
                        ProvinceBean.CityBean city = cityList.get(y);
                        String cityName = city.getName();
                        if (curProv.equals(proName) && cityName.equals(curCity)){
                            mCurCityPosition = y;
                        }
                        cityNameList.add(cityName);
                        List<String> areaList = city.getArea();
                        for (int z=0;z<areaList.size();z++) {
                            String area = areaList.get(z);
                            if (curProv.equals(proName) && cityName.equals(curCity) && area.equals(curArea)){
                                mCurAreaPosition = z;
                            }
                        }
                        // Each city's district list is added as is, so mAreaList[i][j] holds the
                        // same entries as that city's getArea().
                        areaNameList.add(city.getArea());
                    }

                    mProvinceList.add(proName);
                    mCityList.add(cityNameList);
                    mAreaList.add(areaNameList);
                }

            // Success means at least one province was added; an empty or unparsable file gives
            // false.
            return mProvinceList.size()>0;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread, so it can dismiss the dialog and show the picker that reads
            // the lists filled above.
            mDialog.dismiss();
            if (aBoolean) {
                showCheckAreaDialog();
            } else {
                ToastUtils.showToast(mContext, "城市解析失败");
            }
        }
    }

}

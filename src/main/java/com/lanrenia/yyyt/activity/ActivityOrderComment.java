/*
 * Lets the logged-in user rate a doctor for an order with one to five stars and a text comment.
 * launch passes the order and doctor ids as extras. initView reads them, binds the views, shows
 * the loading dialog and fetches the doctor's profile, and any failure to load that profile ends
 * in a dialog that closes the screen. Star taps update mCurStar through changeStarType, and
 * submitComment sends that value with the trimmed text. A successful submit posts a
 * RefreshOrderList event before closing, while a failed one leaves the screen open for another
 * try.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 订单评论
 */
public class ActivityOrderComment extends BaseActivity {

    /**
     * Read from the launching intent in initView and sent as the order id when the comment is
     * submitted.
     */
    private String mOrderId;
    /**
     * Used only as the uid of the doctor profile request.
     */
    private String mDoctorId;

    private ImageView mDoctorIv;
    private TextView mDoctorNameTv;
    private TextView mDoctorSpecTv;
    private TextView mDoctorGoodAtTv;

    /**
     * Star one has no field because its image is never changed; only stars two to five switch
     * between the stroke and full drawables.
     */
    private ImageView mStarTwoIv;
    private ImageView mStarThreeIv;
    private ImageView mStarFourIv;
    private ImageView mStarFiveIv;
    private EditText mContentEv;

    /**
     * Shared by the profile load and the submit request, and every callback path of both dismisses
     * it.
     */
    private LoadingDialog mDialog;

    /**
     * The extra keys set here must match the ones read back in initView.
     */
    public static void launch(Context context, String orderId, String doctorId){
        Intent toIt = new Intent(context, ActivityOrderComment.class);
        toIt.putExtra("orderId", orderId);
        toIt.putExtra("doctorId", doctorId);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_order_comment;
    }

    @Override
    public String getTitleText() {
        return "发表评价";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {

        Intent reIt = getIntent();
        mOrderId = reIt.getStringExtra("orderId");
        mDoctorId = reIt.getStringExtra("doctorId");

        mDoctorIv = findViewById(R.id.acti_order_comment_doctor_iv);
        mDoctorNameTv = findViewById(R.id.acti_order_comment_doctor_name_tv);
        mDoctorSpecTv = findViewById(R.id.acti_order_comment_doctor_spec_tv);
        mDoctorGoodAtTv = findViewById(R.id.acti_order_comment_doctor_good_at_tv);

        View starOneIv = findViewById(R.id.acti_order_comment_star_one_iv);
        mStarTwoIv = findViewById(R.id.acti_order_comment_star_two_iv);
        mStarThreeIv= findViewById(R.id.acti_order_comment_star_three_iv);
        mStarFourIv = findViewById(R.id.acti_order_comment_star_four_iv);
        mStarFiveIv = findViewById(R.id.acti_order_comment_star_five_iv);
        // Each star and the submit view use the activity itself as their listener, and
        // dealOtherClick tells them apart by view id.
        mStarFiveIv.setOnClickListener(this);
        mStarFourIv.setOnClickListener(this);
        mStarThreeIv.setOnClickListener(this);
        mStarTwoIv.setOnClickListener(this);
        starOneIv.setOnClickListener(this);

        mContentEv = findViewById(R.id.acti_order_comment_content_ev);
        View submitTv = findViewById(R.id.acti_order_comment_submit_tv);
        submitTv.setOnClickListener(this);

        // Shown before the profile request starts; each outcome of getDoctorInfo dismisses it.
        mDialog = new LoadingDialog(mContext);
        mDialog.show();
        getDoctorInfo();
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if(R.id.acti_order_comment_star_one_iv == vId){
            changeStarType(1);
        }else if(R.id.acti_order_comment_star_two_iv == vId){
            changeStarType(2);
        }else if(R.id.acti_order_comment_star_three_iv == vId){
            changeStarType(3);
        }else if(R.id.acti_order_comment_star_four_iv == vId){
            changeStarType(4);
        }else if(R.id.acti_order_comment_star_five_iv == vId){
            changeStarType(5);
        }else if(R.id.acti_order_comment_submit_tv == vId){
            submitComment();
        }
    }

    /**
     * The rating that gets submitted. It starts at 3, so a comment sent without touching the stars
     * carries 3.
     */
    private int mCurStar = 3;
    /**
     * Clears the old rating, then draws the new one: stars two up to the old rating are first set
     * to the stroke icon, then stars two up to the new rating are filled. For example, going from
     * 4 to 2 resets two, three and four, then refills two, leaving three to five empty. Tapping
     * the current rating again changes nothing.
     */
    private void changeStarType(int star){
        if(mCurStar != star){
            if(mCurStar > 1){
                mStarTwoIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_stroke));
            }
            if(mCurStar > 2){
                mStarThreeIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_stroke));
            }
            if(mCurStar > 3){
                mStarFourIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_stroke));
            }
            if(mCurStar > 4){
                mStarFiveIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_stroke));
            }

            // Filling must come after clearing, so that a star inside both ranges ends up full.
            if(star > 1){
                mStarTwoIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
            }
            if(star > 2){
                mStarThreeIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
            }
            if(star > 3){
                mStarFourIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
            }
            if(star > 4){
                mStarFiveIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_full));
            }

            // Updated last, so that the next call clears exactly what is drawn now.
            mCurStar = star;
        }
    }

    /**
     * A null profile from a successful response is treated like a failed request, and the only
     * choice is to confirm and leave.
     */
    private void updateDoctorDisplay(UserInfo info){
        if(info == null){
            DialogUtils.showCustomViewDialog(mContext, "获取信息失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
        }else{
            mDoctorNameTv.setText(info.getName());
            mDoctorSpecTv.setText(info.getUtitle());
            mDoctorGoodAtTv.setText(info.getUgoodat());
            ImageUtils.loadRound(info.getFaceimg(), mDoctorIv);
        }
    }

    /**
     * Requests the doctor's profile with mDoctorId as uid. The success path passes the bean to
     * updateDoctorDisplay, while a server error and a request exception each show a dialog whose
     * button closes the activity; the two dialogs differ only in wording.
     */
    private void getDoctorInfo(){
        final String tag = "getUserInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", StringUtils.convertNull(mDoctorId));
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO, paramMap, tag, new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
            @Override
            public void onSuccessResult(UserInfo bean) {
                mDialog.dismiss();
                updateDoctorDisplay(bean);
            }

            @Override
            public void onErrorResult(String msg) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "获取信息失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "信息获取异常，请返回重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
            }
        });

    }

    /**
     * When the trimmed text is empty, only a toast is shown, so whitespace-only input never
     * reaches the server.
     */
    private void submitComment(){
        String content = mContentEv.getText().toString().trim();
        if(TextUtils.isEmpty(content)){
            ToastUtils.showToast(mContext, "请输入评价内容");
        }else{
            final String tag = "submitComment";
            Map<String, String> paramMap = ParamUtils.getParamMap();
            paramMap.put("id", StringUtils.convertNull(mOrderId));
            // The commenter is the logged-in user read from preferences, not either id passed in
            // the intent.
            paramMap.put("commentuid", SharePreUtils.getUserId());
            // Sent as a decimal string, e.g. "5".
            paramMap.put("star", mCurStar + "");
            paramMap.put("comment", content);
            mDialog.show();
            RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_COMMENT, paramMap, tag, new RequestStringCallBack(tag, mContext) {
                @Override
                public void onSuccessResult(String response) {
                    mDialog.dismiss();
                    // Posted as soon as the server accepts the comment, so subscribers to
                    // RefreshOrderList can reload their data.
                    EventBus.getDefault().post(new BusEvent.RefreshOrderList());
                    DialogUtils.showCustomViewDialog(mContext, "评价成功", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
                }

                // Unlike success, the error dialogs only close themselves, which keeps the text
                // and rating in place for a resubmit.
                @Override
                public void onErrorResult(String msg) {
                    mDialog.dismiss();
                    DialogUtils.showCustomViewDialog(mContext, "评价失败", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }

                @Override
                public void onFail(Exception e) {
                    mDialog.dismiss();
                    DialogUtils.showCustomViewDialog(mContext, "评价失败，请求异常", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
        }
    }

}

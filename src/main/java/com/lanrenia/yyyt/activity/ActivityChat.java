/*
 * Chat screen between a patient and a doctor. initView reads the other party's id from the launch
 * intent into mChatId: the patient id when the stored user is a doctor, otherwise the doctor id.
 * getChatInfo and sendChatInfo build the p_uid/d_uid pair from mChatId and the stored user id.
 * History arrives page by page: page 1 replaces the list and scrolls to the end, and each later
 * page, requested when the list nears its top, is inserted in front. Sending text or an uploaded
 * picture posts a refresh event and reloads from page 1. mCurPage, mIsMore and mIsLoading are
 * shared by the scroll listener and the request callbacks.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.ChatMsgViewAdapter;
import com.lanrenia.yyyt.bean.ChatContent;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StatusBarUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.PictureSelectDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 聊天界面
 *
 */
public class ActivityChat extends BaseActivity {

    /**
     * Page size sent as psize. A page returned with fewer items than this ends the paging.
     */
    private static final int MAX_COUNT = 20;

    /**
     * Set once in initView from stored preferences. It decides which id is the patient and which
     * is the doctor, and which sender code is sent.
     */
    private boolean mIsDoctor = false;

    /**
     * Backing list shared with the adapter. Any change to it must be followed by
     * notifyDataSetChanged.
     */
    private List<ChatContent> mChatList = new ArrayList<>();
    private ListView mContentLv;
    private ChatMsgViewAdapter mAdapter;

    private View mHistoryIv;
    private View mChoosePicIv;
    private EditText mSendContentEv;
    private View mSendTv;

    private LoadingDialog mDialog;
    private PictureSelectDialog mSelectPictureDialog;

    /**
     * Next page to request. It starts at 1 and advances only after a full page arrives.
     */
    private int mCurPage = 1;
    /**
     * mIsMore false stops scroll-triggered loading. mIsLoading blocks a second request while one
     * is running; getChatInfo sets it and finishRequest clears it.
     */
    private boolean mIsMore = true;
    private boolean mIsLoading = false;

    private String mChatId;

    /**
     * Both ids are passed, but the receiving screen keeps only the one that matches the stored
     * user's role.
     */
    public static void launch(Context context, String patientId, String doctorId, String name) {
        Intent toIt = new Intent(context, ActivityChat.class);
        toIt.putExtra("patientId", patientId);
        toIt.putExtra("doctorId", doctorId);
        toIt.putExtra("titleName", name);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_chat;
    }

    @Override
    public String getTitleText() {
        return "";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        StatusBarUtils.setLightStatusBar(mActivity, false);
        StatusBarUtils.setStatusBarColor(mActivity, R.color.color_theme);

        Intent reIt = getIntent();

        String patientId = reIt.getStringExtra("patientId");
        String doctorId = reIt.getStringExtra("doctorId");
        String titleName = reIt.getStringExtra("titleName");

        setTitleText(StringUtils.convertNull(titleName));
        mIsDoctor = SharePreUtils.isUserDoctor();

        TextView tipsTv = findViewById(R.id.acti_chat_tips_tv);
        // On the doctor side the other party is the patient. On the patient side the other party
        // is the doctor, and a tips line naming the doctor is shown.
        if (mIsDoctor) {
            // 如果是医生端，聊天对象就是子聊天列表患者信息
            mChatId = StringUtils.convertNull(patientId);
        } else {
            tipsTv.setVisibility(View.VISIBLE);
            tipsTv.setText("您正在咨询" + titleName + "，如果未能及时回复，可加微信公众号“示例健康服务”反馈。");
            // 如果是用户端，聊天对象就是聊天列表医生id
            mChatId = StringUtils.convertNull(doctorId);
        }

        mContentLv = findViewById(R.id.acti_chat_content_lv);
        mHistoryIv = findViewById(R.id.acti_chat_history_iv);
        mChoosePicIv = findViewById(R.id.acti_chat_send_iv);
        mSendContentEv = findViewById(R.id.acti_chat_send_ev);
        mSendTv = findViewById(R.id.acti_chat_send_tv);

        // The history button is shown only to doctors. It opens ActivityOrderHistory for mChatId.
        ViewUtils.setViewVisible(mHistoryIv, mIsDoctor);
        mSendTv.setOnClickListener(this);
        mChoosePicIv.setOnClickListener(this);
        mHistoryIv.setOnClickListener(this);

        mContentLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when row 1 becomes the first visible row, more pages remain
                // and no request is running. For example, after a full first page of 20, scrolling
                // up until row 1 reaches the top requests page 2.
                if (mIsMore && !mIsLoading && firstVisibleItem == 1) {
                    getChatInfo();
                }
            }
        });

        mAdapter = new ChatMsgViewAdapter(mActivity, mChatList);
        mContentLv.setAdapter(mAdapter);

        // First load. The dialog is dismissed in finishRequest whatever the outcome.
        mDialog = new LoadingDialog(mContext);
        mDialog.show();
        getChatInfo();
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_chat_send_iv == vId) {
            choosePhoto();
        } else if (R.id.acti_chat_send_tv == vId) {
            submitChat();
        } else if (R.id.acti_chat_history_iv == vId) {
            ActivityOrderHistory.launch(mContext, mChatId);
        }
    }

    private void choosePhoto() {
        if (null == mSelectPictureDialog) {
            mSelectPictureDialog = new PictureSelectDialog(mActivity, true, R.style.ActionSheetDialogStyle);
        } else {
            mSelectPictureDialog.show();
        }
    }

    private void submitChat() {
        String content = mSendContentEv.getText().toString();
        // Only an empty field is rejected. TextUtils.isEmpty returns false for whitespace, so text
        // made only of spaces is still sent.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast(mContext, "请输入内容");
        } else {
            sendChatInfo(false, content);
        }
    }

    /**
     * Resets paging so the next successful load clears the list and scrolls to the end again.
     */
    private void refreshList() {
        mIsMore = true;
        mCurPage = 1;
        getChatInfo();
    }

    /**
     * Every callback ends in finishRequest, so mIsLoading is cleared even after an error. Without
     * that, scroll-triggered loading would stop for good.
     */
    private void getChatInfo() {
        mIsLoading = true;
        String tag = "getChatInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();

        String pId;
        String dId;
        if (mIsDoctor) {
            pId = mChatId;
            dId = SharePreUtils.getUserId();
        } else {
            pId = SharePreUtils.getUserId();
            dId = mChatId;
        }
        paramMap.put("p_uid", pId);
        paramMap.put("d_uid", dId);
        paramMap.put("p", "" + mCurPage);
        paramMap.put("psize", "" + MAX_COUNT);

        RequestManager.getDataFromServer(mContext, RequestHelper.CHAT_CONTENT, paramMap, tag,
                new RequestListCallBack<ChatContent>(tag, mContext, ChatContent.class) {
                    @Override
                    public void onSuccessResult(List<ChatContent> bean) {
                        // Page 1 replaces the contents. Later pages are inserted before the
                        // existing entries. Example: 20 items from page 1, then 20 from page 2,
                        // gives 40 items and mCurPage 3.
                        if (1 == mCurPage) {
                            mChatList.clear();
                        }
                        mChatList.addAll(0, bean);
                        mAdapter.notifyDataSetChanged();
                        // Only the first page moves the selection, to the last row. Later pages do
                        // not call setSelection.
                        if (1 == mCurPage) {
                            // 首页加载后滚动到最后一条消息
                            mContentLv.setSelection(mAdapter.getCount() - 1);
                        }
                        // Example: a page of 7 items is fewer than 20, so mIsMore becomes false
                        // and mCurPage stays put. Scroll loading then stays off until refreshList
                        // resets it.
                        if (bean.size() < MAX_COUNT) {
                            mIsMore = false;
                        } else {
                            mIsMore = true;
                            mCurPage++;
                        }

                        finishRequest();
                    }

                    @Override
                    public void onErrorResult(String msg) {
                        finishRequest();
                    }

                    @Override
                    public void onFail(Exception e) {
                        finishRequest();
                    }
                });
    }

    /**
     * Shared end step for all three load callbacks.
     */
    private void finishRequest() {
        mDialog.dismiss();
        mIsLoading = false;
    }

    /**
     * isPic chooses the field: p_pic carries the value returned by the picture upload, and p_ctx
     * carries the typed text. p_who is "2" when a doctor sends and "1" when a patient sends.
     */
    private void sendChatInfo(final boolean isPic, String msg) {
        mDialog.show();
        String pId;
        String dId;
        String whoStr;
        if (mIsDoctor) {
            pId = mChatId;
            dId = SharePreUtils.getUserId();
            whoStr = "2";
        } else {
            pId = SharePreUtils.getUserId();
            dId = mChatId;
            whoStr = "1";
        }
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("p_uid", pId);
        paramMap.put("d_uid", dId);
        paramMap.put("p_who", whoStr);

        if (isPic) {
            paramMap.put("p_pic", msg);
        } else {
            paramMap.put("p_ctx", msg);
        }

        String tag = "sendChatInfo";
        RequestManager.getDataFromServer(mContext, RequestHelper.CHAT_SEND, paramMap, tag, new RequestStringCallBack(tag, mContext) {

            @Override
            public void onSuccessResult(String bean) {
                ToastUtils.showToast(mContext, "发送成功");
                // Only a text send clears the input box, because a picture send never used it.
                if (!isPic) {
                    mSendContentEv.setText("");
                }

                // Posts RefreshChatList on the default EventBus, shows the dialog again and
                // reloads from page 1. That reload's finishRequest dismisses the dialog.
                EventBus.getDefault().post(new BusEvent.RefreshChatList());
                mDialog.show();
                refreshList();
            }

            @Override
            public void onErrorResult(String msg) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "发送失败，请重试");
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "发送失败，请重试");
            }
        });
    }

    /**
     * A non-empty string returned by the upload is sent as a picture message. The dialog stays up
     * through sendChatInfo. An empty result or any failure dismisses the dialog and shows a toast.
     */
    private void uploadChatPicture(File file) {
        mDialog.show();
        String tag = "uploadChatPicture";
        RequestManager.uploadPictureFileToServer(mContext, tag, file, new RequestObjectCallBack<String>(tag, mContext, String.class) {
            @Override
            public void onSuccessResult(String bean) {
                if (!TextUtils.isEmpty(bean)) {
                    sendChatInfo(true, bean);
                } else {
                    mDialog.dismiss();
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
        // Handles only a successful CHOOSE_REQUEST result. Only the first selected item is used.
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() > 0) {
                LocalMedia media = selectList.get(0);
                String imageUrl;
                // Prefers the compressed file, and falls back to the original path when the
                // compressed path is empty.
                if (media.isCompressed()) {
                    imageUrl = media.getCompressPath();
                    if (TextUtils.isEmpty(imageUrl)) {
                        imageUrl = media.getPath();
                    }
                } else {
                    imageUrl = media.getPath();
                }

                File file = new File(imageUrl);
                // The file must exist on disk before it is uploaded. Otherwise a path-error toast
                // is shown.
                if (file.exists()) {
                    uploadChatPicture(file);
                } else {
                    ToastUtils.showToast(mContext, "图片路径有误");
                }
            } else {
                ToastUtils.showToast(mContext, "图片选择失败");
            }
        }
    }

}

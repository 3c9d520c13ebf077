/*
 * Compose screen that posts text with up to nine images. mAdapterImageList holds the chosen image
 * paths followed by a trailing null entry that serves as the add cell. Tapping that cell opens
 * PictureSelectDialog, and picker results are inserted before the null entry in onActivityResult.
 * On send, the content must be non-empty. If images are present, their files are uploaded first
 * and the returned string goes out as "pics" with ARTICLE_SEND; otherwise the post is sent with
 * empty pics. mDialog stays visible during the work and is dismissed on every success or failure
 * path.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.ImageSelectorResultAdapter;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.PictureSelectDialog;
import com.lanrenia.yyyt.view.RvGridManagerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发表
 */

public class ActivitySendArticle extends BaseActivity {
    private EditText mContentEv;

    private ImageSelectorResultAdapter imageSelectorResultAdapter;
    /**
     * initView appends one null entry at the end; real paths are inserted before it, so they
     * occupy indices 0 to size-2.
     */
    private ArrayList<String> mAdapterImageList = new ArrayList<>(); // 适配器的数据源

    private PictureSelectDialog mSelectPictureDialog;
    private LoadingDialog mDialog;

    private static final int MAX_IMAGE_COUNT = 9;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivitySendArticle.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_send_article;
    }

    @Override
    public String getTitleText() {
        return "发表";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        mContentEv = findViewById(R.id.acti_send_circle_content_ev);
        TextView mSendTv = findViewById(R.id.acti_send_circle_send_tv);
        RecyclerView mRvPhoto = findViewById(R.id.acti_send_circle_add_rv);
        mSendTv.setOnClickListener(this);
        //照片选择列表
        mAdapterImageList.add(null);
        int spanCount = 5;
        int horVerSpc = ResourceUtils.dpToPx(5);
        // Screen width minus 15dp margins on both sides and four 5dp gaps between five columns,
        // split into five; on a 360dp screen (360-30-20)/5 = 62dp per square cell, in pixels.
        int itemWidHei = (ResourceUtils.getScreenWidth() - ResourceUtils.dpToPx(15) * 2 - ResourceUtils.dpToPx(5) * 4) / spanCount;
        mRvPhoto.setLayoutManager(new GridLayoutManager(this, spanCount));

        // 添加分割线
        RvGridManagerItemDecoration itemDecoration = new RvGridManagerItemDecoration(mContext, horVerSpc);
        mRvPhoto.addItemDecoration(itemDecoration);

        imageSelectorResultAdapter = new ImageSelectorResultAdapter(this, mAdapterImageList, itemWidHei, itemWidHei, MAX_IMAGE_COUNT, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Type 0 deletes the entry at position; type 1 is a tap on a cell.
                if (type == 0) {
                    mAdapterImageList.remove(position);
                    imageSelectorResultAdapter.notifyDataSetChanged();
                } else if (1 == type) {
                    // With three images the list size is 4, so tapping position 3 (the add cell)
                    // opens the picker, while positions 0–2 open the preview at that index.
                    if (position < MAX_IMAGE_COUNT && position == mAdapterImageList.size() - 1) {
                        choosePhoto();
                    } else {
                        List<String> imagePathList = new ArrayList<>();
                        int size = mAdapterImageList.size();
                        // Copies every entry except the trailing null, so the preview gets only
                        // real paths and indices match the grid.
                        for (int x = 0; x < size - 1; x++) {
                            imagePathList.add(mAdapterImageList.get(x));
                        }
                        MultiImgShowActivity.launch(mActivity, imagePathList, position);
                    }
                }
            }
        });
        mRvPhoto.setAdapter(imageSelectorResultAdapter);
        // Created once here and reused by every send and upload callback.
        mDialog = new LoadingDialog(mContext);
    }

    @Override
    public void dealOtherClick(View v) {
        if (R.id.acti_send_circle_send_tv == v.getId()) {
            submitSend();
        }
    }

    private void submitSend() {
        final String content = mContentEv.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast(mContext, "请输入内容");
            mContentEv.requestFocus();
            // Clears whitespace-only input so the box is truly empty after the warning.
            mContentEv.setText("");
        } else {
            mDialog.show();
            // A size above 1 means at least one real path sits before the null entry.
            if (mAdapterImageList.size() > 1) {
                uploadImageAndSend(content);
            } else {
                submitSend(content, "");
            }
        }
    }

    private void uploadImageAndSend(final String content) {

        int size = mAdapterImageList.size();
        List<File> fileList = new ArrayList<>();
        // Stops before the trailing null; new File(null) would throw a NullPointerException.
        for (int x = 0; x < size - 1; x++) {
            fileList.add(new File(mAdapterImageList.get(x)));
        }
        String tag = "uploadChatPicture";
        RequestManager.uploadPictureFileToServer(mContext, tag, fileList, new RequestObjectCallBack<String>(tag, mContext, String.class) {
            @Override
            public void onSuccessResult(String bean) {
                // An empty reply counts as a failed upload, so no post is sent and the dialog is
                // closed.
                if (!TextUtils.isEmpty(bean)) {
                    submitSend(content, bean);
                } else {
                    mDialog.dismiss();
                    ToastUtils.showToast(mContext, "上传失败");
                }
            }

            @Override
            public void onErrorResult(String errorMsg) {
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

    private void submitSend(String content, String imageUrls) {
        String tag = "submitSend";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        // Posts carry no title; only content and pictures are sent.
        paramMap.put("title", "");
        paramMap.put("content", content);
        // Either the string returned by the image upload or "" when no images were chosen.
        paramMap.put("pics", imageUrls);
        RequestManager.getDataFromServer(mContext, RequestHelper.ARTICLE_SEND, paramMap, tag, new RequestObjectCallBack<String>(tag, mContext, String.class) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "提交成功", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The screen closes only after the user confirms the success dialog.
                        finish();
                    }
                });
            }

            @Override
            public void onErrorResult(String errorMsg) {
                mDialog.dismiss();
                // Prefers the server's message and falls back to a generic failure text when it is
                // empty.
                String msg = TextUtils.isEmpty(errorMsg) ? "提交失败" : errorMsg;
                DialogUtils.showCustomViewDialog(mContext, msg);

            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "提交失败，请求异常");
            }
        });
    }

    private void choosePhoto() {
        // Created lazily on the first tap and reused afterwards.
        if (mSelectPictureDialog == null) {
            mSelectPictureDialog = new PictureSelectDialog(mActivity, false, R.style.ActionSheetDialogStyle);
        }
        // 列表末尾是添加按钮占位，不计入已选图片数
        mSelectPictureDialog.setMaxCount(MAX_IMAGE_COUNT - (mAdapterImageList.size() - 1));
        mSelectPictureDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the picker's request code with RESULT_OK; a cancelled pick changes nothing.
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() > 0) {
                List<String> filePathList = new ArrayList<>();
                for (LocalMedia media : selectList) {
                    String imageUrl;
                    // Uses the compressed file when one was produced, and falls back to the
                    // original path when the compressed path is empty.
                    if (media.isCompressed()) {
                        imageUrl = media.getCompressPath();
                        if (TextUtils.isEmpty(imageUrl)) {
                            imageUrl = media.getPath();
                        }
                    } else {
                        imageUrl = media.getPath();
                    }
                    filePathList.add(imageUrl);
                }
                // Inserting at size-1 keeps the null entry last; e.g. with two images (size 3),
                // new paths go in from index 2. If the list were empty, the index is clamped to 0.
                int index = mAdapterImageList.size() - 1;
                if (index < 0) {
                    index = 0;
                }
                mAdapterImageList.addAll(index, filePathList);
                imageSelectorResultAdapter.notifyDataSetChanged();
            } else {
                // Shown when the picker returns RESULT_OK but no media.
                ToastUtils.showToast(mContext, "图片选择失败");
            }
        }
    }

}

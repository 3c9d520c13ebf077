/*
 * Collects feedback text, an optional phone number and up to nine picked images, then submits them
 * to the server. The image grid is backed by mAdapterImageList, whose last entry is a null
 * placeholder for the add tile, so picking, preview, upload and removal all index around it. On
 * submit, any images are uploaded first, and the server's returned string is sent as the imgs
 * field of the feedback request; with no images that field is sent empty. Each success and failure
 * branch of either request dismisses the loading dialog shown on submit.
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
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.PictureSelectDialog;
import com.lanrenia.yyyt.view.RvGridManagerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityFeedBack extends BaseActivity {

    /**
     * Upper bound on picked images. It also decides which grid position counts as the add tile and
     * how many more images the picker may return.
     */
    private final static int MAX_IMAGE_COUNT = 9;
    /**
     * Paths of picked images followed by one null placeholder, which initView appends. The real
     * image count is size() - 1 as long as the placeholder stays last.
     */
    private ArrayList<String> mAdapterImageList = new ArrayList<>();
    private ImageSelectorResultAdapter imageSelectorResultAdapter;

    private EditText mContentEv;
    private EditText mPhoneEv;

    private LoadingDialog mDialog;
    private PictureSelectDialog mSelectPictureDialog;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityFeedBack.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_feed_back;
    }

    @Override
    public String getTitleText() {
        return "意见反馈";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        mContentEv = findViewById(R.id.acti_feed_back_content_ev);
        mPhoneEv = findViewById(R.id.acti_feed_back_phone_ev);

        View submitTv = findViewById(R.id.acti_feed_back_submit_tv);
        submitTv.setOnClickListener(this);

        RecyclerView mRvPhoto = findViewById(R.id.acti_feed_back_add_rv);
        // The null entry is the add tile. It must be added before the adapter is built and must
        // stay at the end of the list.
        mAdapterImageList.add(null);
        int spanCount = 5;
        int horVerSpc = ResourceUtils.dpToPx(5);
        // Cell side for a five-column grid: screen width, minus 15dp padding on each side, minus
        // four 5dp gaps, divided by five. If dpToPx(5) gives 15 and dpToPx(15) gives 45 on a
        // 1080px screen, that is (1080 - 90 - 60) / 5 = 186px.
        int itemWidHei = (ResourceUtils.getScreenWidth() - ResourceUtils.dpToPx(15) * 2
                - horVerSpc * (spanCount - 1)) / spanCount;
        mRvPhoto.setLayoutManager(new GridLayoutManager(this, spanCount));
        RvGridManagerItemDecoration itemDecoration = new RvGridManagerItemDecoration(mContext, horVerSpc);
        mRvPhoto.addItemDecoration(itemDecoration);
        imageSelectorResultAdapter = new ImageSelectorResultAdapter(this,
                mAdapterImageList,
                itemWidHei,
                itemWidHei, MAX_IMAGE_COUNT,
                new OnRvItemClickListener() {
                    @Override
                    public void onClick(int type, int position) {
                        // Type 0 removes the tapped entry and redraws the whole grid.
                        if (type == 0) {
                            mAdapterImageList.remove(position);
                            imageSelectorResultAdapter.notifyDataSetChanged();
                        } else if (1 == type) {
                            // Type 1 is a tap. It opens the picker only when the tapped cell is
                            // the last entry and sits below MAX_IMAGE_COUNT. With three images the
                            // list has four entries, so position 3 opens the picker and positions
                            // 0 to 2 open the viewer.
                            if (position < MAX_IMAGE_COUNT && position == mAdapterImageList.size() - 1) {
                                choosePhoto();
                            } else {
                                List<String> imagePathList = new ArrayList<>();
                                int size = mAdapterImageList.size();
                                // Copies every entry except the trailing placeholder, so the
                                // viewer gets only real paths and opens at the tapped position.
                                for (int x = 0; x < size - 1; x++) {
                                    imagePathList.add(mAdapterImageList.get(x));
                                }
                                MultiImgShowActivity.launch(mActivity, imagePathList, position);
                            }
                        }
                    }
                });
        mRvPhoto.setAdapter(imageSelectorResultAdapter);

        mDialog = new LoadingDialog(mContext);

    }

    @Override
    public void dealOtherClick(View v) {
        if (R.id.acti_feed_back_submit_tv == v.getId()) {
            submitEdit();
        }
    }

    /**
     * Trimmed content must be non-empty; the phone number may be empty. More than one list entry
     * means at least one real image, so the images are uploaded before the feedback request.
     */
    private void submitEdit() {
        final String content = mContentEv.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast(mContext, "请输入内容");
        } else {
            mDialog.show();
            final String tel = mPhoneEv.getText().toString().trim();
            if (mAdapterImageList.size() > 1) {
                uploadImageAndSend(content, tel);
            } else {
                submitFeedBack(content, tel, "");
            }
        }
    }

    /**
     * Uploads every picked file, skipping the placeholder, in one request. Only a non-empty string
     * result moves on to submitFeedBack, which then dismisses the dialog. An empty result, a
     * server error or an exception all stop here with the dialog dismissed and a toast shown.
     */
    private void uploadImageAndSend(final String content, final String tel) {
        int size = mAdapterImageList.size();
        List<File> fileList = new ArrayList<>();
        for (int x = 0; x < size - 1; x++) {
            fileList.add(new File(mAdapterImageList.get(x)));
        }
        final String tag = "uploadChatPicture";
        RequestManager.uploadPictureFileToServer(mContext,
                tag,
                fileList,
                new RequestObjectCallBack<String>(tag, mContext, String.class) {

                    @Override
                    public void onSuccessResult(String bean) {
                        if (!TextUtils.isEmpty(bean)) {
                            submitFeedBack(content, tel, bean);
                        } else {
                            mDialog.dismiss();
                            ToastUtils.showToast(mContext, "图片上传失败");
                        }
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        ToastUtils.showToast(mContext, "图片上传失败");
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        ToastUtils.showToast(mContext, "图片上传失败");
                    }
                });
    }

    /**
     * Adds content as f_ctx, tel and imgs to the shared parameter map from ParamUtils. On success
     * the activity finishes only after the confirm dialog is acknowledged. On error or failure the
     * user stays on the screen with the entered text and images intact.
     */
    private void submitFeedBack(String content, String tel, String imgs) {
        final String tag = "submitFeedBack";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("f_ctx", content);
        paramMap.put("tel", tel);
        paramMap.put("imgs", imgs);
        RequestManager.getDataFromServer(mContext, RequestHelper.FEED_BACK,
                paramMap,
                tag, new RequestStringCallBack(tag, mContext) {
                    @Override
                    public void onSuccessResult(String response) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "提交成功",
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityFeedBack.this.finish();
                                    }
                                });
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext,
                                "提交失败，请重试");
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext,
                                "提交失败，请求异常");
                    }
                });
    }

    /**
     * Creates the picker dialog once and reuses it, but recomputes the remaining quota on every
     * call. For example, 3 images (list size 4) leave 9 - 3 = 6.
     */
    private void choosePhoto() {
        if (mSelectPictureDialog == null) {
            mSelectPictureDialog = new PictureSelectDialog(mActivity, false, R.style.ActionSheetDialogStyle);
        }
        mSelectPictureDialog.setMaxCount(MAX_IMAGE_COUNT - (mAdapterImageList.size() - 1));
        mSelectPictureDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from the image picker library. Other request codes and cancelled
        // results are ignored.
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            // 图片选择结果回调
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() > 0) {
                List<String> filePathList = new ArrayList<>();
                for (LocalMedia media : selectList) {
                    // 压缩过则优先取压缩路径，否则取原图路径
                    String imageUrl;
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

                // Inserts the new paths just before the placeholder so it stays last. For example,
                // with size 4 and two new paths the insert is at index 3, giving six entries with
                // null at index 5. The clamp handles a list that has no placeholder.
                int index = mAdapterImageList.size() - 1;
                if (index < 0) {
                    index = 0;
                }
                mAdapterImageList.addAll(index, filePathList);
                imageSelectorResultAdapter.notifyDataSetChanged();
            } else {
                ToastUtils.showToast(mContext, "图片选择失败");
            }
        }
    }

}

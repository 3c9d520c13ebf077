/*
 * Identity verification screen: the user enters a name and ID number and uploads front and back
 * ID-card images, plus two certificate images when the stored user is a doctor. Tapping an image
 * slot records the slot in mImageType and opens the picture dialog. The picked file comes back in
 * onActivityResult and is uploaded, and the returned URL is stored and shown for that slot.
 * submitChange checks the fields in order and posts them; on success it sends a user-info refresh
 * event, opens the state screen and finishes.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.interfa.AutherClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.AuthenticationImageView;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.PictureSelectDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 身份认证
 * 
 *
 */
public class ActivityAuthentication extends BaseActivity implements AutherClickListener {

	/**
	 * Slot codes kept in mImageType; updateImageDisplay switches on them to pick the view, the
	 * field and the placeholder drawable.
	 */
	private static final int IMAGE_TYPE_CARD_FG = 0;
	private static final int IMAGE_TYPE_CARD_BG = 1;
	private static final int IMAGE_TYPE_SENI = 2;
	private static final int IMAGE_TYPE_PRAC = 3;

	private EditText mNameEv;
	private EditText mIDCardEv;
	private AuthenticationImageView mIDCardFgIv;
	private AuthenticationImageView mIDCardBgIv;
	private AuthenticationImageView mSeniorityIv;
	private AuthenticationImageView mPracticeIv;

	private LoadingDialog mDialog;
	private PictureSelectDialog mSelectPictureDialog;
	/**
	 * Slot that the next uploaded image belongs to. chooseImage sets it before the picker opens
	 * and the upload callback reads it, so a new tap in between would send the result to the newer
	 * slot.
	 */
	private int mImageType = IMAGE_TYPE_CARD_FG;

	private boolean mIsDoctor = false;
	/**
	 * Server URLs of uploaded images, null until that slot's upload succeeds; submitChange
	 * requires the two ID images always and the other two only for doctors.
	 */
	private String mIDCardFgImg;
	private String mIDCardBgImg;
	private String mSeniorityImg;
	private String mPracticeImg;

	/**
	 * Starts the screen with startActivityForResult under the caller's request code.
	 */
	public static void launch(Activity context, int requestCode) {
		Intent toIt = new Intent(context, ActivityAuthentication.class);
		context.startActivityForResult(toIt, requestCode);
	}

	public static void launch(Context context) {
		Intent toIt = new Intent(context, ActivityAuthentication.class);
		context.startActivity(toIt);
	}

	@Override
	public int getContentLay() {
		return R.layout.activity_authentication;
	}

	@Override
	public String getTitleText() {
		return "身份认证";
	}

	@Override
	public String getRightText() {
		return null;
	}

	@Override
	public void initView() {
		// Read once here; it decides both whether the doctor section is shown and whether the two
		// certificate images are required on submit.
		mIsDoctor = SharePreUtils.isUserDoctor();

		mNameEv = findViewById(R.id.acti_auther_name_ev);
		mIDCardEv = findViewById(R.id.acti_auther_idcart_ev);
		mIDCardFgIv = findViewById(R.id.acti_auther_idcart_fg_iv);
		mIDCardBgIv = findViewById(R.id.acti_auther_idcart_bg_iv);

		View doctorLay = findViewById(R.id.acti_authery_doctor_lay);
		mSeniorityIv = findViewById(R.id.acti_auther_doctor_seniority_iv);
		mPracticeIv = findViewById(R.id.acti_auther_doctor_practice_iv);
		View submitTv = findViewById(R.id.acti_auther_doctor_submit_tv);

		// Only made visible for doctors; otherwise the section keeps the visibility set in the
		// layout.
		if (mIsDoctor) {
			doctorLay.setVisibility(View.VISIBLE);
		}

		mIDCardFgIv.setClickListener(this);
		mIDCardBgIv.setClickListener(this);
		mSeniorityIv.setClickListener(this);
		mPracticeIv.setClickListener(this);
		submitTv.setOnClickListener(this);

		mDialog = new LoadingDialog(mContext);
	}

	@Override
	public void dealOtherClick(View v) {
		int vId = v.getId();
		if (R.id.acti_auther_doctor_submit_tv == vId) {
			submitChange();
		}
	}

	/**
	 * Text and image taps of a slot map to the same slot code, so either one opens the picker for
	 * that slot.
	 */
	@Override
	public void onTextClick(View v) {
		int vId = v.getId();
		if (R.id.acti_auther_idcart_fg_iv == vId) {
			chooseImage(IMAGE_TYPE_CARD_FG);
		} else if (R.id.acti_auther_idcart_bg_iv == vId) {
			chooseImage(IMAGE_TYPE_CARD_BG);
		} else if (R.id.acti_auther_doctor_seniority_iv == vId) {
			chooseImage(IMAGE_TYPE_SENI);
		} else if (R.id.acti_auther_doctor_practice_iv == vId) {
			chooseImage(IMAGE_TYPE_PRAC);
		}
	}

	@Override
	public void onImageClick(View v) {
		int vId = v.getId();
		if (R.id.acti_auther_idcart_fg_iv == vId) {
			chooseImage(IMAGE_TYPE_CARD_FG);
		} else if (R.id.acti_auther_idcart_bg_iv == vId) {
			chooseImage(IMAGE_TYPE_CARD_BG);
		} else if (R.id.acti_auther_doctor_seniority_iv == vId) {
			chooseImage(IMAGE_TYPE_SENI);
		} else if (R.id.acti_auther_doctor_practice_iv == vId) {
			chooseImage(IMAGE_TYPE_PRAC);
		}
	}

	private void chooseImage(int type) {
		mImageType = type;
		// 弹出 选图框
		choosePhoto();
	}

	/**
	 * 拍照去图片
	 */
	private void choosePhoto() {
		// Builds the dialog on the first call and calls show() only on later calls, reusing the
		// same instance.
		if (mSelectPictureDialog == null) {
			mSelectPictureDialog = new PictureSelectDialog(mActivity, true, R.style.ActionSheetDialogStyle);
		} else {
			mSelectPictureDialog.show();
		}
	}

	/**
	 * 根据需要显示 对应的图片
	 * 
	 * @param imageUrl
	 */
	private void updateImageDisplay(String imageUrl) {
		// Example: after a tap on the back-of-card slot, mImageType is 1, so the URL goes to
		// mIDCardBgImg and mIDCardBgIv with the ic_auth_idcard_b placeholder.
		AuthenticationImageView showIv = null;
		int defaultDrawable = 0;
		switch (mImageType) {
		case IMAGE_TYPE_CARD_FG:
			showIv = mIDCardFgIv;
			mIDCardFgImg = imageUrl;
			defaultDrawable = R.drawable.ic_auth_idcard_f;
			break;
		case IMAGE_TYPE_CARD_BG:
			showIv = mIDCardBgIv;
			mIDCardBgImg = imageUrl;
			defaultDrawable = R.drawable.ic_auth_idcard_b;
			break;
		case IMAGE_TYPE_SENI:
			showIv = mSeniorityIv;
			mSeniorityImg = imageUrl;
			defaultDrawable = R.drawable.ic_auth_card;
			break;
		case IMAGE_TYPE_PRAC:
			showIv = mPracticeIv;
			mPracticeImg = imageUrl;
			defaultDrawable = R.drawable.ic_auth_card;
			break;
		default:
			break;
		}
		// An unknown slot code leaves showIv null, so nothing is shown.
		if (showIv != null) {
			// 加载 网络图片
			showIv.setAuthImageUrl(imageUrl, defaultDrawable);
		}
	}

	/**
	 * 提交
	 */
	private void submitChange() {
		// The name is trimmed but the ID number below is not.
		String name = mNameEv.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			mNameEv.requestFocus();
			// Clears input made only of spaces so the field shows empty.
			mNameEv.setText("");

			ToastUtils.showToast(mContext, "请输入姓名");
			return;
		}

		String idCard = mIDCardEv.getText().toString();
		if (TextUtils.isEmpty(idCard)) {
			mIDCardEv.requestFocus();
			mIDCardEv.setText("");

			ToastUtils.showToast(mContext, "请输入身份证号");
			return;
		}

		// The format check runs only after the empty check; on failure the text is kept and the
		// cursor moves to its end.
		if (StringUtils.isNotRightIDCardNum(idCard)) {
			mIDCardEv.requestFocus();
			mIDCardEv.setSelection(idCard.length());

			ToastUtils.showToast(mContext, "请输入正确的身份证号");
			return;
		}

		if (TextUtils.isEmpty(mIDCardFgImg)) {
			ToastUtils.showToast(mContext, "请上传身份证正面");
			return;
		}

		if (TextUtils.isEmpty(mIDCardBgImg)) {
			ToastUtils.showToast(mContext, "请上传身份证背面");
			return;
		}

		// Certificate checks apply only to doctors, and the order of checks fixes which message
		// the user sees first.
		if (TextUtils.isEmpty(mSeniorityImg) && mIsDoctor) {
			ToastUtils.showToast(mContext, "请上传医师资格证");
			return;
		}

		if (TextUtils.isEmpty(mPracticeImg) && mIsDoctor) {
			ToastUtils.showToast(mContext, "请上传医师执业证");
			return;
		}

		// 提交信息
		mDialog.show();
		// Images a non-doctor never uploads go through convertNull; the two ID images are joined
		// with a semicolon into cardimg, front first.
		Map<String, String> paramMap = ParamUtils.getParamMap();
		paramMap.put("tel", SharePreUtils.getUserTel());
		paramMap.put("name", name);
		paramMap.put("cardid", idCard);
		paramMap.put("certificate", StringUtils.convertNull(mSeniorityImg));
		paramMap.put("cardimg", StringUtils.convertNull(mIDCardFgImg) + ";" + StringUtils.convertNull(mIDCardBgImg));
		paramMap.put("cert_photo", StringUtils.convertNull(mPracticeImg));

		// The same tag goes to the request manager and to the callback so both refer to this
		// request.
		String tag = "updateAuthInfo";
		RequestManager.getDataFromServer(mContext,
				RequestHelper.AUTH_DOCTOR, paramMap, tag,
				new RequestStringCallBack(tag, mContext) {
					@Override
					public void onSuccessResult(String response) {
						// Each outcome dismisses the loading dialog shown before the request.
						mDialog.dismiss();
						// 刷新 个人首页信息
						EventBus.getDefault().post(new BusEvent.RefreshUserInfo());
						// The state screen opens before this one finishes.
						ActivityAuthenticationState.launch(mContext);
						finish();
					}

					@Override
					public void onErrorResult(String message) {
						mDialog.dismiss();
						DialogUtils.showCustomViewDialog(mContext, "提交失败，请重试");
					}

					@Override
					public void onFail(Exception exception) {
						mDialog.dismiss();
						DialogUtils.showCustomViewDialog(mContext, "提交失败，请求异常");
					}
				});
	}

	/**
	 * 上传图片
	 */
	private void uploadChatPicture(File sendFile) {
		// The slot is not passed along; updateImageDisplay reads mImageType when the upload
		// returns.
		mDialog.show();
		String tag = "uploadChatPicture";
		RequestManager.uploadPictureFileToServer(mContext, tag, sendFile,
				new RequestObjectCallBack<String>(tag, mContext, String.class) {
					@Override
					public void onSuccessResult(String bean) {
						mDialog.dismiss();
						// An empty URL counts as a failed upload, and no slot is changed.
						if (!TextUtils.isEmpty(bean)) {
							updateImageDisplay(bean);
						} else {
							ToastUtils.showToast(mContext, "上传失败");
						}
					}

					@Override
					public void onErrorResult(String message) {
						mDialog.dismiss();
						ToastUtils.showToast(mContext, "上传失败");
					}

					@Override
					public void onFail(Exception exception) {
						mDialog.dismiss();
						ToastUtils.showToast(mContext, "上传失败");
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and cancelled picks are ignored here.
		if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == Activity.RESULT_OK) {
			List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
			if (selectList != null && selectList.size() > 0) {
				// Only the first selected item is used.
				LocalMedia localMedia = selectList.get(0);
				String path;
				// Prefers the compressed file, falling back to the original path when the
				// compressed path is empty.
				if (localMedia.isCompressed()) {
					path = localMedia.getCompressPath();
					if (TextUtils.isEmpty(path)) {
						path = localMedia.getPath();
					}
				} else {
					path = localMedia.getPath();
				}
				File sendFile = new File(path);
				// A path with no file behind it is reported and not uploaded.
				if (sendFile.exists()) {
					uploadChatPicture(sendFile);
				} else {
					ToastUtils.showToast(mContext, "图片路径有误");
				}
			} else {
				ToastUtils.showToast(mContext, "图片选择失败");
			}
		}
	}
}

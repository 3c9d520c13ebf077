/*
 * Checks the server's version information once and offers an upgrade dialog when the server's
 * version code is higher than the installed one. The mShowToast flag controls whether "up to date"
 * and failure results are shown. Upgrading starts UpdateService. For a forced update, any cancel
 * of the dialog posts BusEvent.UpdateEvent(false) on the default EventBus.
 */
package com.lanrenia.yyyt.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * 首页启动时的版本检查：有新版本时弹窗提示，强制更新时不升级则关闭首页
 */
public class UpdateManager {

	private Activity mActivity;
	/**
	 * 是否提示检查结果（已是最新版本、检查失败），首页自动检查时为 false
	 */
	private boolean mShowToast;

	public UpdateManager(Activity activity, boolean showToast) {
		this.mActivity = activity;
		this.mShowToast = showToast;
	}

	/**
	 * 每次启动只请求一次版本信息
	 */
	public void checkUpdateInfo() {
		// The flag is set before the request is sent, so later calls return without a request even
		// when this one fails.
		if (SharePreUtils.getVersionCheckState()) {
			return;
		}
		SharePreUtils.changeVersionCheckState(true);
		String tag = "checkUpdateInfo";
		RequestManager.getDataFromServer(mActivity, RequestHelper.VERSION_INFO, new HashMap<String, String>(), tag, new RequestObjectCallBack<Version>(tag, mActivity, Version.class) {
			@Override
			public void onSuccessResult(Version bean) {
				// For example, a server version code of 12 against an installed 11 shows the
				// dialog; an equal or lower code shows "已是最新版本", and a null bean shows the failure
				// message, but only when mShowToast is true.
				if (bean != null && bean.getVersionCode() > ResourceUtils.getVersionCode()) {
					String message = "新版本" + bean.getVersionName() + "发布了";
					showUpdateVersionDialog(message, bean.getVersion_content(), bean.isMust());
				} else if (mShowToast) {
					ToastUtils.showToast(mActivity, bean != null ? "已是最新版本" : "版本检查失败，请稍后重试");
				}
			}

			@Override
			public void onErrorResult(String msg) {
				if (mShowToast) {
					ToastUtils.showToast(mActivity, "版本检查失败，请稍后重试");
				}
			}

			@Override
			public void onFail(Exception e) {
				if (mShowToast) {
					ToastUtils.showToast(mActivity, "版本检查失败，请稍后重试");
				}
			}
		});
	}

	/**
	 * 与设置页相同的升级弹窗；强制更新时选择暂不升级或取消弹窗会发出 UpdateEvent(false)
	 */
	private void showUpdateVersionDialog(String message, String content, final boolean isMust) {
		final Dialog verDialog = new Dialog(mActivity, R.style.my_custom_dialog);
		// Inflated with no parent, because the dialog's content view becomes the parent.
		View v = LayoutInflater.from(mActivity).inflate(R.layout.dialog_version_update, null);
		verDialog.setContentView(v);
		TextView titleTv = v.findViewById(R.id.dialog_version_title);
		LinearLayout messageLay = v.findViewById(R.id.dialog_version_message_layout);
		TextView messageTv = v.findViewById(R.id.dialog_version_message);
		TextView okBut = v.findViewById(R.id.dialog_version_positiveButton);
		TextView cancelBut = v.findViewById(R.id.dialog_version_negativeButton);
		titleTv.setText("发现新版本");
		okBut.setText("立即升级");
		cancelBut.setText("暂不升级");
		messageTv.setText(message);
		// Release notes are added as an extra 14dp TextView with 5dp padding, and only when they
		// are non-empty.
		if (!TextUtils.isEmpty(content)) {
			TextView tv = new TextView(mActivity);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tv.setTextColor(mActivity.getResources().getColor(R.color.color_update_version_content));
			tv.setPadding(ResourceUtils.dpToPx(5), ResourceUtils.dpToPx(5), ResourceUtils.dpToPx(5), ResourceUtils.dpToPx(5));
			tv.setText(content);
			messageLay.addView(tv);
		}
		okBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not trigger the OnCancelListener, so choosing to upgrade never
				// posts UpdateEvent.
				verDialog.dismiss();
				Intent toUpdateIt = new Intent();
				toUpdateIt.setClass(mActivity, UpdateService.class);
				mActivity.startService(toUpdateIt);
				ToastUtils.showToast(mActivity, "从任务栏中查看下载进度！");
			}
		});
		cancelBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel goes through the OnCancelListener, the same path as the back key or a
				// touch outside the dialog.
				verDialog.cancel();
			}
		});
		verDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// An optional update just closes the dialog, and only a forced one posts
				// UpdateEvent(false).
				if (isMust) {
					EventBus.getDefault().post(new BusEvent.UpdateEvent(false));
				}
			}
		});
		verDialog.show();
	}
}

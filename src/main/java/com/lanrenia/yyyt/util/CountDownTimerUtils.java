/*
 * Drives a 60-second resend countdown on a TextView. Each one-second tick disables the view and
 * shows the seconds left. Finishing, at the end of the count or through setFinish, re-enables the
 * view, restores its label and background, then calls the optional OnTimeFinishListener.
 */
package com.lanrenia.yyyt.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.lanrenia.yyyt.R;

public class CountDownTimerUtils extends CountDownTimer {
	private TextView mTextView;

	private OnTimeFinishListener onTimeFinishListener;

	public void setOnTimeFinishListener(OnTimeFinishListener onTimeFinishListener) {
		this.onTimeFinishListener = onTimeFinishListener;
	}

	/**
	 * Counts down 60 seconds, ticking once per second.
	 */
	public CountDownTimerUtils(TextView textView) {
		super(60000, 1000);
		this.mTextView = textView;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mTextView.setClickable(false);
		mTextView.setEnabled(false);
		// Integer division truncates, so 59400 ms left shows 59.
		mTextView.setText(millisUntilFinished / 1000 + "S重新发送");

		mTextView.setBackgroundResource(R.drawable.bg_normal_opt_grey_full);
	}

	@Override
	public void onFinish() {
		mTextView.setText("获取验证码");
		mTextView.setClickable(true);
		mTextView.setEnabled(true);
		mTextView.setBackgroundResource(R.drawable.bg_normal_opt_theme_full);

		if(onTimeFinishListener != null) {
			onTimeFinishListener.onTimeFinish();
		}
	}

	/**
	 * Applies the same reset and listener call as onFinish on demand, without waiting for the
	 * countdown to reach zero.
	 */
	public void setFinish() {
		mTextView.setText("获取验证码");
		mTextView.setClickable(true);
		mTextView.setEnabled(true);
		mTextView.setBackgroundResource(R.drawable.bg_normal_opt_theme_full);

		if(onTimeFinishListener != null) {
			onTimeFinishListener.onTimeFinish();
		}
	}

	public interface OnTimeFinishListener {
		void onTimeFinish();
	}
}

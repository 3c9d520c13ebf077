/*
 * Overlay for a web page that switches between a loading spinner and an error panel showing an
 * error code, a description and a retry button. showLoading and showError each make this view
 * visible and toggle which child is shown. A tap on retry first calls the listener set through
 * setOnReloadListener, then switches to loading. Neither method hides this view itself.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.ViewUtils;

public class ViewWebError extends LinearLayout
{
	private Context mContext;

	private View mLoadPb;
	private View mErrorLay;
	private TextView mErrorCodeTv;
	/**
	 * May be null, in which case retry only switches to loading.
	 */
	private OnClickListener mRetryListener;

	public ViewWebError(Context context)
	{
		this(context, null);
	}

	public ViewWebError(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewWebError(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		mContext = context;
		initView();
	}

	private void initView()
	{
		inflate(mContext, R.layout.view_web_error, this);
		mLoadPb = findViewById(R.id.view_web_error_loading_pb);
		mErrorLay = findViewById(R.id.view_web_error_error_lay);
		mErrorCodeTv = findViewById(R.id.view_web_error_code_tv);
		View retryTv = findViewById(R.id.view_web_error_refresh_tv);
		retryTv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// showLoading runs after the listener, so any state the listener sets at once is
				// replaced by the loading state.
				if(mRetryListener != null)
				{
					mRetryListener.onClick(v);
				}
				showLoading();
			}
		});
	}

	/**
	 * 页面加载中
	 */
	public void showLoading()
	{
		// Both show methods force this whole view visible; hiding it is left to the caller.
		ViewUtils.setViewVisible(this, true);
		ViewUtils.setViewVisible(mErrorLay, false);
		ViewUtils.setViewVisible(mLoadPb, true);
	}

	/**
	 * 加载错误
	 *
	 * @param code
	 * 		错误原因代码
	 * @param desc
	 * 		错误原因描述
	 */
	public void showError(int code, String desc)
	{
		ViewUtils.setViewVisible(this, true);
		ViewUtils.setViewVisible(mErrorLay, true);
		ViewUtils.setViewVisible(mLoadPb, false);
		// The code and desc go inside parentheses after a fixed label, with two spaces between
		// them; a null desc shows as "null".
		mErrorCodeTv.setText("(\u9519\u8bef\u7801:" + code + "  " + desc + ")");
	}

	public void setOnReloadListener(OnClickListener clickListener)
	{
		mRetryListener = clickListener;
	}
}

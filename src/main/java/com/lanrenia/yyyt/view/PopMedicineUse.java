/*
 * Bottom popup that lets the user pick one medicine use type and, when that type needs waiting,
 * one boil time, then hands the chosen text to a MedicineUseCallBack. getInstance (or the
 * constructor plus both setters) builds it, and initView and updateDisplay fill two FlowLayouts
 * with tappable TextViews, each tagged with its bean. The current picks live in mCheckedUseTypeTv
 * and mCheckedBoilTimeTv, and changeTimeState shows or hides the boil-time section from the picked
 * type. displayView dims the activity window and shows the popup. dismiss restores the window
 * alpha and clears both picks, so each showing starts fresh.
 */
package com.lanrenia.yyyt.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.MedicineBoilTime;
import com.lanrenia.yyyt.bean.MedicineUseType;
import com.lanrenia.yyyt.interfa.MedicineUseCallBack;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择药品用法的弹框
 */
public class PopMedicineUse extends PopupWindow
{
	/**
	 * Kept as an Activity rather than a plain Context because lightOn and lightOff need its Window
	 * to change alpha.
	 */
	private Activity mContext;
	/**
	 * Anchor passed to showAtLocation; while it is null, displayView does nothing.
	 */
	private View mShowView;
	/**
	 * Receives the final text from finishMedicineChoose; may be null.
	 */
	private MedicineUseCallBack mCallBack;

	private TextView mMedicineNameTv;
	private FlowLayout mUseTypeLay;//用药方式的布局
	/**
	 * Highlighted use-type chip, or null when none is picked; its tag holds the MedicineUseType
	 * read by changeTimeState and finishMedicineChoose.
	 */
	private TextView mCheckedUseTypeTv;//用药方式
	private List<MedicineUseType> mUseTypeList = new ArrayList<>();
	/**
	 * Shown and hidden together with mBoilTimeLay.
	 */
	private View mBoilTimeTv;//分类标题
	private FlowLayout mBoilTimeLay;//煎煮时间的布局
	/**
	 * Highlighted boil-time chip, or null; its tag holds the MedicineBoilTime.
	 */
	private TextView mCheckedBoilTimeTv;//煎煮时间
	private List<MedicineBoilTime> mBoilTimeList = new ArrayList<>();

	/**
	 * All views are built here, so the popup is ready to show once an anchor is set.
	 */
	public PopMedicineUse(Activity context)
	{
		super(context);
		mContext = context;
		initView();
	}

	/**
	 * 关联View
	 *
	 * @param showView
	 * 		弹框具体显示位置的View
	 */
	public void setShowView(View showView)
	{
		mShowView = showView;
	}

	/**
	 * 添加回调
	 *
	 * @param callBack
	 * 		获取数据回调
	 */
	public void setCallBack(MedicineUseCallBack callBack)
	{
		mCallBack = callBack;
	}

	/**
	 * 获取弹框
	 *
	 * @param context
	 * 		启动的Activity,用来获取Window对象
	 * @param showView
	 * 		弹框具体显示位置的View
	 */
	public static PopMedicineUse getInstance(Activity context, View showView, MedicineUseCallBack callBack)
	{
		// Same as calling the constructor and both setters; anchor and callback can still be
		// replaced later through the setters.
		PopMedicineUse popMedicineUse = new PopMedicineUse(context);
		popMedicineUse.setShowView(showView);
		popMedicineUse.setCallBack(callBack);
		return popMedicineUse;
	}

	private void initView()
	{
		//点击外部可关闭弹框
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setFocusable(true);
		// Inflated with no parent because the PopupWindow, not a view tree, hosts the layout.
		View layout = LayoutInflater.from(mContext).inflate(R.layout.lay_pop_medicine_use, null);
		this.setContentView(layout);
		//宽度为屏幕宽度
		setWidth(ResourceUtils.getScreenWidth());
		setAnimationStyle(R.style.pop_medicine_use_anim);
		mMedicineNameTv = layout.findViewById(R.id.pop_medicine_use_name_tv);
		View okTv = layout.findViewById(R.id.pop_medicine_use_ok_tv);
		//点击完成,结束数据选择并关闭弹框
		okTv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishMedicineChoose();
			}
		});
		mUseTypeLay = layout.findViewById(R.id.pop_medicine_use_type_fl);
		mBoilTimeTv = layout.findViewById(R.id.pop_medicine_use_time_tv);
		mBoilTimeLay = layout.findViewById(R.id.pop_medicine_use_time_fl);
		// Chips are built once at construction; later showings reuse them and only reset their
		// style.
		updateDisplay();
	}

	/**
	 * Clears both lists and both layouts first, so a second call rebuilds the chips instead of
	 * adding duplicates.
	 */
	private void updateDisplay()
	{
		//初始化用药方式数据
		mUseTypeList.clear();
		mUseTypeList.addAll(MedicineUseType.getNormalUseType());
		int tvPaddingTb = ResourceUtils.dpToPx(6);
		int tvPaddingLr = ResourceUtils.dpToPx(10);
		mUseTypeLay.removeAllViews();
		for(MedicineUseType useType : mUseTypeList)
		{
			// Final so the click listener can compare the tapped chip with the current pick.
			final TextView tv = new TextView(mContext);
			//指定布局属性
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
					.WRAP_CONTENT));
			tv.setPadding(tvPaddingLr, tvPaddingTb, tvPaddingLr, tvPaddingTb);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			//默认样式
			tv.setTextColor(mContext.getResources().getColor(R.color.color_theme));
			tv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_white_theme_border_1dp_bg));
			tv.setText(useType.getTypeName());
			// The tag carries the bean so a picked view maps back to its data without an index
			// lookup.
			tv.setTag(useType);
			//添加点击事件
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Single choice: tapping the chip that is already picked leaves it picked, and
					// tapping another one moves the highlight.
					if(mCheckedUseTypeTv != null)
					{
						//当前不相等,则先恢复之前的,再选中当前的
						if(!mCheckedUseTypeTv.equals(tv))
						{
							//之前的恢复默认
							mCheckedUseTypeTv.setTextColor(mContext.getResources().getColor(R.color.color_theme));
							mCheckedUseTypeTv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable
									.round_white_theme_border_1dp_bg));
							mCheckedUseTypeTv = null;
							//当前的选中
							mCheckedUseTypeTv = tv;
							mCheckedUseTypeTv.setTextColor(mContext.getResources().getColor(R.color.color_white));
							mCheckedUseTypeTv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable
									.round_theme_bg));
							// Runs only when the pick changes, to show or hide the boil-time
							// section for the new type.
							changeTimeState();
						}
					}
					else//当前没有选中的用药方式,直接选中当前的
					{
						mCheckedUseTypeTv = tv;
						mCheckedUseTypeTv.setTextColor(mContext.getResources().getColor(R.color.color_white));
						mCheckedUseTypeTv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable
								.round_theme_bg));
						changeTimeState();
					}
				}
			});
			mUseTypeLay.addView(tv);
		}
		//初始化煎煮时间数据
		mBoilTimeList.clear();
		// Boil-time chips follow the same single-choice rules but never change what else is
		// visible.
		mBoilTimeList.addAll(MedicineBoilTime.getNormalBoilTime());
		mBoilTimeLay.removeAllViews();
		for(MedicineBoilTime boilTime : mBoilTimeList)
		{
			final TextView tv = new TextView(mContext);
			//指定布局属性
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
					.WRAP_CONTENT));
			tv.setPadding(tvPaddingLr, tvPaddingTb, tvPaddingLr, tvPaddingTb);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			//默认样式
			tv.setTextColor(mContext.getResources().getColor(R.color.color_theme));
			tv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_white_theme_border_1dp_bg));
			tv.setText(boilTime.getTimeName());
			tv.setTag(boilTime);
			//添加点击事件
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mCheckedBoilTimeTv != null)
					{
						//当前不相等,则先恢复之前的,再选中当前的
						if(!mCheckedBoilTimeTv.equals(tv))
						{
							//之前的恢复默认
							mCheckedBoilTimeTv.setTextColor(mContext.getResources().getColor(R.color.color_theme));
							mCheckedBoilTimeTv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable
									.round_white_theme_border_1dp_bg));
							mCheckedBoilTimeTv = null;
							//当前的选中
							mCheckedBoilTimeTv = tv;
							mCheckedBoilTimeTv.setTextColor(mContext.getResources().getColor(R.color.color_white));
							mCheckedBoilTimeTv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable
									.round_theme_bg));
						}
					}
					else//当前没有选中的煎煮时间,直接选中当前的
					{
						mCheckedBoilTimeTv = tv;
						mCheckedBoilTimeTv.setTextColor(mContext.getResources().getColor(R.color.color_white));
						mCheckedBoilTimeTv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable
								.round_theme_bg));
					}
				}
			});
			mBoilTimeLay.addView(tv);
		}
	}

	/**
	 * 改变时间数据的显示状态
	 */
	private void changeTimeState()
	{
		// Uses INVISIBLE rather than GONE, so the boil-time section keeps its space and the popup
		// height does not change.
		if(mCheckedUseTypeTv != null)
		{
			MedicineUseType useType = (MedicineUseType) mCheckedUseTypeTv.getTag();
			if(useType != null)
			{
				ViewUtils.setViewVisibility(mBoilTimeLay, useType.isHasWait() ? View.VISIBLE : View.INVISIBLE);
				ViewUtils.setViewVisibility(mBoilTimeTv, useType.isHasWait() ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	@Override
	public void dismiss()
	{
		// Window alpha is restored and picks are cleared on every close, including the close after
		// a successful choice.
		super.dismiss();
		//恢复透明度
		lightOn();
		//恢复样式
		resetTvStyle();
	}

	/**
	 * 恢复点击的TV的样式
	 */
	private void resetTvStyle()
	{
		if(mCheckedUseTypeTv != null)
		{
			//之前的恢复默认
			mCheckedUseTypeTv.setTextColor(mContext.getResources().getColor(R.color.color_theme));
			mCheckedUseTypeTv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable
					.round_white_theme_border_1dp_bg));
			mCheckedUseTypeTv = null;
		}
		if(mCheckedBoilTimeTv != null)
		{
			//之前的恢复默认
			mCheckedBoilTimeTv.setTextColor(mContext.getResources().getColor(R.color.color_theme));
			mCheckedBoilTimeTv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable
					.round_white_theme_border_1dp_bg));
			mCheckedBoilTimeTv = null;
		}
		//隐藏掉用药时间相关布局
		ViewUtils.setViewVisibility(mBoilTimeLay, View.INVISIBLE);
		ViewUtils.setViewVisibility(mBoilTimeTv, View.INVISIBLE);
	}

	/**
	 * 恢复窗口透明度
	 */
	private void lightOn()
	{
		Window window = mContext.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Alpha applies to the whole activity window behind the popup.
		lp.alpha = 1.0f;
		window.setAttributes(lp);
	}

	/**
	 * 窗口变暗
	 */
	private void lightOff()
	{
		Window window = mContext.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Dims the activity while the popup shows; lightOn brings it back to 1.0 when the popup
		// closes.
		lp.alpha = 0.4f;
		window.setAttributes(lp);
	}

	/**
	 * 获取选择的结果,关闭弹框
	 */
	private void finishMedicineChoose()
	{
		// A use type must be picked first, otherwise a toast shows and the popup stays open. With
		// no callback set, nothing is sent and the popup stays open.
		if(mCheckedUseTypeTv == null)
		{
			ToastUtils.showToast(mContext, "\u8bf7\u9009\u62e9\u7528\u6cd5");
		}
		else if(mCallBack != null)
		{
			MedicineUseType useType = (MedicineUseType) mCheckedUseTypeTv.getTag();
			if(useType != null)
			{
				String useTypeText = useType.getTypeName();
				//选择了是否需要等,则需要判断时间的选择
				if(useType.isHasWait())
				{
					if(mCheckedBoilTimeTv == null)
					{
						ToastUtils.showToast(mContext, "\u8bf7\u9009\u62e9\u65f6\u95f4");
					}
					else
					{
						MedicineBoilTime boilTime = (MedicineBoilTime) mCheckedBoilTimeTv.getTag();
						if(boilTime != null)
						{
							String timeText = boilTime.getTimeName();
							mCallBack.callBack(useTypeText + " " + timeText);
							dismiss();
						}
					}
				}
				else//直接返回,关闭弹框
				{
					// Only the type name is sent; any highlighted boil time is ignored.
					mCallBack.callBack(useType.getTypeName());
					dismiss();
				}
			}
		}
	}

	/**
	 * 显示弹框
	 */
	public void displayView(String medicineName, String dosage)
	{
		// Without an anchor nothing happens and the window is not dimmed.
		if(mShowView != null)
		{
			mMedicineNameTv.setText(medicineName);
			lightOff();
			// BOTTOM with zero offsets pins the popup to the bottom edge, and initView sets its
			// width to the screen width.
			showAtLocation(mShowView, Gravity.BOTTOM, 0, 0);
		}
	}
}

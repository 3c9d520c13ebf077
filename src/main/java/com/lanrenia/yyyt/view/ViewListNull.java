/*
 * Empty-list placeholder: a vertical, centred LinearLayout that inflates view_list_null into
 * itself. It shows an icon and a text taken from the vln_icon and vln_text XML attributes. The two
 * shorter constructors delegate to the three-argument one, which reads the attributes before
 * initView applies them.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.StringUtils;

public class ViewListNull extends LinearLayout
{
	private Context mContext;

	private ImageView mNullIconIv;
	private TextView mNullTextTv;
	private String mNullText;
	private Drawable mNullIcon;

	public ViewListNull(Context context)
	{
		this(context, null);
	}

	public ViewListNull(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * This constructor does all the work; the others pass null attrs and a 0 style.
	 */
	public ViewListNull(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		mContext = context;
		// With null attrs both reads give null, so the layout's own icon stays and the text goes
		// through StringUtils.convertNull.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewListNull);
		// The finally block recycles the TypedArray even if a read throws.
		try
		{
			mNullText = typedArray.getString(R.styleable.ViewListNull_vln_text);
			mNullIcon = typedArray.getDrawable(R.styleable.ViewListNull_vln_icon);
		}
		finally
		{
			typedArray.recycle();
		}
		// Called after the attributes are read so initView can apply them.
		initView();
	}

	private void initView()
	{
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Passing this as root attaches the layout's children directly, so findViewById on this
		// view finds them.
		inflate(mContext, R.layout.view_list_null, this);
		mNullIconIv = findViewById(R.id.view_list_null_iv);
		mNullTextTv = findViewById(R.id.view_list_null_tv);
		// With no vln_icon, the icon set in the layout stays.
		if(mNullIcon != null)
		{
			mNullIconIv.setImageDrawable(mNullIcon);
		}
		mNullTextTv.setText(StringUtils.convertNull(mNullText));
	}
}

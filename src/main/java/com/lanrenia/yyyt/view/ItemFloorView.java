/*
 * A RelativeLayout that inflates a single floor-name label. Its text and text size come from the
 * ifv_name and ifv_textSize XML attributes, read in the constructor before initView uses them.
 * setFloorName can change the label later.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.StringUtils;

public class ItemFloorView extends RelativeLayout {
    private Context mContext;
    private String mFloorName;
    /**
     * The default size of 14, in dip, is used when ifv_textSize is not set in XML.
     */
    private int mFloorTvSize = 14;

    private TextView mFloorNameTv;

    public ItemFloorView(Context context) {
        this(context,null);
    }

    public ItemFloorView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ItemFloorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        // The TypedArray is recycled in finally so it is released even if reading an attribute
        // throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemFloorView);
        try{
            mFloorName = typedArray.getString(R.styleable.ItemFloorView_ifv_name);
            mFloorTvSize = typedArray.getInt(R.styleable.ItemFloorView_ifv_textSize,mFloorTvSize);
        }finally {
            typedArray.recycle();
        }

        initView();
    }

    private void initView() {
        inflate(mContext, R.layout.normal_floor_view,this);

        mFloorNameTv = findViewById(R.id.normal_floor_name_tv);
        mFloorNameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,mFloorTvSize);
        // The name from XML may be absent, so it goes through StringUtils.convertNull before being
        // shown.
        mFloorNameTv.setText(StringUtils.convertNull(mFloorName));
    }

    /**
     * 设置楼层名称
     */
    public void setFloorName(String floorName){
        if(mFloorNameTv != null){
            mFloorNameTv.setText(StringUtils.convertNull(floorName));
        }
    }
}

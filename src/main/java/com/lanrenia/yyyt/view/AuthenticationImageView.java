/*
 * Builds a white view from the authentication_image_view layout, holding an image and a name label
 * configured by the aiv_name, aiv_textSize and aiv_icon attributes. After layout the image is
 * resized to the view's width at a 3:2 ratio. Clicks on the label and on the image are forwarded
 * separately to an optional AutherClickListener. Setters replace the name or load the image
 * through ImageUtils from a URL, a default drawable or a file.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.interfa.AutherClickListener;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.StringUtils;

public class AuthenticationImageView extends RelativeLayout {
    private int mAuthTvSize = 14;
    private String mAuthName;
    private Drawable mAuthIcon;

    private Context mContext;
    private ImageView mAuthIv;
    private TextView mAuthNameTv;

    private AutherClickListener mClickListener;

    /**
     * The shorter constructors chain into the three-argument one, so attributes are read and
     * initView runs once per instance.
     */
    public AuthenticationImageView(Context context) {
        this(context, null);
    }

    public AuthenticationImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AuthenticationImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AuthenticationImageView);

        // Fields are read before initView so the inflated views pick them up; recycling in finally
        // frees the TypedArray even if reading throws.
        try {
            mAuthName = typedArray.getString(R.styleable.AuthenticationImageView_aiv_name);
            // The size is read as an integer applied in dp, keeping 14 when the attribute is
            // absent.
            mAuthTvSize = typedArray.getInt(R.styleable.AuthenticationImageView_aiv_textSize, mAuthTvSize);
            mAuthIcon = typedArray.getDrawable(R.styleable.AuthenticationImageView_aiv_icon);
        }finally {
            typedArray.recycle();
        }

        initView();
    }

    private void initView() {
        inflate(mContext, R.layout.authentication_image_view, this);
        setBackgroundColor(getResources().getColor(R.color.color_white));

        mAuthIv = findViewById(R.id.auth_image_iv);
        mAuthNameTv = findViewById(R.id.auth_name_tv);

        mAuthNameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAuthTvSize);
        mAuthNameTv.setText(StringUtils.convertNull(mAuthName));
        if(mAuthIcon != null) {
            mAuthIv.setImageDrawable(mAuthIcon);
        }

        // Posted so it runs after the pending layout pass, when getWidth is known. For example, a
        // 300 px wide view gives a 200 px tall image, and requestLayout applies the new params.
        mAuthIv.post(new Runnable() {
            @Override
            public void run() {
                int width = getWidth();
                int height = (int) (width / 1.5f);

                mAuthIv.getLayoutParams().width = width;
                mAuthIv.getLayoutParams().height = height;

                requestLayout();
            }
        });

        mAuthNameTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setClickListener can be called after
                // inflation, or with null to stop forwarding.
                if(mClickListener != null) {
                    mClickListener.onTextClick(AuthenticationImageView.this);
                }
            }
        });

        mAuthIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mClickListener != null) {
                    mClickListener.onImageClick(AuthenticationImageView.this);
                }
            }
        });
    }

    public void setAuthName(String authName) {
        if(mAuthNameTv != null) {
            mAuthNameTv.setText(StringUtils.convertNull(authName));
        }
    }

    public void setAuthImageUrl(String imageUrl) {
        if(mAuthIv != null) {
            // An empty URL leaves the current image. The overload with a default drawable loads
            // that drawable instead.
            if(!TextUtils.isEmpty(imageUrl)) {
                ImageUtils.load(imageUrl, mAuthIv);
            }
        }
    }

    public void setAuthImageUrl(String imageUrl, int defaultDrawable) {
        if(mAuthIv != null) {
            if(!TextUtils.isEmpty(imageUrl)) {
                ImageUtils.load(imageUrl, mAuthIv, defaultDrawable);
            } else {
                ImageUtils.loadDrawable(defaultDrawable, mAuthIv);
            }
        }
    }

    public void setAuthImageFile(String imagePath) {
        if(mAuthIv != null) {
            if(!TextUtils.isEmpty(imagePath)) {
                ImageUtils.loadFile(imagePath, mAuthIv);
            }
        }
    }

    public void setClickListener(AutherClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}

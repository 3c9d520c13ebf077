/*
 * Shows the URL passed to launch as a square QR code bitmap sized to three fifths of the screen
 * width, with a close button that finishes the activity. It extends plain Activity rather than
 * BaseActivity, so it sets its own layout and click handling.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.ResourceUtils;

public class ActivityShowQrCode extends Activity implements View.OnClickListener {

    /**
     * 启动
     */
    public static void launch(Context context, String url) {
        Intent toIt = new Intent(context, ActivityShowQrCode.class);
        // The key codeUrl must match the one initView reads back from the intent.
        toIt.putExtra("codeUrl", url);
        context.startActivity(toIt);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qr_code);

        initView();
    }

    private void initView() {
        View closeIv = findViewById(R.id.act_show_qr_code_close_iv);
        closeIv.setOnClickListener(this);

        ImageView qrCodeIv = findViewById(R.id.act_show_qr_code_iv);
        // The same value is used for the view's size and the bitmap's size. For example, a 1080 px
        // screen gives a 648 by 648 image.
        int imgWidHei = (int) (ResourceUtils.getScreenWidth() * 3.0f / 5.0f);
        qrCodeIv.getLayoutParams().width = imgWidHei;
        qrCodeIv.getLayoutParams().height = imgWidHei;

        String url = getIntent().getStringExtra("codeUrl");
        Bitmap bmp = ImageUtils.createQRImage(url, imgWidHei, imgWidHei);
        // If no bitmap comes back, the image view is simply left empty.
        if (bmp != null) {
            qrCodeIv.setImageBitmap(bmp);
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.act_show_qr_code_close_iv == v.getId()) {
            finish();
        }
    }
}

/*
 * Shows a list of image URLs or file paths full screen, one swipeable page per image, starting at
 * a given index and with an "n/total" counter. The static launch overloads put the list, the start
 * index and two flags into an Intent, and onCreate reads them back. The pager adapter builds one
 * ZoomImageView per page. Entries starting with "http" load through Glide, and file paths are
 * decoded at reduced size and cached by path. A single tap closes the screen with a zoom-out exit.
 * savePicture checks the storage permission, then a background task downloads the current image
 * and registers it with the media store.
 */
package com.lanrenia.yyyt.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.FileUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.ZoomImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiImgShowActivity extends Activity implements ZoomImageView.OnIsSingleListener {

    /**
     * Indexed by page position and filled as pages are created. Its length, the image count, is
     * the page count, and destroyItem removes views from it by position.
     */
    private ZoomImageView[] mImageView;
    private List<String> imgList;
    private ViewPager viewPager;
    private TextView numText;
    /**
     * Index of the page on screen. It starts from the "position" extra, changes with every swipe,
     * and picks the entry the save task downloads.
     */
    private int current = 0;
    /**
     * Decoded local bitmaps keyed by path, so a page that is rebuilt reuses its first decode. The
     * shown code only adds to it.
     */
    private Map<String, Bitmap> buffers = new HashMap<>();
    private Activity mActivity;
    private Dialog mCodeDialog;
    private boolean mIsSaveShow = false;
    private LoadingDialog mDialog;

    /**
     * Single-image entry: wraps the path in a one-item list shown from position 0.
     */
    public static void launch(Activity context,String img){
        List<String> imgs = new ArrayList<>(1);
        imgs.add(img);
        launch(context,imgs,0,false,false);
    }
    /**
     * Opens on the first entry equal to curImg; if curImg is empty or not found, position stays 0.
     * A null list becomes a list holding only curImg. Example: curImg "b" in ["a","b","c"] opens
     * page 1 with counter "2/3".
     */
    public static void launch(Activity context,String curImg,List<String> imgs){
        if(imgs==null){
            imgs = new ArrayList<>(1);
            imgs.add(curImg);
        }
        int position = 0;
        if(!TextUtils.isEmpty(curImg)){
            int size = imgs.size();
            for(int x =0;x<size;x++){
                String tempImg = imgs.get(x);
                if(!TextUtils.isEmpty(tempImg)&&curImg.equals(tempImg)){
                    position = x;
                    break;
                }
            }
        }
        launch(context,imgs,position,false,false);
    }
    public static void launch(Activity context,List<String> imgs,int position){
        launch(context,imgs,position,false,false);
    }
    public static void launch(Activity context,List<String> imgs,int position,boolean readCode){
        launch(context,imgs,position,readCode,false);
    }
    /**
     * The list is cast to ArrayList, so callers must pass one. The extra keys must match those
     * onCreate reads.
     */
    public static void launch(Activity context,List<String> imgs,int position,boolean readCode,boolean saveShow){
        Intent toImIt = new Intent(context,MultiImgShowActivity.class);
        toImIt.putStringArrayListExtra("photos", (ArrayList<String>) imgs);
        toImIt.putExtra("position",position);
        toImIt.putExtra("isReadCode",readCode);
        toImIt.putExtra("isSavePicture",saveShow);
        context.startActivity(toImIt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_img);
        mActivity = this;
        viewPager = findViewById(R.id.show_img_viewPager);
        numText = findViewById(R.id.showimg_text);
        // The extra must be present, because its size is read on the next lines.
        imgList = getIntent().getStringArrayListExtra("photos");
        current = getIntent().getIntExtra("position", 0);
        mIsSaveShow = getIntent().getBooleanExtra("isSavePicture",mIsSaveShow);
        mImageView = new ZoomImageView[imgList.size()];
        // Keeps up to two pages on each side of the current one alive, so neighbours are built
        // before they are swiped to.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ZoomImageView imageView = new ZoomImageView(MultiImgShowActivity.this);
                String path = imgList.get(position);
                // A null or empty entry becomes "", which then takes the local-file branch.
                path = TextUtils.isEmpty(path)?"":path;
                // "https" also matches this prefix; anything else is treated as a file path.
                if(path.startsWith("http")){
                    Glide.with(MultiImgShowActivity.this)
                            .load(path)
                            .apply(new RequestOptions()
                                    .fitCenter()
                                    .dontAnimate())
                            .into(imageView);
                }else {
                    Bitmap bitmap = buffers.get(path);
                    if (bitmap == null) {

                        // Tries the downsampled decode first. If it throws, for example because
                        // the file cannot be opened, it falls back to a full-size decode. A null
                        // result is stored too, but get returns null again, so decoding is retried
                        // the next time the page is built.
                        try {
                            buffers.put(path, revisionImageSize(path));
                        } catch (Exception e) {
                            buffers.put(path, BitmapFactory.decodeFile(path));
                        }
                        bitmap = buffers.get(path);
                    }

                    imageView.setImageBitmap(bitmap);
                }
                container.addView(imageView);
                setListener(imageView);
                // Stored so destroyItem can remove this page's view by position.
                mImageView[position] = imageView;
                return imageView;
            }
            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager rebuild every page whenever the data set is
                // reported as changed.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view stored for this position is the same object instantiateItem returned
                // for it.
                container.removeView(mImageView[position]);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so identity comparison
                // is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                return mImageView.length;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The counter is one-based. Example: page 2 of 5 shows "3/5".
                current = position;
                numText.setText((position + 1) + "/" + imgList.size());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });
        int size = imgList.size();
        // The counter is set here too, because no page-selected callback fires when the start page
        // is already page 0.
        viewPager.setCurrentItem(current,true);
        numText.setText((current + 1) + "/" + size);
        // A single image hides the counter.
        if(size== 1)
            numText.setVisibility(View.GONE);
        mDialog = new LoadingDialog(mActivity);
    }

    @Override
    public void onSingleClick() {
        // A single tap on any image closes the viewer.
        finish();
    }

    @Override
    public void onLongClick() {
    }


    public int getScreenWidth() {
        WindowManager manager = (WindowManager) mActivity
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // Width in pixels of the default display, read through the WindowManager.
        return outMetrics.widthPixels;
    }

    @Override
    public void finish() {
        super.finish();
        // 0 means no entry animation for the screen coming back; only the zoom-out exit plays.
        overridePendingTransition(0,R.anim.zoom_out);
    }

    public void setListener(ZoomImageView imageView) {
        imageView.setOnIsSingleListener(this);
    }

    /**
     * 解决图片太大，加载的时候内存溢出的问题, 加载大图片时不仅要考虑屏幕大小,还要考虑到oom问题,动态计算inSampleSize(采样率)
     */
    public static Bitmap revisionImageSize(String path) throws IOException {
        // The first pass decodes only the bounds to read the dimensions without allocating pixels.
        // The stream is then consumed, so it is reopened for the real decode.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(
                new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int i = 0;
        Bitmap bitmap = null;
        // Finds the smallest power-of-two shift that brings both sides to at most 1000 px.
        // Example: 4000x3000 stops at i=2 (1000x750), so inSampleSize is 4. An image already
        // within 1000x1000 keeps a sample size of 1.
        while ((options.outWidth >> i > 1000)
                || (options.outHeight >> i > 1000)) {
            i++;
        }
        in = new BufferedInputStream(new FileInputStream(new File(path)));
        options.inSampleSize = (int) Math.pow(2.0, i);
        options.inJustDecodeBounds = false;
        // Can return null for a file that is not a decodable image, and the caller caches that
        // result.
        bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    private void savePicture(){
        final String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Runtime permission exists only from API 23. Below that, or once it is granted, saving
        // starts at once. Request code 100 is matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&ContextCompat.checkSelfPermission(mActivity,permissions[0])!=PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,permissions,100);
        }else {
            mDialog.show();
            new SavePictureTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(requestCode==100){

            // An empty result array counts as a refusal, which only shows a warning toast and
            // starts no save.
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                mDialog.show();
                new SavePictureTask().execute();

            }else {
                showToast("拒绝了权限，可能导致保存失败");
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    private void showToast(String msg){
        Toast.makeText(mActivity,msg,Toast.LENGTH_SHORT).show();
    }
    /**
     * Downloads the current image off the main thread and returns the saved path. An empty or null
     * result signals failure.
     */
    private class SavePictureTask extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... params) {
            // Reads current when the task runs, so it saves whichever page is on screen at that
            // moment.
            String mDownloadUrl = imgList.get(current);
            String savePath = FileUtils.savePictureFromServer(mActivity, mDownloadUrl, new File(FileUtils.getDownloadPath(mActivity)));
            return savePath;
        }

        @Override
        protected void onPostExecute(String savePath) {
            super.onPostExecute(savePath);
            mDialog.dismiss();
            if(TextUtils.isEmpty(savePath)){
                showToast("保存失败");
            }else {
                showToast("图片保存到"+savePath);
                File downloadPicture = new File(savePath);
                try {
                    // A FileNotFoundException is only logged, and the scan broadcast below still
                    // runs.
                    MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), downloadPicture.getAbsolutePath(), downloadPicture.getName(), null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Asks the media scanner to index the new file so galleries list it.
                mActivity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", FileUtils.getFileUri(mActivity, downloadPicture)));
            }
        }
    }

}

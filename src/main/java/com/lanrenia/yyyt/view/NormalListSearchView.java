/*
 * A search bar that switches between two states. A label shows the last committed key, and an edit
 * layout holds an EditText with clear and search buttons. Tapping the label opens the editor and
 * the soft keyboard. The search button trims the text, saves it as mSearchKey, switches back and
 * reports it to OnSearchListener. clearSearch drops the saved key, and resetSearch throws away
 * unsaved edits.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.ViewUtils;

/**
 * 普通搜索界面
 */
public class NormalListSearchView extends FrameLayout implements View.OnClickListener {
    private Context mContext;
    private String mEditHint;
    /**
     * The last committed search text. Only the search button and clearSearch change it.
     */
    private String mSearchKey;

    private TextView mSearchKeyTv;
    private View mSearchEditLay;
    private EditText mSearchKeyEv;

    private OnSearchListener mSearchListener;

    public void setSearchListener(OnSearchListener searchListener) {
        mSearchListener = searchListener;
    }

    public NormalListSearchView(Context context) {
        this(context,null);
    }

    public NormalListSearchView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public NormalListSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NormalListSearchView);
        try{
            mEditHint = typedArray.getString(R.styleable.NormalListSearchView_nlsv_hint);
        }finally {
            typedArray.recycle();
        }

        initView();
    }

    private void initView(){
        inflate(mContext, R.layout.lay_search_view,this);

        mSearchKeyTv = findViewById(R.id.lay_search_view_key_tv);
        mSearchEditLay = findViewById(R.id.lay_search_view_edit_lay);
        mSearchKeyEv = findViewById(R.id.lay_search_view_key_ev);
        View clearIv = findViewById(R.id.lay_search_view_clear_iv);
        View submitIv = findViewById(R.id.lay_search_view_search_tv);

        // When no nlsv_hint attribute is given, a fixed default hint is used, and the same hint
        // goes on both the label and the editor.
        if(TextUtils.isEmpty(mEditHint)){
            mEditHint = "\u641c\u7d22";
        }

        mSearchKeyTv.setHint(mEditHint);
        mSearchKeyEv.setHint(mEditHint);

        mSearchKeyTv.setOnClickListener(this);
        clearIv.setOnClickListener(this);
        submitIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if(R.id.lay_search_view_key_tv == vId){
            ViewUtils.setViewVisible(mSearchKeyTv, false);
            ViewUtils.setViewVisible(mSearchEditLay, true);
            mSearchKeyEv.requestFocus();
            // The cursor goes to the end of whatever text is already in the editor.
            mSearchKeyEv.setSelection(mSearchKeyEv.getText().length());
            ResourceUtils.showSoft(mSearchKeyEv);
        }else if(R.id.lay_search_view_clear_iv == vId){
            mSearchKeyEv.setText("");
        }else if(R.id.lay_search_view_search_tv == vId){
            // Text is trimmed before it is saved and sent, so "  abc " is searched as "abc".
            mSearchKey = mSearchKeyEv.getText().toString().trim();
            mSearchKeyTv.setText(mSearchKey);
            ViewUtils.setViewVisible(mSearchKeyTv, true);
            ViewUtils.setViewVisible(mSearchEditLay, false);
            ResourceUtils.hiddenSoft(mSearchKeyEv);

            if(mSearchListener != null){
                mSearchListener.search(mSearchKey);
            }
        }
    }

    /**
     * 清除搜索数据，搜索框不再显示
     */
    public void clearSearch(){
        // Unlike resetSearch, this also empties the saved key. The listener is not notified.
        mSearchKey = "";
        mSearchKeyTv.setText(mSearchKey);
        mSearchKeyEv.setText(mSearchKey);
        ViewUtils.setViewVisible(mSearchKeyTv,true);
        ViewUtils.setViewVisible(mSearchEditLay,false);
        ResourceUtils.hiddenSoft(mSearchKeyEv);
    }

    /**
     * 清除编辑数据，搜索框不再显示
     */
    public boolean resetSearch(){
        // Only acts while the editor is open, that is, when the label is hidden. It puts the last
        // committed key back in both views and returns true, for example so a back press can be
        // used to leave editing.
        if(mSearchKeyTv.getVisibility() != View.VISIBLE){
            mSearchKeyTv.setText(mSearchKey);
            mSearchKeyEv.setText(mSearchKey);
            ViewUtils.setViewVisible(mSearchKeyTv,true);
            ViewUtils.setViewVisible(mSearchEditLay,false);
            ResourceUtils.hiddenSoft(mSearchKeyEv);

            return true;
        }

        return false;
    }

    public interface OnSearchListener{
        void search(String key);
    }
}

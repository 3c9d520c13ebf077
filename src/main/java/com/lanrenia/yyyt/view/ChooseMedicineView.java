/*
 * Shows an in-app letter keyboard (three QWERTY-style rows in GridViews) above a horizontal list
 * of matching herbs, and fills a bound EditText instead of the system keyboard. Each key press
 * appends to mKey, copies it into the field and starts a server lookup; a newer lookup first
 * cancels the older one through REQUEST_TAG. finishRequest puts the results into mHerbList, which
 * the RecyclerView adapter reads. Picking a herb goes to the MedicineViewCallBack. Hiding the
 * panel always resets the key, the field and the list. bindView must run before any key is
 * pressed, since the key handlers write to the bound field.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterChooseHerb;
import com.lanrenia.yyyt.bean.HerbInfo;
import com.lanrenia.yyyt.interfa.MedicineViewCallBack;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择药品控件
 */

public class ChooseMedicineView extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private EditText mContentEv;
    private MedicineViewCallBack mCallBack;

    private RecyclerView mMedicineAllRv;
    // 内容列表
    private List<HerbInfo> mHerbList = new ArrayList<>();
    private AdapterChooseHerb mHerbAdapter;
    // 第一行的字母
    private List<String> mFirstKeyList = new ArrayList<>();
    // 第二行的字母
    private List<String> mSecondKeyList = new ArrayList<>();
    // 第三行的字母
    private List<String> mThirdKeyList = new ArrayList<>();

    /**
     * Letters entered so far. It is kept equal to the bound field's text and sent as the h_name
     * query.
     */
    private String mKey = "";

    /**
     * Every herb lookup is sent under this tag, so cancelTag can drop the pending one before a new
     * lookup or on clear.
     */
    private static final String REQUEST_TAG = "getMedicineList";

    /**
     * Tapping or focusing the field shows this panel. Losing focus hides it and wipes the typed
     * key through onHidden.
     */
    public void bindView(EditText editText,MedicineViewCallBack callBack){
        mContentEv = editText;
        mCallBack = callBack;

        mContentEv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibility(VISIBLE);
            }
        });

        mContentEv.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    ResourceUtils.hiddenSoft(mContentEv);
                    setVisibility(VISIBLE);
                }else{
                    onHidden();
                }
            }
        });
        // Stops the system soft keyboard from opening for this field, so text only comes from the
        // letter grid.
        ResourceUtils.disableShowSoftInput(mContentEv);
    }

    public ChooseMedicineView(Context context) {
        this(context,null);
    }

    public ChooseMedicineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ChooseMedicineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        inflate(mContext, R.layout.lay_choose_medicine_key_broad,this);

        mMedicineAllRv = findViewById(R.id.lay_choose_medicine_all_rv);
        // Only type 0 with an in-range position counts as a herb pick. The panel closes only when
        // onHerbCheck returns true, so the callback can refuse a pick and keep the panel open.
        mHerbAdapter = new AdapterChooseHerb(mContext, mHerbList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                if(type == 0 && position >= 0 && position < mHerbList.size()){
                    if(mCallBack != null && mCallBack.onHerbCheck(mHerbList.get(position))){
                        onHidden();
                    }
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        // Results scroll sideways in one strip above the keys.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mMedicineAllRv.setLayoutManager(layoutManager);
        mMedicineAllRv.setAdapter(mHerbAdapter);

        GridView firstKeyGv = findViewById(R.id.lay_choose_medicine_key_one_gv);
        GridView secondKeyGv = findViewById(R.id.lay_choose_medicine_key_two_gv);
        GridView thirdKeyGv = findViewById(R.id.lay_choose_medicine_key_three_gv);
        View deleteTv = findViewById(R.id.lay_choose_medicine_key_delete_tv);
        View hiddenLay = findViewById(R.id.lay_choose_medicine_hidden_lay);
        hiddenLay.setOnClickListener(this);
        deleteTv.setOnClickListener(this);
        // A long press on delete empties the whole key. Returning true consumes the press, so the
        // plain click that deletes one letter does not also run.
        deleteTv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearAll();
                return true;
            }
        });

        mFirstKeyList.addAll(getFirstKeyList());
        mSecondKeyList.addAll(getSecondKeyList());
        mThirdKeyList.addAll(getThirdKeyList());

        // Key width is based on the 10-key top row: screen width minus 10dp of padding minus a 5dp
        // gap between each pair of keys, split ten ways. At 1080px with dpToPx(5)=15:
        // (1080-30-135)/10 = 91.
        float columns = mFirstKeyList.size();
        int keyWidth = (int) ((ResourceUtils.getScreenWidth() - ResourceUtils.dpToPx(10) - ResourceUtils.dpToPx(5) * (columns - 1)) / columns);

        int firstSize = mFirstKeyList.size();
        // A row is its keys plus the gaps between them. With the numbers above this gives
        // 10*91+9*15 = 1045 for the top row, 9*91+8*15 = 939 for the middle row and 7*91+6*15 =
        // 727 for the bottom row. The shorter rows come out narrower, so keys line up at the same
        // width.
        int firstGvWid = firstSize * keyWidth + ResourceUtils.dpToPx(5) * (firstSize-1);
        int secondSize = mSecondKeyList.size();
        int secondGvWid = secondSize * keyWidth + ResourceUtils.dpToPx(5) * (secondSize-1);
        int thirdSize = mThirdKeyList.size();
        int thirdGvWid = thirdSize * keyWidth + ResourceUtils.dpToPx(5) * (thirdSize-1);

        firstKeyGv.getLayoutParams().width = firstGvWid;
        secondKeyGv.getLayoutParams().width = secondGvWid;
        thirdKeyGv.getLayoutParams().width = thirdGvWid;

        MedicineKeyAdapter firstAdapter = new MedicineKeyAdapter(mContext,mFirstKeyList);
        // Column count equals the row's key count, so each GridView holds exactly one line of
        // keys.
        firstKeyGv.setNumColumns(mFirstKeyList.size());
        firstKeyGv.setAdapter(firstAdapter);
        firstKeyGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                addKeyString(mFirstKeyList.get(position));
            }
        });

        MedicineKeyAdapter secondAdapter = new MedicineKeyAdapter(mContext,mSecondKeyList);
        secondKeyGv.setNumColumns(mSecondKeyList.size());
        secondKeyGv.setAdapter(secondAdapter);
        secondKeyGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                addKeyString(mSecondKeyList.get(position));
            }
        });

        MedicineKeyAdapter thirdAdapter = new MedicineKeyAdapter(mContext,mThirdKeyList);
        thirdKeyGv.setNumColumns(mThirdKeyList.size());
        thirdKeyGv.setAdapter(thirdAdapter);
        thirdKeyGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                addKeyString(mThirdKeyList.get(position));
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The delete key removes one letter. The hide area closes the panel and clears everything.
        int vId = v.getId();
        if(R.id.lay_choose_medicine_key_delete_tv == vId){
            deleteKeyString();
        }else if(R.id.lay_choose_medicine_hidden_lay==vId){
            onHidden();
        }
    }

    /**
     * Returns true when the back press was used to close a visible panel, so the caller should not
     * handle it further.
     */
    public boolean onBackClick() {
        if(getVisibility() == View.VISIBLE){
            onHidden();
            return true;
        }
        return false;
    }

    public void onDestroy() {
        onHidden();
    }

    /**
     * Hiding always goes with clearAll, so the panel never reopens with a stale key or stale
     * results.
     */
    private void onHidden() {
        setVisibility(GONE);
        clearAll();
    }

    /**
     * Each letter adds to the key and starts a fresh lookup. Typing "R" then "S" sends "R" and
     * then "RS", and the "R" request is cancelled inside getMedicineInfo.
     */
    private void addKeyString(String str){
        mKey += str;
        mContentEv.setText(mKey);
        mContentEv.setSelection(mKey.length());

        getMedicineInfo(mKey);
    }

    /**
     * Does nothing on an empty key. Otherwise it drops the last letter, then looks up again, or
     * clears the list if no non-blank text is left.
     */
    private void deleteKeyString(){
        int length = mKey.length();
        if(length > 0){
            mKey = mKey.substring(0,mKey.length()-1);
            mContentEv.setText(mKey);
            mContentEv.setSelection(mKey.length());
            if(!TextUtils.isEmpty(mKey.trim())){
                getMedicineInfo(mKey);
            }else{
                resetMedicineList();
            }
        }
    }

    /**
     * Cancels the pending lookup before resetting, so its result cannot fill the list after the
     * clear. The field is only cleared and unfocused when it holds text.
     */
    private void clearAll() {
        RequestManager.cancelTag(REQUEST_TAG);
        mKey = "";
        if (!TextUtils.isEmpty(mContentEv.getText().toString())) {
            mContentEv.setText("");
            mContentEv.clearFocus();
        }
        resetMedicineList();
    }

    /**
     * The adapter is only notified when there was something to remove. The list view is hidden
     * either way.
     */
    private void resetMedicineList(){
        if(mHerbList.size()>0){
            mHerbList.clear();
            mHerbAdapter.notifyDataSetChanged();
        }
        ViewUtils.setViewVisible(mMedicineAllRv,false);
    }

    /**
     * Puts the key into the shared parameter map as h_name. Success, server error and failure all
     * end in finishRequest.
     */
    private void getMedicineInfo(String key) {
        RequestManager.cancelTag(REQUEST_TAG);
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("h_name",key);
        RequestManager.getDataFromServer(mContext, RequestHelper.HERB_MEDICINE_LIST,
                paramMap, REQUEST_TAG, new RequestListCallBack<HerbInfo>(REQUEST_TAG,mContext,HerbInfo.class) {
                    @Override
                    public void onSuccessResult(List<HerbInfo> bean) {
                        finishRequest(bean);
                    }

                    @Override
                    public void onErrorResult(String message) {
                        finishRequest(null);
                    }

                    @Override
                    public void onFail(Exception e) {
                        finishRequest(null);
                    }
                });
    }

    /**
     * On error or failure bean is null, so the list ends up empty and the strip is hidden. The
     * strip is shown only when at least one herb came back.
     */
    private void finishRequest(List<HerbInfo> bean){
        mHerbList.clear();
        if(bean!=null){
            mHerbList.addAll(bean);
        }
        LogUtils.showLog("testMedicine","size="+mHerbList.size());
        mHerbAdapter.notifyDataSetChanged();
        ViewUtils.setViewVisible(mMedicineAllRv, mHerbList.size()>0);
    }

    /**
     * The three rows follow a QWERTY keyboard: 10, 9 and 7 letters.
     */
    private List<String> getFirstKeyList() {
        List<String> keyList = new ArrayList<>();
        keyList.add("Q");
        keyList.add("W");
        keyList.add("E");
        keyList.add("R");
        keyList.add("T");
        keyList.add("Y");
        keyList.add("U");
        keyList.add("I");
        keyList.add("O");
        keyList.add("P");
        return keyList;
    }

    private List<String> getSecondKeyList() {
        List<String> keyList = new ArrayList<>();
        keyList.add("A");
        keyList.add("S");
        keyList.add("D");
        keyList.add("F");
        keyList.add("G");
        keyList.add("H");
        keyList.add("J");
        keyList.add("K");
        keyList.add("L");
        return keyList;
    }

    private List<String> getThirdKeyList() {
        List<String> keyList = new ArrayList<>();
        keyList.add("Z");
        keyList.add("X");
        keyList.add("C");
        keyList.add("V");
        keyList.add("B");
        keyList.add("N");
        keyList.add("M");
        return keyList;
    }

    /**
     * 选择药品按键数据适配器
     */
    public static class MedicineKeyAdapter extends BaseAdapter{
        private Context mContext;
        private List<String> mKeyList;
        private int mKeyWidth;

        public MedicineKeyAdapter(Context context,List<String> keys){
            mContext = context;
            mKeyList = keys;
            // A fixed 10 columns matches the width worked out in initView for the top row, so
            // cells in every row get the same width.
            float columns = 10;
            mKeyWidth = (int) ((ResourceUtils.getScreenWidth() - ResourceUtils.dpToPx(10) - ResourceUtils.dpToPx(5) * (columns - 1)) / columns);
        }

        @Override
        public int getCount() {
            return mKeyList==null?0:mKeyList.size();
        }

        @Override
        public Object getItem(int i) {
            return mKeyList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            KaHolder holder;
            if(view == null){
                view = LayoutInflater.from(mContext).inflate(R.layout.adapter_medicine_view_key,viewGroup,false);
                holder = new KaHolder();
                holder.mTv = view.findViewById(R.id.adapter_medicine_view_key_tv);
                // Width is set only when a cell is newly inflated. Recycled cells reuse their
                // view, which already has it.
                view.getLayoutParams().width = mKeyWidth;
                view.setTag(holder);
            }else{
                holder = (KaHolder) view.getTag();
            }

            holder.mTv.setText(mKeyList.get(i));
            return view;
        }

        private static class KaHolder{
            private TextView mTv;
        }
    }
}

/*
 * Fragment base in which onAttach caches the context, the host activity and the fragment itself.
 * onCreateView inflates getLayoutId without attaching it and calls initView before returning the
 * root. Because attach comes before view creation, initView can already use mContext and
 * mActivity.
 */
package com.lanrenia.yyyt.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * @des: 基础Fragment
 */
public abstract class BaseFragment extends Fragment {
    protected Context mContext;
    protected Activity mActivity;
    protected Fragment mFragment;
    protected View mRootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = getActivity();
        mFragment = this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mRootView stays null until the view is created, so subclasses can test it to tell
        // whether initView has run.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initView(mRootView);
        return mRootView;
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View view);
}

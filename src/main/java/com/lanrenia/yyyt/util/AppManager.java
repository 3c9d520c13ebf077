/*
 * Keeps a process-wide singleton stack of activities in the order addActivity was called, and the
 * last one added counts as current. Activities must be registered by the caller. The stack holds
 * strong references until finishActivity or AppExit removes them. Finishing removes an activity
 * from the stack and calls finish only if it is not already finishing.
 */
package com.lanrenia.yyyt.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 管理所有打开的界面（栈），用于关闭其他界面和退出应用
 */
public class AppManager {
    private static AppManager mInstance;

    /**
     * If the same activity is added twice it appears twice, and remove drops only the first
     * occurrence.
     */
    private Stack<Activity> mActivityStack = new Stack<>();

    private AppManager() {
    }

    /**
     * Synchronized lazy creation means concurrent first calls share one instance.
     */
    public static synchronized AppManager getAppManager() {
        if (mInstance == null) {
            mInstance = new AppManager();
        }
        return mInstance;
    }

    public void addActivity(Activity activity) {
        mActivityStack.add(activity);
    }

    /**
     * 当前（最后打开的）界面，没有时为 null
     */
    public Activity currentActivity() {
        return mActivityStack.isEmpty() ? null : mActivityStack.lastElement();
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            mActivityStack.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 关闭除了该类之外的所有界面
     */
    public void finishOtherActivity(Class<?> cls) {
        // Matches are collected first because finishActivity removes from the stack, which would
        // break iteration over it. The class comparison is exact, so subclasses of cls are
        // finished too.
        List<Activity> others = new ArrayList<>();
        for (Activity activity : mActivityStack) {
            if (activity.getClass() != cls) {
                others.add(activity);
            }
        }
        for (Activity activity : others) {
            finishActivity(activity);
        }
    }

    /**
     * 退出应用，关闭所有界面
     */
    public void AppExit(Context context) {
        // The loop works on a copy for the same reason; clear() then drops any leftover entries.
        List<Activity> all = new ArrayList<>(mActivityStack);
        for (Activity activity : all) {
            finishActivity(activity);
        }
        mActivityStack.clear();
    }
}

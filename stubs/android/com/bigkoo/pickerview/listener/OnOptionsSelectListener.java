/*
 * This project's small replacement for the API of com.bigkoo.pickerview (Android-PickerView 4.x),
 * written from the app's call sites: the listener of the submit button.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {

    /** The indices chosen in the three columns; v is the submit view that was tapped. */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}

/*
 * Supplies an action bar title view and receives title and subtitle changes.
 */
package com.selvivia.android.ui.activity.base;

import android.view.View;

public interface TitleActionBarDelegate {
    View getActionBarTitleView();
    void onTitleChanged(String newTitle);
    void onSubTitleChanged(String subtitle);
}

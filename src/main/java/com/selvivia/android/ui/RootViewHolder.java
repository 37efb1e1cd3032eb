/*
 * Gives access to an object's root View.
 */
package com.selvivia.android.ui;

import android.view.View;

public interface RootViewHolder {

    View getRootView();

}

/*
 * Plain support Fragment base for passport screens. It adds no behaviour.
 */
package com.lormebex.sdk.ui.base;

import android.support.v4.app.Fragment;

public class BasePassportFragment extends Fragment{

    private static final String TAG = "Vendor Passort in BasePassportFragment";
}

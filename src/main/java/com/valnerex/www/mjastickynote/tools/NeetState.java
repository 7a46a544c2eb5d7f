/*
 * Exposes baseFun.checkNetWorkStatus under another name; it is true only when an active network is
 * connected.
 */
package com.valnerex.www.mjastickynote.tools;

import android.content.Context;

import com.valnerex.www.mjastickynote.baseFun.baseFun;

public class NeetState {
    public static boolean isNetworkAvailable(Context context) {
        return baseFun.checkNetWorkStatus(context);
    }
}

// Stand-in for Chaquopy (its runtime cannot run outside Android): runs src/main/python with the machine's python3.
package com.chaquo.python.android;

import android.content.Context;

/**
 * Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform: here the platform is the
 * machine's python3 (see com.chaquo.python.Python), so the context is only kept.
 */
public class AndroidPlatform {
    public final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}

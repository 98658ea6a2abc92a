package org.fenmetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.task.TaskRunnable;
import intrinsics.Intrinsics;
import network.InflaterUtils;
import network.NetworkStateSink;
import network.SignalCallback;

/**
 * kind 0 handles fix controller commands with target as a Context. Any other kind reports network
 * type to target as a NetworkStateSink.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object target;

    public NetworkChangeReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override  // BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Object target = this.target;
        switch (kind) {
            case 0:
                // Commands from the fix controller, accepted only with its token.
                Intrinsics.checkNotNullParameter("c", context);
                Intrinsics.checkNotNullParameter("i", intent);
                // A missing token extra never matches a non-null controller token.
                if (Intrinsics.areEqual(intent.getStringExtra("token"), FixController.token)) {
                    String what = intent.getStringExtra("what");
                    if (what != null) {
                        Context targetContext = (Context) target;
                        // "missed" and "wrong" run on a new thread, "remove" runs inline, and any
                        // other value is ignored.
                        switch (what) {
                            case "missed":
                            case "wrong":
                                break;
                            case "remove":
                                FixController.clearHandCovers();
                                return;
                            default:
                                return;
                        }
                        new Thread(new TaskRunnable(this, targetContext, what)).start();
                    }
                }
                return;
            default: {
                // Detects the current network type and reports it to the sink.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                // Stays 0 if there is no ConnectivityManager, if reading the network throws
                // SecurityException, or for an unlisted subtype 20 below API 29.
                int networkType = 0;
                detect:
                {
                    if (connectivityManager != null) {
                        NetworkInfo activeNetworkInfo;
                        try {
                            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        } catch (SecurityException e) {
                            break detect;
                        }
                        // A network that is absent or not connected gives 1.
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            int type = activeNetworkInfo.getType();
                            // Mobile types 0, 4 and 5 fall through to the subtype mapping. Wi-Fi
                            // (1) gives 2, WiMAX (6) 5, Ethernet (9) 7, and anything else 8.
                            if (type != 0) {
                                if (type == 1) {
                                    networkType = 2;
                                    break detect;
                                }
                                if (type != 4 && type != 5) {
                                    if (type != 6) {
                                        if (type != 9) {
                                            networkType = 8;
                                            break detect;
                                        }
                                        networkType = 7;
                                        break detect;
                                    }
                                    networkType = 5;
                                    break detect;
                                }
                            }
                            // Subtypes are TelephonyManager network types, for example 13 is LTE
                            // and 20 is NR. Unknown subtypes give 6.
                            switch (activeNetworkInfo.getSubtype()) {
                                case 1:
                                case 2:
                                    networkType = 3;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    networkType = 4;
                                    break;
                                case 13:
                                    networkType = 5;
                                    break;
                                case 18:
                                    networkType = 2;
                                    break;
                                case 20:
                                    if (InflaterUtils.SDK_INT >= 29) {
                                        networkType = 9;
                                    }
                                    break;
                                default:
                                    networkType = 6;
                                    break;
                            }
                        } else {
                            networkType = 1;
                        }
                    }
                }
                NetworkStateSink sink = (NetworkStateSink) target;
                // On API 31+ a code of 5 is not published here. Only if registering throws is 5
                // published directly.
                if (InflaterUtils.SDK_INT >= 31 && networkType == 5) {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                        SignalCallback signalCallback = new SignalCallback(sink);
                        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), signalCallback);
                        telephonyManager.unregisterTelephonyCallback(signalCallback);
                    } catch (RuntimeException e) {
                        NetworkStateSink.publish(sink, 5);
                    }
                } else {
                    NetworkStateSink.publish(sink, networkType);
                }
                return;
            }
        }
    }
}

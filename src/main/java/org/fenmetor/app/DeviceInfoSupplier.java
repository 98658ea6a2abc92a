package org.fenmetor.app;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import kotlin.ResultKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import collections.CollectionUtils;

/**
 * The selector picks one query. 0 applies FixController and 1 tests HEVC decoding. 2 gives the ROM
 * family, 3 a version label, 4 a maker group. Any other value only touches ShizukuSetup.
 */
public final class DeviceInfoSupplier implements Function0 {
    public final int selector;

    public DeviceInfoSupplier(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        String device = null;
        RomVendor romVendor = RomVendor.COLOROS;
        RomVendor romVendor2 = RomVendor.XIAOMI;
        Unit unit = Unit.INSTANCE;
        boolean z = true;
        switch (this.selector) {
            case 0: {
                FixController fixController = FixController.INSTANCE;
                FixController.updateFixActions();
                return unit;
            }
            case 1: {
                // true when some decoder (not an encoder) handles HEVC
                Object result;
                try {
                    // Passing 0 asks for REGULAR_CODECS, so only codecs meant for normal use are
                    // listed.
                    MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
                    Intrinsics.checkNotNullExpressionValue(codecInfos, "getCodecInfos(...)");
                    int length = codecInfos.length;
                    int i = 0;
                    // The labelled break leaves z true at the first match; running off the end
                    // sets it false.
                    l1: while (true) {
                        if (i >= length) {
                            z = false;
                            break;
                        }
                        MediaCodecInfo mediaCodecInfo = codecInfos[i];
                        if (!mediaCodecInfo.isEncoder()) {
                            String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
                            Intrinsics.checkNotNullExpressionValue(supportedTypes, "getSupportedTypes(...)");
                            for (String str4 : supportedTypes) {
                                // Type names are compared ignoring case, and a null entry never
                                // matches.
                                if (str4 == null ? false : str4.equalsIgnoreCase("video/hevc")) {
                                    break l1;
                                }
                            }
                        }
                        i++;
                    }
                    result = Boolean.valueOf(z);
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                // A Failure result turns into false, so callers only ever see true or false.
                Boolean bool = Boolean.FALSE;
                if (result instanceof Result.Failure) {
                    result = bool;
                }
                return (Boolean) result;
            }
            case 2: {
                // ROM family: MIUI/HyperOS properties first, then maker and brand names
                String str5 = Build.MANUFACTURER + " " + Build.BRAND;
                // Locale.ROOT keeps the lowercasing independent of the device language.
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                // For example, "Xiaomi Redmi" becomes "xiaomi redmi" before the name checks.
                String lowerCase = str5.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                if (SystemHelpers.getSystemProperty("ro.miui.ui.version.name").length() <= 0
                        && SystemHelpers.getSystemProperty("ro.mi.os.version.name").length() <= 0) {
                    List list = CollectionsKt.listOf(new String[]{"xiaomi", "redmi", "poco"});
                    if (!list.isEmpty()) {
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            if (StringsKt.contains(lowerCase, (String) it.next(), false)) {
                                return romVendor2;
                            }
                        }
                    }
                    // The Xiaomi names are tried before this group, so a string matching both
                    // gives XIAOMI.
                    List list2 = CollectionsKt.listOf(new String[]{"oppo", "oneplus", "realme"});
                    if (!list2.isEmpty()) {
                        Iterator it2 = list2.iterator();
                        while (it2.hasNext()) {
                            if (StringsKt.contains(lowerCase, (String) it2.next(), false)) {
                                return romVendor;
                            }
                        }
                    }
                    // Anything unmatched is OTHER, never null.
                    return RomVendor.OTHER;
                }
                return romVendor2;
            }
            case 3: {
                String systemProperty = SystemHelpers.getSystemProperty("ro.miui.ui.version.name");
                // Empty properties become null, so no label is built around an empty version.
                if (systemProperty.length() <= 0) {
                    systemProperty = null;
                }
                // A property value "14" would give "MIUI 14".
                String str6 = systemProperty != null ? "MIUI ".concat(systemProperty) : null;
                String systemProperty2 = SystemHelpers.getSystemProperty("ro.mi.os.version.name");
                if (systemProperty2.length() <= 0) {
                    systemProperty2 = null;
                }
                String str7 = systemProperty2 != null ? "HyperOS ".concat(systemProperty2) : null;
                String systemProperty3 = SystemHelpers.getSystemProperty("ro.build.version.oplusrom");
                if (systemProperty3.length() <= 0) {
                    systemProperty3 = null;
                }
                String str8 = systemProperty3 != null ? "ColorOS ".concat(systemProperty3) : null;
                String systemProperty4 = SystemHelpers.getSystemProperty("ro.build.version.oneui");
                if (systemProperty4.length() <= 0) {
                    systemProperty4 = null;
                }
                String str9 = systemProperty4 != null ? "One UI ".concat(systemProperty4) : null;
                return CollectionUtils.joinToString(CollectionsKt.listOfNotNull(new String[]{str6, str7, str8, str9}), ", ", null, null, null, 62);
            }
            case 4: {
                String str11 = Build.MANUFACTURER + " " + Build.BRAND;
                Locale locale2 = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale2, "ROOT");
                String lowerCase2 = str11.toLowerCase(locale2);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                // The ROM family takes precedence over the names; "asus" falls into the "samsung"
                // group.
                if (SystemHelpers.getHelper() == romVendor2) {
                    device = "xiaomi";
                } else if (SystemHelpers.getHelper() == romVendor) {
                    device = "coloros";
                } else {
                    String manufacturer = "samsung";
                    if (!StringsKt.contains(lowerCase2, "samsung", false) && !StringsKt.contains(lowerCase2, "asus", false)) {
                        manufacturer = "vivo";
                        if (!StringsKt.contains(lowerCase2, "vivo", false) && !StringsKt.contains(lowerCase2, "iqoo", false)) {
                            // These three names share the single result "transsion".
                            List list3 = CollectionsKt.listOf(new String[]{"tecno", "infinix", "itel"});
                            if (!list3.isEmpty()) {
                                Iterator it3 = list3.iterator();
                                while (it3.hasNext()) {
                                    if (StringsKt.contains(lowerCase2, (String) it3.next(), false)) {
                                        return "transsion";
                                    }
                                }
                            }
                            manufacturer = "huawei";
                            if (!StringsKt.contains(lowerCase2, "huawei", false) && !StringsKt.contains(lowerCase2, "honor", false)) {
                                // Nothing matched, so the result is null, and callers must handle
                                // that.
                                return device;
                            }
                        }
                    }
                    device = manufacturer;
                }
                return device;
            }
            default: {
                // Reading this static field forces ShizukuSetup's class initialization
                // before Unit is returned.
                Handler handler = ShizukuSetup.handler;
                return unit;
            }
        }
    }
}

/*
 * Bundles several unrelated device and startup queries into one Kotlin no-argument function, with
 * the branch fixed by the constructor's selector. The codec query scans the platform codec list
 * and turns any thrown error into false. The vendor queries read system properties through
 * SystemHelpers and test substrings of the lower-cased manufacturer and brand. The result is Unit,
 * a Boolean, a RomVendor, a String or null depending on the selector, so callers must cast
 * according to the selector they built.
 */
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


/**
 * The selector picks one query. 0 applies FixController and 1 tests HEVC decoding. 2 gives the ROM
 * family, 3 a version label, 4 a maker group. Any other value only touches ShizukuSetup.
 */
public final class DeviceInfoSupplier implements Function0 {
    /**
     * Fixed at construction, so every invoke call on one instance runs the same branch.
     */
    public final int selector;

    public DeviceInfoSupplier(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        // Stays null in the maker-group branch when no name matches, and that null is what the
        // branch returns.
        String device = null;
        RomVendor colorOs = RomVendor.COLOROS;
        RomVendor xiaomi = RomVendor.XIAOMI;
        Unit unit = Unit.INSTANCE;
        // Starts true and is cleared only when the codec scan runs off the end, so breaking out of
        // the labelled loop early leaves it true.
        boolean found = true;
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
                    // Kind 0 is MediaCodecList.REGULAR_CODECS, so only codecs meant for normal
                    // playback are listed.
                    MediaCodecInfo[] codecInfos = new MediaCodecList(0).getCodecInfos();
                    Intrinsics.checkNotNullExpressionValue(codecInfos, "getCodecInfos(...)");
                    int length = codecInfos.length;
                    int i = 0;
                    // The label lets the inner type loop leave both loops on the first match; for
                    // [encoder, decoder with video/avc and video/hevc] the scan stops at the
                    // second entry with found still true.
                    l1: while (true) {
                        if (i >= length) {
                            found = false;
                            break;
                        }
                        MediaCodecInfo mediaCodecInfo = codecInfos[i];
                        if (!mediaCodecInfo.isEncoder()) {
                            String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
                            Intrinsics.checkNotNullExpressionValue(supportedTypes, "getSupportedTypes(...)");
                            for (String type : supportedTypes) {
                                // MIME types compare ignoring case, so VIDEO/HEVC also counts, and
                                // null entries are skipped.
                                if (type == null ? false : type.equalsIgnoreCase("video/hevc")) {
                                    break l1;
                                }
                            }
                        }
                        i++;
                    }
                    result = Boolean.valueOf(found);
                } catch (Throwable failure) {
                    result = ResultKt.createFailure(failure);
                }
                Boolean bool = Boolean.FALSE;
                if (result instanceof Result.Failure) {
                    result = bool;
                }
                return (Boolean) result;
            }
            case 2: {
                // ROM family: MIUI/HyperOS properties first, then maker and brand names
                String makerAndBrand = Build.MANUFACTURER + " " + Build.BRAND;
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                // Locale.ROOT keeps lower-casing independent of the user's language, so the ASCII
                // substrings below match the same way on every locale.
                String lowerCase = makerAndBrand.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                // Both properties must be empty to fall through; if either is set, the branch
                // returns XIAOMI at its end whatever maker is reported.
                if (SystemHelpers.getSystemProperty("ro.miui.ui.version.name").length() <= 0
                        && SystemHelpers.getSystemProperty("ro.mi.os.version.name").length() <= 0) {
                    List xiaomiNames = CollectionsKt.listOf(new String[]{"xiaomi", "redmi", "poco"});
                    if (!xiaomiNames.isEmpty()) {
                        Iterator xiaomiIt = xiaomiNames.iterator();
                        while (xiaomiIt.hasNext()) {
                            // These are plain substring tests, so "xiaomi poco" matches. Xiaomi
                            // names are checked before ColorOS names, so text containing both
                            // kinds resolves to XIAOMI.
                            if (StringsKt.contains(lowerCase, (String) xiaomiIt.next(), false)) {
                                return xiaomi;
                            }
                        }
                    }
                    List colorOsNames = CollectionsKt.listOf(new String[]{"oppo", "oneplus", "realme"});
                    if (!colorOsNames.isEmpty()) {
                        Iterator colorOsIt = colorOsNames.iterator();
                        while (colorOsIt.hasNext()) {
                            if (StringsKt.contains(lowerCase, (String) colorOsIt.next(), false)) {
                                return colorOs;
                            }
                        }
                    }
                    // Reached when no property and no listed name matches, as for "samsung
                    // samsung".
                    return RomVendor.OTHER;
                }
                return xiaomi;
            }
            case 3: {
                // Each property that reads empty becomes null and is dropped by listOfNotNull, so
                // only present systems appear, in the order MIUI, HyperOS, ColorOS, One UI. With
                // only the ColorOS property set to "14" the result is "ColorOS 14", and with none
                // set it is an empty string.
                String miuiVersion = SystemHelpers.getSystemProperty("ro.miuiLabel.ui.version.name");
                if (miuiVersion.length() <= 0) {
                    miuiVersion = null;
                }
                String miuiLabel = miuiVersion != null ? "MIUI ".concat(miuiVersion) : null;
                String hyperOsVersion = SystemHelpers.getSystemProperty("ro.mi.os.version.name");
                if (hyperOsVersion.length() <= 0) {
                    hyperOsVersion = null;
                }
                String hyperOsLabel = hyperOsVersion != null ? "HyperOS ".concat(hyperOsVersion) : null;
                String colorOsVersion = SystemHelpers.getSystemProperty("ro.build.version.oplusrom");
                if (colorOsVersion.length() <= 0) {
                    colorOsVersion = null;
                }
                String colorOsLabel = colorOsVersion != null ? "ColorOS ".concat(colorOsVersion) : null;
                String oneUiVersion = SystemHelpers.getSystemProperty("ro.build.version.oneui");
                if (oneUiVersion.length() <= 0) {
                    oneUiVersion = null;
                }
                String oneUiLabel = oneUiVersion != null ? "One UI ".concat(oneUiVersion) : null;
                return String.join(", ", CollectionsKt.listOfNotNull(new String[]{miuiLabel, hyperOsLabel, colorOsLabel, oneUiLabel}));
            }
            case 4: {
                String makerAndBrand2 = Build.MANUFACTURER + " " + Build.BRAND;
                Locale locale2 = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale2, "ROOT");
                String lowerCase2 = makerAndBrand2.toLowerCase(locale2);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                // The ROM family from SystemHelpers takes precedence over the maker and brand
                // text; it is queried once for each comparison.
                if (SystemHelpers.getRomVendor() == xiaomi) {
                    device = "xiaomi";
                } else if (SystemHelpers.getRomVendor() == colorOs) {
                    device = "coloros";
                } else {
                    // Each label is assigned before its test, so a matching pair skips the nested
                    // ifs and that pending label is stored. For "asus asus" the first test matches
                    // and the result is "samsung".
                    String manufacturer = "samsung";
                    if (!StringsKt.contains(lowerCase2, "samsung", false) && !StringsKt.contains(lowerCase2, "asus", false)) {
                        manufacturer = "vivo";
                        if (!StringsKt.contains(lowerCase2, "vivo", false) && !StringsKt.contains(lowerCase2, "iqoo", false)) {
                            List transsionNames = CollectionsKt.listOf(new String[]{"tecno", "infinix", "itel"});
                            if (!transsionNames.isEmpty()) {
                                Iterator transsionIt = transsionNames.iterator();
                                while (transsionIt.hasNext()) {
                                    if (StringsKt.contains(lowerCase2, (String) transsionIt.next(), false)) {
                                        // Returns directly because these three names are matched
                                        // by a loop, not by one combined condition.
                                        return "transsion";
                                    }
                                }
                            }
                            manufacturer = "huawei";
                            if (!StringsKt.contains(lowerCase2, "huawei", false) && !StringsKt.contains(lowerCase2, "honor", false)) {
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

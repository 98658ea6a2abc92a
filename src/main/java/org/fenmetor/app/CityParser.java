package org.fenmetor.app;

import adb.pairing.PairingFunction;
import collections.CollectionUtils;
import strings.StringUtil;
import text.StringChecks;

import java.text.Normalizer;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

public abstract class CityParser {

    // Header column -> key of the city's name map.
    public static final Object cityAliases = MapsKt.mapOf(new Pair("en_name", "en"), new Pair("ar_name", "ar"), new Pair("ur_name", "ur"), new Pair("fa_name", "fa"), new Pair("id_name", "id"), new Pair("ms_name", "ms"), new Pair("tr_name", "tr"), new Pair("fr_name", "fr"), new Pair("de_name", "de"));

    public static String normalizeArabic(String text) {
        Intrinsics.checkNotNullParameter(text, "");
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        String lowerCase = text.toLowerCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String replace = lowerCase.replace('\u0131', 'i');
        Intrinsics.checkNotNullExpressionValue(replace, "replace(...)");
        String normalize = Normalizer.normalize(replace, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(normalize.length());
        int length = normalize.length();
        for (int i = 0; i < length; i++) {
            char charAt = normalize.charAt(i);
            if (Character.getType(charAt) != 6 && charAt != 1600) {
                if (StringsKt.contains("\u0622\u0623\u0625\u0671", charAt, false)) {
                    sb.append((char) 1575);
                } else if (charAt == 1577) {
                    sb.append((char) 1607);
                } else if (charAt != 1609 && charAt != 1740) {
                    if (charAt == 1574) {
                        sb.append((char) 1610);
                    } else if (charAt == 1705) {
                        sb.append((char) 1603);
                    } else if (charAt == 1572) {
                        sb.append((char) 1608);
                    } else if (charAt == '-' || charAt == '\'' || charAt == 8217) {
                        sb.append(' ');
                    } else {
                        sb.append(charAt);
                    }
                } else {
                    sb.append((char) 1610);
                }
            }
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        Pattern compile = Pattern.compile("\\s+");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        String replaceAll = compile.matcher(sb2).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        return StringsKt.trim(replaceAll).toString();
    }

    public static List parseCities(String tsv) {
        Sequence lines = StringsKt.lineSequence(tsv);
        PairingFunction filter = new PairingFunction(5);
        List rows = SequencesKt.toList(SequencesKt.filter(lines, filter));
        if (rows.isEmpty()) {
            return EmptyList.INSTANCE;
        }

        Iterable header = StringUtil.split((CharSequence) CollectionsKt.first(rows), new char[]{'\t'});
        ArrayList arrayList = new ArrayList(CollectionUtils.collectionSizeOrDefault(header));
        Iterator it = header.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim((String) it.next()).toString());
        }
        int idColumn = columnIndex("id", arrayList);
        int ccColumn = columnIndex("cc", arrayList);
        int latColumn = columnIndex("lat", arrayList);
        int lonColumn = columnIndex("lon", arrayList);
        int zoneColumn = columnIndex("tz", arrayList);
        Object aliases = cityAliases;
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = ((Map) aliases).entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it2.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            int indexOf = arrayList.indexOf(key);
            if (indexOf >= 0) {
                arrayList2.add(new Pair(value, Integer.valueOf(indexOf)));
            }
        }
        Iterable dataRows = CollectionsKt.drop(rows, 1);
        ArrayList arrayList3 = new ArrayList(CollectionUtils.collectionSizeOrDefault(dataRows));
        Iterator it3 = dataRows.iterator();
        while (it3.hasNext()) {
            List fields = StringUtil.split((String) it3.next(), new char[]{'\t'});
            String str = (String) fields.get(idColumn);
            String str2 = (String) fields.get(ccColumn);
            double parseDouble = Double.parseDouble((String) fields.get(latColumn));
            double parseDouble2 = Double.parseDouble((String) fields.get(lonColumn));
            String str3 = (String) fields.get(zoneColumn);
            int capacity = MapsKt.mapCapacity(CollectionUtils.collectionSizeOrDefault(arrayList2));
            if (capacity < 16) {
                capacity = 16;
            }
            LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
            Iterator it4 = arrayList2.iterator();
            while (it4.hasNext()) {
                Pair pair = (Pair) it4.next();
                String str4 = (String) pair.getFirst();
                int intValue = ((Number) pair.getSecond()).intValue();
                String str5 = (String) (intValue >= 0 && intValue < fields.size() ? fields.get(intValue) : null);
                String str6;
                if (str5 == null || (str6 = StringsKt.trim(str5).toString()) == null) {
                    str6 = "";
                }
                linkedHashMap.put(str4, str6);
            }
            arrayList3.add(new City(str, str2, parseDouble, parseDouble2, str3, linkedHashMap));
        }
        return arrayList3;
    }

    public static final int columnIndex(String str, ArrayList arrayList) {
        int indexOf = arrayList.indexOf(str);
        if (indexOf < 0) {
            String str2 = "cities.tsv: no column ".concat(str);
            throw new IllegalArgumentException(str2.toString());
        }
        return indexOf;
    }

    public static Place resolveLocation(String str, List list) {

        if (StringChecks.startsWith(str, "custom:")) {
            // "custom:lat,lon,zone"
            List parts = StringUtil.split(StringsKt.removePrefix(str, "custom:"), new char[]{','});
            if (parts.size() != 3) {
                return null;
            }
            Double latValue = StringsKt.toDoubleOrNull(StringsKt.trim((String) parts.get(0)).toString());
            if (latValue != null) {
                double lat = latValue.doubleValue();
                if (!(-90.0d <= lat) || !(lat <= 90.0d)) {
                    latValue = null;
                }
                if (latValue != null) {
                    double doubleValue = latValue;
                    Double lonValue = StringsKt.toDoubleOrNull(StringsKt.trim((String) parts.get(1)).toString());
                    if (lonValue != null) {
                        double lon = lonValue.doubleValue();
                        if (!(-180.0d <= lon) || !(lon <= 180.0d)) {
                            lonValue = null;
                        }
                        if (lonValue != null) {
                            double doubleValue2 = lonValue;
                            Object obj;
                            try {
                                obj = ZoneId.of(StringsKt.trim((String) parts.get(2)).toString());
                            } catch (Throwable th) {
                                obj = kotlin.ResultKt.createFailure(th);
                            }
                            ZoneId zoneId = (ZoneId) (obj instanceof kotlin.Result.Failure ? null : obj);
                            if (zoneId == null) {
                                return null;
                            }
                            return new Place(str, null, doubleValue, doubleValue2, zoneId);
                        }
                    }
                }
            }
            return null;
        }

        Iterator it = list.iterator();
        Object obj;
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (Intrinsics.areEqual(((City) obj).id, str)) {
                break;
            }
        }
        City registry = (City) obj;
        if (registry == null) {
            return null;
        }
        Object obj3;
        try {
            obj3 = ZoneId.of(registry.timeZone);
        } catch (Throwable th) {
            obj3 = kotlin.ResultKt.createFailure(th);
        }
        ZoneId zoneId2 = (ZoneId) (obj3 instanceof kotlin.Result.Failure ? null : obj3);
        if (zoneId2 == null) {
            return null;
        }
        return new Place(str, registry, registry.latitude, registry.longitude, zoneId2);
    }

    public static int methodForCountry(String str) {
        Intrinsics.checkNotNullParameter(str, "cc");
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        String upperCase = str.toUpperCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        switch (upperCase) {
            case "CA":
            case "US":
                return 1;
            case "SG":
            case "BN":
                return 9;
            case "AE":
                return 15;
            case "AF":
            case "BD":
            case "IN":
            case "PK":
                return 4;
            case "BH":
            case "OM":
                return 6;
            case "IR":
                return 5;
            case "KW":
                return 7;
            case "QA":
                return 8;
            case "SA":
            case "YE":
                return 3;
            case "TR":
                return 10;
            case "EG":
            case "IQ":
            case "JO":
            case "LB":
            case "LY":
            case "PS":
            case "SD":
            case "SS":
            case "SY":
                return 2;
            case "FR":
                return 11;
            case "MA":
                return 12;
            case "ID":
                return 13;
            case "MY":
                return 14;
            default:
                return 0;
        }
    }
}

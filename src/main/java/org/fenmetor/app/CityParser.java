/*
 * Loads a tab-separated city table into City records, resolves a saved location id into a Place,
 * folds names for matching and maps a country code to an integer. parseCities takes the first line
 * its filter keeps as the header and finds the five required columns and whichever nameColumns
 * entries exist. It then builds one City from each later kept line. resolveLocation accepts either
 * a custom coordinate id or the id of a City in that parsed list. normalizeArabic gives the folded
 * text that CityOrderComparator sorts names by.
 */
package org.fenmetor.app;

import adb.pairing.PairingFunction;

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
    public static final Object nameColumns = MapsKt.mapOf(new Pair("en_name", "en"), new Pair("ar_name", "ar"), new Pair("ur_name", "ur"), new Pair("fa_name", "fa"), new Pair("id_name", "id"), new Pair("ms_name", "ms"), new Pair("tr_name", "tr"), new Pair("fr_name", "fr"), new Pair("de_name", "de"));

    /**
     * Folds text for comparison. It lower-cases, turns one non-ASCII letter into ASCII i, splits
     * letters under NFD and drops every non-spacing mark and char 1600. It then maps several
     * letter variants onto one code point each, turns hyphens and apostrophes into spaces,
     * collapses whitespace and trims. For example, "Saint-Étienne" becomes "saint etienne", and
     * empty input returns empty.
     */
    public static String normalizeArabic(String text) {
        Intrinsics.checkNotNullParameter(text, "");
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        String lowerCase = text.toLowerCase(ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String dotless = lowerCase.replace('\u0131', 'i');
        Intrinsics.checkNotNullExpressionValue(dotless, "replace(...)");
        // NFD runs after lower-casing, so accented letters split into a base letter plus marks
        // that the loop below drops.
        String decomposed = Normalizer.normalize(dotless, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(decomposed.length());
        int length = decomposed.length();
        for (int i = 0; i < length; i++) {
            char ch = decomposed.charAt(i);
            // Marks and char 1600 are skipped entirely, so they add neither a character nor a
            // space.
            if (Character.getType(ch) != Character.NON_SPACING_MARK && ch != 1600) {
                // Each of the four characters in this literal is written as char 1575; contains
                // with ignoreCase false matches exact chars only.
                if (StringsKt.contains("\u0622\u0623\u0625\u0671", ch, false)) {
                    sb.append((char) 1575);
                } else if (ch == 1577) {
                    sb.append((char) 1607);
                } else if (ch != 1609 && ch != 1740) {
                    if (ch == 1574) {
                        sb.append((char) 1610);
                    } else if (ch == 1705) {
                        sb.append((char) 1603);
                    } else if (ch == 1572) {
                        sb.append((char) 1608);
                    } else if (ch == '-' || ch == '\'' || ch == 8217) {
                        sb.append(' ');
                    } else {
                        sb.append(ch);
                    }
                } else {
                    sb.append((char) 1610);
                }
            }
        }
        String folded = sb.toString();
        Intrinsics.checkNotNullExpressionValue(folded, "toString(...)");
        Pattern spaces = Pattern.compile("\\s+");
        Intrinsics.checkNotNullExpressionValue(spaces, "compile(...)");
        // Runs of spaces left by the replacements collapse to one; for example, "a--b" becomes "a
        // b" and then "a b".
        String collapsed = spaces.matcher(folded).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
        return StringsKt.trim(collapsed).toString();
    }

    /**
     * There is no per-row recovery: one bad row fails the whole load. A non-numeric lat or lon
     * throws NumberFormatException, and a row too short for a required column throws
     * IndexOutOfBoundsException.
     */
    public static List parseCities(String tsv) {
        Sequence lines = StringsKt.lineSequence(tsv);
        PairingFunction filter = new PairingFunction(5);
        // Only lines the PairingFunction(5) filter accepts take part, header included; if it keeps
        // none, the result is an empty list.
        List rows = SequencesKt.toList(SequencesKt.filter(lines, filter));
        if (rows.isEmpty()) {
            return EmptyList.INSTANCE;
        }

        // The header cells are trimmed, so stray spaces around a name like lat still match.
        Iterable header = StringsKt.split((CharSequence) CollectionsKt.first(rows), new char[]{'\t'}, false, 0);
        ArrayList columns = new ArrayList(CollectionsKt.collectionSizeOrDefault(header, 10));
        Iterator it = header.iterator();
        while (it.hasNext()) {
            columns.add(StringsKt.trim((String) it.next()).toString());
        }
        // Any of the five required columns missing from the header aborts the parse with
        // IllegalArgumentException.
        int idColumn = columnIndex("id", columns);
        int ccColumn = columnIndex("cc", columns);
        int latColumn = columnIndex("lat", columns);
        int lonColumn = columnIndex("lon", columns);
        int zoneColumn = columnIndex("tz", columns);
        Object aliases = nameColumns;
        // Name columns are optional: only those present become (language key, column index) pairs,
        // in nameColumns order. For example, a header with en_name at index 5 gives the pair (en,
        // 5).
        ArrayList nameIndexes = new ArrayList();
        Iterator aliasIt = ((Map) aliases).entrySet().iterator();
        while (aliasIt.hasNext()) {
            Map.Entry entry = (Map.Entry) aliasIt.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            int index = columns.indexOf(key);
            if (index >= 0) {
                nameIndexes.add(new Pair(value, Integer.valueOf(index)));
            }
        }
        // Each kept line after the header becomes one City, with no check that its field count
        // matches the header.
        Iterable dataRows = CollectionsKt.drop(rows, 1);
        ArrayList cities = new ArrayList(CollectionsKt.collectionSizeOrDefault(dataRows, 10));
        Iterator rowIt = dataRows.iterator();
        while (rowIt.hasNext()) {
            List fields = StringsKt.split((String) rowIt.next(), new char[]{'\t'}, false, 0);
            // The id, cc and tz cells are used as they stand, without the trimming the name cells
            // get.
            String id = (String) fields.get(idColumn);
            String countryCode = (String) fields.get(ccColumn);
            double lat = Double.parseDouble((String) fields.get(latColumn));
            double lon = Double.parseDouble((String) fields.get(lonColumn));
            String zone = (String) fields.get(zoneColumn);
            // Sizes the map for the number of name columns, with a floor of 16.
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(nameIndexes, 10));
            if (capacity < 16) {
                capacity = 16;
            }
            LinkedHashMap names = new LinkedHashMap(capacity);
            Iterator nameIt = nameIndexes.iterator();
            while (nameIt.hasNext()) {
                Pair pair = (Pair) nameIt.next();
                String language = (String) pair.getFirst();
                int column = ((Number) pair.getSecond()).intValue();
                // A name column past the end of a short row gives null and then an empty name.
                // Every City map therefore has a key for each name column in the header; for
                // example, a five-field row gets "" for en_name at index 5.
                String cell = (String) (column >= 0 && column < fields.size() ? fields.get(column) : null);
                String name;
                if (cell == null || (name = StringsKt.trim(cell).toString()) == null) {
                    name = "";
                }
                names.put(language, name);
            }
            cities.add(new City(id, countryCode, lat, lon, zone, names));
        }
        return cities;
    }

    /**
     * Returns the column's index in the trimmed header, or throws IllegalArgumentException naming
     * the column, as in "cities.tsv: no column tz".
     */
    public static final int columnIndex(String name, ArrayList columns) {
        int index = columns.indexOf(name);
        if (index < 0) {
            String message = "cities.tsv: no column ".concat(name);
            throw new IllegalArgumentException(message.toString());
        }
        return index;
    }

    /**
     * Returns null for an unknown id, a malformed custom id or an invalid zone; failures from
     * ZoneId.of are caught rather than thrown.
     */
    public static Place resolveLocation(String id, List cities) {

        // Custom ids carry their own coordinates and zone, resolve without the city list, and
        // yield a Place with a null City.
        if (id.startsWith("custom:")) {
            // "custom:lat,lon,zone"
            List parts = StringsKt.split(StringsKt.removePrefix(id, "custom:"), new char[]{','}, false, 0);
            // Exactly three comma-separated parts are required, so "custom:1,2", or a zone
            // containing a comma, gives null.
            if (parts.size() != 3) {
                return null;
            }
            Double latValue = StringsKt.toDoubleOrNull(StringsKt.trim((String) parts.get(0)).toString());
            if (latValue != null) {
                double lat = latValue.doubleValue();
                // The negated range test also rejects NaN, because every comparison with NaN is
                // false. For example, "custom:95,0,UTC" gives null because 95 exceeds 90.
                if (!(-90.0d <= lat) || !(lat <= 90.0d)) {
                    latValue = null;
                }
                if (latValue != null) {
                    double latitude = latValue;
                    Double lonValue = StringsKt.toDoubleOrNull(StringsKt.trim((String) parts.get(1)).toString());
                    if (lonValue != null) {
                        double lon = lonValue.doubleValue();
                        if (!(-180.0d <= lon) || !(lon <= 180.0d)) {
                            lonValue = null;
                        }
                        if (lonValue != null) {
                            double longitude = lonValue;
                            Object zoneResult;
                            try {
                                // Any Throwable from ZoneId.of, such as one for an unknown region
                                // id, becomes a failure value and then null.
                                zoneResult = ZoneId.of(StringsKt.trim((String) parts.get(2)).toString());
                            } catch (Throwable e) {
                                zoneResult = kotlin.ResultKt.createFailure(e);
                            }
                            ZoneId zoneId = (ZoneId) (zoneResult instanceof kotlin.Result.Failure ? null : zoneResult);
                            if (zoneId == null) {
                                return null;
                            }
                            return new Place(id, null, latitude, longitude, zoneId);
                        }
                    }
                }
            }
            return null;
        }

        // A linear search finds the first City whose id equals the given id; with duplicate ids,
        // the earliest entry wins.
        Iterator it = cities.iterator();
        Object found;
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = it.next();
            if (Intrinsics.areEqual(((City) found).id, id)) {
                break;
            }
        }
        City registry = (City) found;
        if (registry == null) {
            return null;
        }
        Object zoneResult;
        try {
            // A City whose stored zone string fails ZoneId.of resolves to null instead of
            // throwing.
            zoneResult = ZoneId.of(registry.timeZone);
        } catch (Throwable e) {
            zoneResult = kotlin.ResultKt.createFailure(e);
        }
        ZoneId zone = (ZoneId) (zoneResult instanceof kotlin.Result.Failure ? null : zoneResult);
        if (zone == null) {
            return null;
        }
        return new Place(id, registry, registry.latitude, registry.longitude, zone);
    }

    /**
     * The code is upper-cased with the root locale, so "sa" and "SA" match. Several codes share
     * one value, and any code not listed gives 0.
     */
    public static int methodForCountry(String countryCode) {
        Intrinsics.checkNotNullParameter(countryCode, "cc");
        Locale ROOT = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
        String upperCase = countryCode.toUpperCase(ROOT);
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

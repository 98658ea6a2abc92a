/*
 * Checks CityParser on the shipped cities.tsv asset and on small inline tables: resolving city ids
 * and "custom:" places, refusing a bad header or line, ordering search hits, and normalizing names
 * before they are compared.
 */
package org.fenmetor.app;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.junit.Test;

public class CityParserTest {
    static List<City> shipped() throws Exception {
        // The path is relative, so the tests must run from the module folder.
        return CityParser.parseCities(Files.readString(Path.of("src/main/assets/cities.tsv")));
    }

    @Test
    public void shippedCityAndCustomPlaceResolve() throws Exception {
        Place mecca = CityParser.resolveLocation("mecca", shipped());
        assertEquals(21.4225, mecca.latitude, 1e-9);
        assertEquals(39.8262, mecca.longitude, 1e-9);
        assertEquals(ZoneId.of("Asia/Riyadh"), mecca.zone);
        assertEquals("مكة المكرمة", mecca.labelFor("ar"));
        assertEquals("Makkah", mecca.labelFor("ms"));
        assertEquals("Riyadh", CityParser.resolveLocation("riyadh", shipped()).labelFor("id"));

        // A "custom:lat,lon,zone" id needs no city list and yields a place with no registry.
        Place custom = CityParser.resolveLocation("custom:51.5,-0.12,Europe/London", List.of());
        assertNull(custom.registry);
        assertEquals(-0.12, custom.longitude, 1e-9);
        assertEquals(ZoneId.of("Europe/London"), custom.zone);
        // Latitude 91 is out of range, an unknown zone or a missing zone field fails, and an
        // unknown city id gives null too.
        assertNull(CityParser.resolveLocation("custom:91,0,UTC", List.of()));
        assertNull(CityParser.resolveLocation("custom:1,2,Nowhere/Else", List.of()));
        assertNull(CityParser.resolveLocation("custom:1,2", List.of()));
        assertNull(CityParser.resolveLocation("atlantis", shipped()));
    }

    @Test
    public void badColumnOrLineIsRefused() {
        // The comment line and the blank line are skipped before the header.
        String head = "# comment\n\nid\tcc\tlat\tlon\ttz\ten_name\n";
        assertEquals(1, CityParser.parseCities(head + "x\tXX\t1\t2\tUTC\tX\n").size());
        assertThrows(IllegalArgumentException.class,
                () -> CityParser.parseCities("id\tcc\tlat\tlon\tzone\ten_name\nx\tXX\t1\t2\tUTC\tX\n"));
        assertThrows(NumberFormatException.class, () -> CityParser.parseCities(head + "x\tXX\tnorth\t2\tUTC\tX\n"));
        // Spaces instead of tabs leave one field, so reading the second column runs past the end.
        assertThrows(IndexOutOfBoundsException.class, () -> CityParser.parseCities(head + "x XX 1 2 UTC X\n"));
    }

    @Test
    public void searchHitsSortByRankThenZoneThenName() throws Exception {
        List<City> all = shipped();
        List<Pair> hits = new ArrayList<>();
        for (String id : new String[]{"riyadh", "cairo", "medina", "mecca"}) {
            City r = all.stream().filter(c -> c.id.equals(id)).findFirst().get();
            hits.add(new Pair(r, id.equals("riyadh") ? 0 : 1));
        }
        // The inner comparator decides first, by each Pair's second value; only riyadh has rank 0,
        // so the other three fall through to the zone and then to the Arabic label.
        hits.sort(new CityOrderComparator(new CityOrderComparator(new RankComparator(), "Africa/Cairo", 0), "ar", 1));
        List<String> order = new ArrayList<>();
        for (Pair hit : hits) order.add(((City) hit.getFirst()).id);
        // Rank 0 first; then Cairo's zone; then by Arabic name ("المدينة" before "مكة").
        assertEquals(List.of("riyadh", "cairo", "medina", "mecca"), order);
        // Outer spaces are trimmed and alef wasla compares as plain alef.
        assertEquals(CityParser.normalizeArabic("اسطنبول"), CityParser.normalizeArabic(" ٱسطنبول "));
        // Text is lowercased and a run of spaces and tabs becomes one space.
        assertEquals("new york", CityParser.normalizeArabic("New \t York"));
    }
}

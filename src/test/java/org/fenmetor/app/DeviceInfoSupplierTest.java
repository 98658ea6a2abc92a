/*
 * Sets Build's manufacturer and brand, then asks DeviceInfoSupplier for one value picked by a
 * selector. Selector 2 gives a RomVendor, and selector 4 gives a maker-group name used for setup
 * hints, or null when the pair belongs to no group. The second test also checks how
 * SystemHelpers.isPermissionDenial reads a message.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoSupplierTest {
    /**
     * Sets both Build fields before each call, so every result depends only on the pair passed in.
     */
    private static Object query(int selector, String maker, String brand) {
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setBrand(brand);
        return new DeviceInfoSupplier(selector).invoke();
    }

    @Test
    public void romFamilyFromMakerAndBrand() {
        assertEquals(RomVendor.XIAOMI, query(2, "Xiaomi", "Redmi"));
        assertEquals(RomVendor.COLOROS, query(2, "OnePlus", "OnePlus"));
        assertEquals(RomVendor.OTHER, query(2, "Google", "google"));
    }

    @Test
    public void makerGroupForTheSetupHints() {
        // The ROM family is resolved once; here it is OTHER.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        assertEquals(RomVendor.OTHER, SystemHelpers.getRomVendor());
        // Selector 4 can place one maker under another group's name, and an upper-case maker or a
        // long legal name still lands in a group.
        assertEquals("samsung", query(4, "asus", "asus"));
        assertEquals("vivo", query(4, "vivo", "iQOO"));
        assertEquals("transsion", query(4, "TECNO MOBILE LIMITED", "TECNO"));
        assertEquals("huawei", query(4, "HONOR", "HONOR"));
        assertNull(query(4, "Google", "google"));
        // A message carrying a SecurityException permission denial matches, while a plain
        // key=value line does not.
        assertTrue(SystemHelpers.isPermissionDenial("java.lang.SecurityException: Permission denial"));
        assertFalse(SystemHelpers.isPermissionDenial("x=0"));
    }
}

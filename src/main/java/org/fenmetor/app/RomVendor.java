/*
 * Device vendor families the app tells apart, with OTHER covering the rest.
 */
package org.fenmetor.app;

public enum RomVendor {
    XIAOMI,
    COLOROS,
    OTHER
}

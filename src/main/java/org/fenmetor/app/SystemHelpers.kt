package org.fenmetor.app

object SystemHelpers {

    /**
     * Resolved once, on first use. A null result is kept as well and never resolved again.
     */
    @JvmStatic
    val romVendor: RomVendor? by lazy<RomVendor?> { DeviceInfoSupplier(2).invoke() as RomVendor }

    /** The maker group (xiaomi, coloros, samsung, vivo, transsion, huawei) or null. */
    @JvmField
    val makerGroup: Lazy<String?> = lazy { DeviceInfoSupplier(4).invoke() as String? }

    /** Reads a system property through reflection; empty when it cannot be read. */
    @JvmStatic
    fun getSystemProperty(name: String): String = try {
        // Any Throwable, including a missing class or method, gives the empty string.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String
    } catch (error: Throwable) {
        ""
    }

    /** True when the text holds one of the markers of a refused permission. */
    @JvmStatic
    fun isPermissionDenial(log: String): Boolean = listOf(
        "GRANT_RUNTIME_PERMISSIONS", "SecurityException", "Neither user 2000", "not allowed",
        "Permission denial"
    ).any { log.contains(it, ignoreCase = true) }

}

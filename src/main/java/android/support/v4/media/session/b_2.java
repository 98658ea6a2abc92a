package android.support.v4.media.session;

// The app's own helpers.
public final class b_2 {
    /**
     * The status pill of the blur overlay (draw mode 2): 240 dp wide at most, 32 dp high,
     * centred 40 dp below the top of bounds, clear of the status bar.
     */
    public static android.graphics.Rect a(android.graphics.Rect bounds, float density) {
        int width = Math.min((int) (240 * density), bounds.width());
        int top = bounds.top + (int) (40 * density);
        int left = bounds.centerX() - width / 2;
        return new android.graphics.Rect(left, top, left + width, top + (int) (32 * density));
    }

    /** Helper mode is on but the cover helper is not running, so the originals cannot be muted through it. */
    public static boolean D(android.content.Context ctx) {
        return org.fenmetor.app.CoverSupport.isHelperModeOn(ctx) && !org.fenmetor.app.CoverSupport.isHelperRunning();
    }

    /** Setup is done for muting the originals: DUMP is granted, or the cover helper does it. */
    public static boolean R(android.content.Context ctx) {
        return app.util.AppUtils.hasDumpPermission(ctx) || org.fenmetor.app.CoverSupport.isHelperModeOn(ctx);
    }

    /** The string shown under the wireless setup title for this phase and note. */
    public static int bodyResource(android.content.Context ctx, adb.pairing.PairingPhase phase, adb.pairing.PairingStatus note, String detail) {
        switch (phase) {
            case PAIRING:
            case CONNECTING:
                return org.fenmetor.app.R.string.wsetup_body_connecting;
            case DONE:
                return note == adb.pairing.PairingStatus.VIA_HELPER ? org.fenmetor.app.R.string.wsetup_body_done_helper : org.fenmetor.app.R.string.wsetup_body_done;
            case FAILED:
                switch (note) {
                    case PAIRING_FAILED: return org.fenmetor.app.R.string.wsetup_body_pairing_failed;
                    case NOT_PAIRED: return org.fenmetor.app.R.string.wsetup_body_not_paired;
                    case CONNECT_FAILED: return org.fenmetor.app.R.string.wsetup_body_connect_failed;
                    case TIMEOUT: return org.fenmetor.app.R.string.wsetup_body_timeout;
                    case GRANT_FAILED:
                        if (detail != null && org.fenmetor.app.SystemHelpers.isPermissionDenial(detail)) {
                            if (org.fenmetor.app.SystemHelpers.getHelper() == org.fenmetor.app.RomVendor.XIAOMI) return org.fenmetor.app.R.string.wsetup_body_refused_xiaomi;
                            if (org.fenmetor.app.SystemHelpers.getHelper() == org.fenmetor.app.RomVendor.COLOROS) return org.fenmetor.app.R.string.wsetup_body_refused_coloros;
                        }
                        return org.fenmetor.app.R.string.wsetup_body_grant_failed;
                    default: return org.fenmetor.app.R.string.wsetup_body_failed;
                }
            default:
                switch (note) {
                    case OPEN_PAIRING_DIALOG: return org.fenmetor.app.R.string.wsetup_body_open_dialog;
                    case ENTER_CODE: return org.fenmetor.app.R.string.wsetup_body_enter_code;
                    case CODE_WAITING_FOR_DIALOG: return org.fenmetor.app.R.string.wsetup_body_code_waiting;
                    case WRONG_CODE: return org.fenmetor.app.R.string.wsetup_body_wrong_code;
                    case WAITING_FOR_CONNECT_PORT: return org.fenmetor.app.R.string.wsetup_body_connect_port;
                    default: return org.fenmetor.app.R.string.wsetup_body_waiting;
                }
        }
    }

    /** The setup guide's pictures by name: raw resource ids for the setup screen's guidePicture. */
    public static java.util.Map<String, Integer> guideImageMap() {
        return org.fenmetor.app.SetupGuideActivity.imagesByKey;
    }

    /** The diagnostics text the setup screen shares: this device, the filter and blur state, the last setup run. */
    public static String buildReport(android.content.Context ctx) {
        StringBuilder report = new StringBuilder("Waaiya 0.2.12\n");
        report.append("Device: ").append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL)
                .append(", Android ").append(android.os.Build.VERSION.RELEASE).append(" (SDK ").append(android.os.Build.VERSION.SDK_INT)
                .append("), ROM ").append(org.fenmetor.app.SystemHelpers.getHelper()).append(' ').append(org.fenmetor.app.SystemHelpers.romName.getValue()).append('\n');
        report.append("Filter: ").append(org.fenmetor.app.FilterService.state).append(", latency ").append(org.fenmetor.app.FilterService.latencyMs)
                .append(" ms, muting ").append(org.fenmetor.app.FilterService.permission).append('\n');
        // The stats carry the muter's own snapshot (StatusInfo).
        report.append("Stats: ").append(org.fenmetor.app.FilterService.stats).append('\n');
        report.append("Blur: ").append(org.fenmetor.app.ScreenBlur.overlayState).append(", ").append(org.fenmetor.app.ScreenBlur.lastStatus).append('\n');
        report.append("Helper: mode ").append(org.fenmetor.app.CoverSupport.isHelperModeOn(ctx)).append(", running ").append(org.fenmetor.app.CoverSupport.isHelperRunning()).append('\n');
        report.append("Granted:");
        for (String permission : new String[] {"RECORD_AUDIO", "POST_NOTIFICATIONS", "DUMP", "WRITE_SECURE_SETTINGS"}) {
            report.append(' ').append(permission).append('=').append(ctx.checkSelfPermission("android.permission." + permission) == 0);
        }
        android.content.SharedPreferences log = ctx.getSharedPreferences("setup_log", 0);
        report.append("\nLast setup: ").append(log.getString("route", "none")).append(" at ").append(log.getLong("at", 0L))
                .append(", ").append(log.getLong("ms", 0L)).append(" ms\n").append(log.getString("text", ""));
        return report.toString();
    }

    /** Whether other apps' originals can be muted now: DUMP is granted, or the cover helper runs. */
    public static boolean f(android.content.Context ctx) {
        return app.util.AppUtils.hasDumpPermission(ctx) || org.fenmetor.app.CoverSupport.isHelperRunning();
    }


    /** A new PIN's stored form "iterations:saltHex:hashHex": PBKDF2 (HMAC-SHA256) over a random 16-byte salt. */
    public static String hashPin(String pin) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        byte[] salt = new byte[16];
        new java.security.SecureRandom().nextBytes(salt);
        int iterations = 100000;
        return iterations + ":" + toHex(salt) + ":" + toHex(deriveKey(pin, salt, iterations));
    }

    /** The 256-bit PBKDF2-HMAC-SHA256 key of pin. */
    public static byte[] deriveKey(String pin, byte[] salt, int iterations) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        return javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new javax.crypto.spec.PBEKeySpec(pin.toCharArray(), salt, iterations, 256)).getEncoded();
    }

    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

package values;

/** Reading back the values PinLockManager parks in the "protect" preferences. */
public final class ParkedValues {
    /**
     * The inverse of schedulePending's tags: "n:" is null, "b:" a Boolean, "i:" an Integer and
     * "s:" a String. A missing or untagged value reads as null.
     */
    public static Object decodeValue(String stored) {
        if (stored == null || stored.length() < 2 || stored.charAt(1) != ':') {
            return null;
        }
        String text = stored.substring(2);
        switch (stored.charAt(0)) {
            case 'b':
                return Boolean.valueOf(text);
            case 'i':
                return kotlin.text.StringsKt.toIntOrNull(text);
            case 's':
                return text;
            default:
                return null;
        }
    }
}

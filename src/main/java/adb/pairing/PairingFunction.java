/*
 * Single Function1 whose behaviour is chosen by the kind fixed at construction. Depending on kind,
 * invoke returns a regex match's text, renders a boolean as yes or no, collapses whitespace in
 * text, calls a grant method on a setup service, filters lines, tests a pair's second value or
 * returns a pair's first value. The argument is cast without checks, so passing a value of the
 * wrong type for the kind throws ClassCastException.
 */
package adb.pairing;

import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import java.util.regex.Matcher;
import org.fenmetor.app.ISetupService;
import org.fenmetor.app.City;
import kotlin.Pair;
import kotlin.text.StringsKt;

public final class PairingFunction implements Function1 {
    public final int kind;

    @Override
    public final Object invoke(Object obj) {
        // Any kind outside 0 to 6 falls through to default and returns the pair's first element.
        switch (this.kind) {
            case 0:
                return ((Matcher) obj).group();
            case 1:
                return ((Boolean) obj).booleanValue() ? "yes" : "no";
            case 2:
                String text = (String) obj;
                // Each run of tabs and line breaks becomes one space, and then the ends are
                // trimmed; for example, " x\r\ny\t" becomes " x y " and then "x y".
                String collapsed = Pattern.compile("[\\t\\r\\n]+").matcher(text).replaceAll(" ");
                Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
                return StringsKt.trim(collapsed).toString();
            case 3:
                String blurResult = ((ISetupService) obj).grantBlur();
                Intrinsics.checkNotNullExpressionValue(blurResult, "grantBlur(...)");
                return blurResult;
            case 4:
                String setupResult = ((ISetupService) obj).grantSetup();
                Intrinsics.checkNotNullExpressionValue(setupResult, "grantSetup(...)");
                return setupResult;
            case 5:
                String line = (String) obj;
                // Keeps non-blank lines that do not start with "#". Leading spaces are not
                // stripped first, so "  #x" is kept.
                return Boolean.valueOf(!StringsKt.isBlank(line) && !line.startsWith("#"));
            case 6:
                // Integer.MAX_VALUE as the second value acts as a sentinel, and such entries give false.
                return Boolean.valueOf(((Number) ((Pair) obj).getSecond()).intValue() != Integer.MAX_VALUE);
            default:
                return (City) ((Pair) obj).getFirst();
        }
    }

    public PairingFunction(int kind) {
        this.kind = kind;
    }
}

package text;

import kotlin.jvm.functions.Function1;

// MistakeLog's field mapper for joinToString (kind 2): keeps a note field on its line and in its
// tab column, as FixController's reader splits lines, then tabs.
public final class FieldFormatter implements Function1 {
    public final int kind;

    public FieldFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object field) {
        return ((String) field).replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }
}

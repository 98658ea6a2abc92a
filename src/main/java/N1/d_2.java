package N1;

import java.util.regex.Matcher;

// Stand-in for kotlin.text.MatcherMatchResult: field a is the matcher, a() the group values.
public final class d_2 {
    public final Matcher a;

    public d_2(Matcher matcher) {
        this.a = matcher;
    }

    public c_2 a() {
        return new c_2(a);
    }
}

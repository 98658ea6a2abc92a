package u1;

import java.util.List;

import kotlin.collections.CollectionsKt;

// Stand-in for kotlin.collections.EmptyList.
public final class p_2 {
    public static final List g = CollectionsKt.emptyList();
}

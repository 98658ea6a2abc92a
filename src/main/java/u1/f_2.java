package u1;

import java.util.ArrayDeque;

// Stand-in for kotlin.collections.ArrayDeque under its R8 name; i is its size field.
public final class f_2 extends ArrayDeque<Object> {
    public int i;

    @Override
    public void addLast(Object element) {
        super.addLast(element);
        i = size();
    }

    @Override
    public Object removeFirst() {
        Object first = super.removeFirst();
        i = size();
        return first;
    }

    @Override
    public void clear() {
        super.clear();
        i = 0;
    }
}

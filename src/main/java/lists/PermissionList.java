package lists;

import java.util.ArrayList;

// Stand-in for kotlin.collections.builders.ListBuilder (buildList): seal() is build()'s mutability check.
public final class PermissionList extends ArrayList<Object> {
    public static final PermissionList EMPTY = new PermissionList(0);
    public int length;
    public boolean readOnly;

    public PermissionList(int capacity) {
        super(capacity);
    }

    @Override
    public boolean add(Object element) {
        seal();
        length++;
        return super.add(element);
    }

    public void seal() {
        if (readOnly) throw new UnsupportedOperationException();
    }
}

package results;

// Stand-in for kotlin.Unit.INSTANCE.
public final class UnitValue {
    public static final kotlin.Unit VALUE = kotlin.Unit.INSTANCE;
}

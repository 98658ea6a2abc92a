package geometry;

/** Boxes as int[]{left, top, right, bottom}. */
public final class RectMath {
    private RectMath() {
    }

    /** Whether outer holds all of inner. */
    public static boolean contains(int[] outer, int[] inner) {
        return outer[0] <= inner[0] && outer[1] <= inner[1] && outer[2] >= inner[2] && outer[3] >= inner[3];
    }

    public static int[] union(int[] a, int[] b) {
        return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    public static long area(int[] box) {
        return (long) (box[2] - box[0]) * (box[3] - box[1]);
    }
}

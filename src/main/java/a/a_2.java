package a;

// The app's own helpers.
public final class a_2 {
    /** The intent that opens the setup screen (UiActivity) on page. */
    public static android.content.Intent I(android.content.Context ctx, String page) {
        return new android.content.Intent(ctx, org.fenmetor.app.UiActivity.class).putExtra("org.fenmetor.app.PAGE", page);
    }

    /** The intent that opens the setup screen (UiActivity). */
    public static android.content.Intent D(android.content.Context ctx) {
        return new android.content.Intent(ctx, org.fenmetor.app.UiActivity.class);
    }

    /** Starts the activity and collapses the quick settings; from API 34 through a PendingIntent. */
    public static void J(android.service.quicksettings.TileService tile, android.content.Intent intent) {
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            tile.startActivityAndCollapse(android.app.PendingIntent.getActivity(tile, 0, intent, 201326592));
        } else {
            tile.startActivityAndCollapse(intent);
        }
    }
}

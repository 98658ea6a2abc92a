/*
 * Handles one button of the link screen per instance, chosen by kind. Each click reads the
 * screen's resolved media and the export service's shared state once, then acts on that snapshot.
 * Resolving goes back to the activity. Playing and previewing open LinkPlayerActivity. Cancelling
 * sends an intent to LinkExportService. Exporting builds a JSON stream list and starts that
 * service in the foreground.
 */
package org.fenmetor.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;

/**
 * The link screen's buttons: 0 closes it, 1 pastes and resolves, 2 resolves, 3 exports the
 * resolved link, 4 plays the saved export, 5 cancels the export, 6 previews the resolved link and
 * 7 shares the saved export.
 */
public final class LinkClickListener implements View.OnClickListener {
    public final LinkActivity activity;
    public final int kind;

    public LinkClickListener(LinkActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        LinkActivity a = activity;
        // Both values are read once per click: resolvedLink stays null until a link has been
        // resolved, and LinkExportService.state can be replaced from another thread.
        ResolvedMedia media = a.resolvedLink;
        FilterStatus export = LinkExportService.state;
        switch (kind) {
            case 0:
                a.finish();
                return;
            case 1: {
                // An empty clipboard or a null clip does nothing, and leaves the field and any
                // earlier result untouched.
                ClipData clip = a.getSystemService(ClipboardManager.class).getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // coerceToText also yields text for items that hold a URI or an intent rather
                    // than plain text.
                    a.input.setText(clip.getItemAt(0).coerceToText(a));
                    a.resolve();
                }
                return;
            }
            case 2:
                a.resolve();
                return;
            case 3:
                if (media != null) {
                    export(a, media);
                }
                return;
            case 4:
                // export.result is set only once an export has been saved, so play and share do
                // nothing before that.
                if (export.result != null) {
                    a.startActivity(new Intent(a, LinkPlayerActivity.class).setData(export.result));
                }
                return;
            case 5:
                a.startService(new Intent(a, LinkExportService.class).setAction(LinkExportService.ACTION_CANCEL));
                return;
            case 6: {
                // The preview picks the progressive stream first, then the video-only stream, then
                // audio. For example, a link with only separate video and audio previews the
                // silent video.
                MediaStream stream = media == null ? null
                        : media.progressive != null ? media.progressive : media.video != null ? media.video : media.audio;
                if (stream != null) {
                    a.startActivity(new Intent(a, LinkPlayerActivity.class).setData(Uri.parse(stream.url)));
                }
                return;
            }
            default:
                if (export.result != null) {
                    // The read grant flag lets the receiving app open the content Uri of the saved
                    // export; the chooser has no title.
                    a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType(export.isVideo ? "video/mp4" : "audio/mp4")
                            .putExtra(Intent.EXTRA_STREAM, export.result)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null));
                }
        }
    }

    /**
     * Starts LinkExportService on the link's separate video and audio (joined later), else its
     * single video stream, else its audio.
     */
    static void export(LinkActivity a, ResolvedMedia media) {
        JSONObject streams = new JSONObject();
        // With both separate streams present, both are sent so the service can join them;
        // progressive is ignored in that case.
        if (media.video != null && media.audio != null) {
            MediaLinks.putFormat(streams, "video", media.video);
            MediaLinks.putFormat(streams, "audio", media.audio);
        } else if (media.progressive != null || media.video != null) {
            MediaLinks.putFormat(streams, "progressive", media.progressive != null ? media.progressive : media.video);
        } else {
            MediaLinks.putFormat(streams, "audio", media.audio);
        }
        // An empty title falls back to the site name. title itself must not be null, since
        // length() is called on it.
        a.startForegroundService(new Intent(a, LinkExportService.class)
                .putExtra("title", media.title.length() == 0 ? media.site : media.title)
                .putExtra("streams", streams.toString()));
    }
}

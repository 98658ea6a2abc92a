/*
 * Pressing any keyboard action in the link field, whatever its actionId, calls the activity's
 * resolve.
 */
package org.fenmetor.app;

import android.view.KeyEvent;
import android.widget.TextView;

/** The link field's keyboard action resolves the link. */
public final class LinkEditorActionListener implements TextView.OnEditorActionListener {
    public final LinkActivity activity;

    public LinkEditorActionListener(LinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        activity.resolve();
        // Returning true marks the action as consumed, so the TextView does not apply its default
        // handling for it.
        return true;
    }
}

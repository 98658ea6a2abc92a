/*
 * Adapts a Kotlin no-argument function to a view click listener, running it on every click.
 */
package listeners;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** A click listener that runs action. */
public final class FunctionClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public FunctionClickListener(int kind, Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // The function's return value is discarded.
        action.invoke();
    }
}

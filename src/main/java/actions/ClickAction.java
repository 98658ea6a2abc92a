package actions;

import android.view.View;

import org.fenmetor.app.LicencesActivity;

/** A click that acts on target, chosen by kind. Kind 6: the licences screen's back button, which acts as Back. */
public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 6) {
            ((LicencesActivity) target).onBackPressed();
        }
    }
}

package D;

import android.content.ComponentName;

import rikka.shizuku.Shizuku;

// Shizuku's UserServiceArgs under its R8 name, with the fields its inlined builder set: a the version,
// b daemon, d the process name suffix. They reach the real builder when the service is bound (Y1.e_2).
public final class i0_2 extends Shizuku.UserServiceArgs {
    public int a;
    public boolean b;
    public String d;

    public i0_2(ComponentName component) {
        super(component);
    }

    public final Shizuku.UserServiceArgs args() {
        return version(a).daemon(b).processNameSuffix(d);
    }
}

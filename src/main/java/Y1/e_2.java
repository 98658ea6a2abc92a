package Y1;

import android.content.ServiceConnection;

import rikka.shizuku.Shizuku;

// Shizuku's user-service calls under their R8 names: c binds, g unbinds and removes the service.
public final class e_2 {
    public static void c(D.i0_2 args, ServiceConnection connection) {
        Shizuku.bindUserService(args.args(), connection);
    }

    public static void g(D.i0_2 args) {
        Shizuku.unbindUserService(args.args(), null, true);
    }
}

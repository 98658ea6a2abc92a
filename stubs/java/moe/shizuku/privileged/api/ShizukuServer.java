// Stand-in for the Shizuku app (a host program): hands the client its binder, answers version and permission, runs user services in-process.
package moe.shizuku.privileged.api;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.ShizukuApiConstants;

/**
 * STAND-IN for the Shizuku app's server (moe.shizuku.privileged.api), a host program that is not
 * here. Like that app, it hands the client its binder through the app's ShizukuProvider
 * ("sendBinder"), and answers over that binder only the transactions the client sends for the
 * app's calls: attachApplication, checkSelfPermission, shouldShowRequestPermissionRationale,
 * requestPermission (the user's answer is {@link #allow}; a denial sticks, as in Shizuku), and
 * add/removeUserService, which runs the named class in this process instead of a shell process.
 */
public final class ShizukuServer extends Binder {
    public boolean granted;
    public boolean denied;
    /** What the user answers in Shizuku's permission dialog. */
    public boolean allow;
    public IShizukuApplication app;
    /** Running user services by tag or class: their binder, then the connections bound to it. */
    public final Map<String, List<IBinder>> services = new HashMap<>();

    /** Starts the server as the Shizuku app does and hands its binder to the app of ctx. */
    public static ShizukuServer start(Context ctx, boolean granted, boolean allow) {
        ShizukuServer server = new ShizukuServer();
        server.granted = granted;
        server.allow = allow;
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(server));
        ctx.getContentResolver().call(Uri.parse("content://" + ctx.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        return server;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 12 || code > 18) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(ShizukuApiConstants.BINDER_DESCRIPTOR);
        int result = 0;
        switch (code) {
            case 18: { // attachApplication: the client's binder and its api version; bindApplication answers
                app = IShizukuApplication.Stub.asInterface(data.readStrongBinder());
                Bundle binding = new Bundle();
                binding.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, 2000);
                binding.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
                binding.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
                binding.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0");
                binding.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
                binding.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, denied);
                app.bindApplication(binding);
                reply.writeNoException();
                return true;
            }
            case 16: // checkSelfPermission
                result = granted ? 1 : 0;
                break;
            case 17: // shouldShowRequestPermissionRationale
                result = denied ? 1 : 0;
                break;
            case 15: { // requestPermission(requestCode)
                int requestCode = data.readInt();
                if (!granted && !denied) {
                    granted = allow;
                    denied = !allow;
                }
                Bundle answer = new Bundle();
                answer.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted);
                app.dispatchRequestPermissionResult(requestCode, answer);
                reply.writeNoException();
                return true;
            }
            case 12: // addUserService(connection, args)
            case 13: { // removeUserService(connection, args)
                IBinder connection = data.readStrongBinder();
                Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
                ComponentName component = args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
                String tag = args.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG);
                String key = tag != null ? tag : component.getClassName();
                if (code == 12) {
                    addUserService(key, component, connection);
                } else if (args.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_REMOVE)) {
                    // The service's process ends: each connection hears that it died.
                    List<IBinder> removed = services.remove(key);
                    for (int i = 1; removed != null && i < removed.size(); i++) {
                        IShizukuServiceConnection.Stub.asInterface(removed.get(i)).died();
                    }
                }
                break;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        reply.writeInt(result);
        return true;
    }

    private void addUserService(String key, ComponentName component, IBinder connection) throws RemoteException {
        List<IBinder> service = services.get(key);
        if (service == null) {
            IBinder binder;
            try {
                binder = (IBinder) Class.forName(component.getClassName()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot start user service " + component, e);
            }
            service = new ArrayList<>();
            service.add(binder);
            services.put(key, service);
        }
        service.add(connection);
        IShizukuServiceConnection.Stub.asInterface(connection).connected(service.get(0));
    }
}

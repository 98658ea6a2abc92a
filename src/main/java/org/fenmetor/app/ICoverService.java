/*
 * Hand-written binder contract: Stub unpacks incoming transactions and calls the service's
 * methods, and Proxy packs calls to a remote binder. Every code except destroy replies with
 * writeNoException followed by one int, even the void methods. That lets Proxy.call read a single
 * int for all codes but destroy. Booleans travel as 1 or 0, and each file descriptor is preceded
 * by an int presence flag.
 */
package org.fenmetor.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder interface of CoverService, served by the cover helper process and by the Shizuku user
 * service. Written by hand in the shape aidl generates; destroy uses Shizuku's user-service
 * destroy code (aidl's "= 16777114").
 */
public interface ICoverService extends IInterface {
    boolean start(IBinder app) throws RemoteException;

    void update(float[] rects, int count) throws RemoteException;

    void stop() throws RemoteException;

    void destroy() throws RemoteException;

    int health() throws RemoteException;

    boolean putScreenShareProtection(int value) throws RemoteException;

    boolean dumpVisibleApps(ParcelFileDescriptor sink) throws RemoteException;

    boolean dumpAudio(String name, ParcelFileDescriptor sink) throws RemoteException;

    abstract class Stub extends Binder implements ICoverService {
        static final String DESCRIPTOR = "org.fenmetor.app.ICoverService";
        /**
         * These seven codes are consecutive, and onTransact's range check depends on that, so a
         * new method needs a code inside the run and a matching case.
         */
        static final int TRANSACTION_start = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_update = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stop = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_health = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_putScreenShareProtection = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_dumpVisibleApps = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_dumpAudio = FIRST_CALL_TRANSACTION + 6;
        /**
         * FIRST_CALL_TRANSACTION is 1, so this code is 16777115. It lies outside the consecutive
         * run and is let through separately in the range check.
         */
        static final int TRANSACTION_destroy = FIRST_CALL_TRANSACTION + 16777114;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface in the same process find this object.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICoverService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the service's own process the Stub itself is returned and calls are direct.
            // Otherwise a Proxy wraps the binder.
            return local instanceof ICoverService ? (ICoverService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before enforceInterface, because it carries no
            // interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // && binds tighter than ||, so this reads code < start || (code > dumpAudio && code !=
            // destroy). For example, code 8 goes to Binder's default handling, while 16777115 goes
            // on.
            if (code < TRANSACTION_start || code > TRANSACTION_dumpAudio && code != TRANSACTION_destroy) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the token that every Proxy call writes first; a parcel for another interface
            // throws here.
            data.enforceInterface(DESCRIPTOR);
            // Void methods still reply with this 0, which keeps the reply shape the same for all
            // codes but destroy.
            int result = 0;
            switch (code) {
                case TRANSACTION_start:
                    result = start(data.readStrongBinder()) ? 1 : 0;
                    break;
                case TRANSACTION_update:
                    update(data.createFloatArray(), data.readInt());
                    break;
                case TRANSACTION_stop:
                    stop();
                    break;
                case TRANSACTION_health:
                    result = health();
                    break;
                case TRANSACTION_putScreenShareProtection:
                    result = putScreenShareProtection(data.readInt()) ? 1 : 0;
                    break;
                case TRANSACTION_dumpVisibleApps:
                    result = dumpVisibleApps(readDescriptor(data)) ? 1 : 0;
                    break;
                case TRANSACTION_dumpAudio:
                    String name = data.readString();
                    // The name is read before the descriptor, in the same order Proxy.dumpAudio
                    // writes them.
                    result = dumpAudio(name, readDescriptor(data)) ? 1 : 0;
                    break;
                // After the range check only destroy can reach this case. Its reply has no int,
                // matching the special case in Proxy.call.
                default:
                    destroy();
                    reply.writeNoException();
                    return true;
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        static ParcelFileDescriptor readDescriptor(Parcel data) {
            // A leading 0 means no descriptor was sent, and 1 means one follows, as
            // writeDescriptor writes.
            return data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
        }

        private static final class Proxy implements ICoverService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean start(IBinder app) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(app);
                // The int reply 1 becomes true and 0 becomes false.
                return call(TRANSACTION_start, data) != 0;
            }

            @Override
            public void update(float[] rects, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeFloatArray(rects);
                data.writeInt(count);
                // update's reply still carries the int 0, which call reads and drops here.
                call(TRANSACTION_update, data);
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop, token());
            }

            @Override
            public void destroy() throws RemoteException {
                call(TRANSACTION_destroy, token());
            }

            @Override
            public int health() throws RemoteException {
                return call(TRANSACTION_health, token());
            }

            @Override
            public boolean putScreenShareProtection(int value) throws RemoteException {
                Parcel data = token();
                data.writeInt(value);
                return call(TRANSACTION_putScreenShareProtection, data) != 0;
            }

            @Override
            public boolean dumpVisibleApps(ParcelFileDescriptor sink) throws RemoteException {
                Parcel data = token();
                writeDescriptor(data, sink);
                return call(TRANSACTION_dumpVisibleApps, data) != 0;
            }

            @Override
            public boolean dumpAudio(String name, ParcelFileDescriptor sink) throws RemoteException {
                Parcel data = token();
                data.writeString(name);
                writeDescriptor(data, sink);
                return call(TRANSACTION_dumpAudio, data) != 0;
            }

            /**
             * Every Proxy call starts with this token so that Stub's enforceInterface accepts it.
             */
            private static Parcel token() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static void writeDescriptor(Parcel data, ParcelFileDescriptor sink) {
                if (sink == null) {
                    data.writeInt(0);
                } else {
                    data.writeInt(1);
                    // With flags 0 the caller's descriptor is not closed by writing it, so the
                    // caller stays responsible for closing it.
                    sink.writeToParcel(data, 0);
                }
            }

            /** Sends data (recycled here) and returns the int result; destroy has none and gives 0. */
            private int call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a blocking two-way call. readException rethrows an
                    // exception the service side wrote into the reply.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return code == TRANSACTION_destroy ? 0 : reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

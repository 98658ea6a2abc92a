/*
 * Defines a Binder interface with two string-returning grant calls and a destroy call, together
 * with the Stub that serves them and a Proxy that issues them. A client turns an IBinder into this
 * interface through asInterface. In the same process it gets the Stub object itself. Across
 * processes it gets a Proxy that writes the interface token, transacts by code, then reads an
 * exception header and, for the grants, a string. On the serving side, onTransact checks the
 * token, runs the matching method and writes its reply in that same order, so both sides must stay
 * in step.
 */
package org.fenmetor.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of SetupService, the Shizuku user service that runs the grants as the shell user.
 * Written by hand in the shape aidl generates; destroy uses Shizuku's user-service destroy code (aidl's "= 16777114").
 */
public interface ISetupService extends IInterface {
    String grantSetup();

    String grantBlur();

    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements ISetupService {
        static final String DESCRIPTOR = "org.fenmetor.app.ISetupService";
        static final int TRANSACTION_grantSetup = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_grantBlur = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_destroy = FIRST_CALL_TRANSACTION + 16777114;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // hand back the object itself to callers in the same process, with no parcels
            // involved.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISetupService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process answers queryLocalInterface with null, so it is
            // wrapped in a Proxy.
            return local instanceof ISetupService ? (ISetupService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION is the framework's query for which interface a binder
                    // serves; it carries no token, so none is checked.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_grantSetup:
                case TRANSACTION_grantBlur:
                    // enforceInterface reads the token that Proxy.call writes first, and throws
                    // instead of running the grant when the descriptor differs.
                    data.enforceInterface(DESCRIPTOR);
                    String result = code == TRANSACTION_grantSetup ? grantSetup() : grantBlur();
                    // The exception header goes before the result because Proxy.call runs
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_destroy:
                    data.enforceInterface(DESCRIPTOR);
                    destroy();
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed here, including the framework's own, fall back to Binder's
                    // default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements ISetupService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String grantSetup() {
                return grant(TRANSACTION_grantSetup);
            }

            @Override
            public String grantBlur() {
                return grant(TRANSACTION_grantBlur);
            }

            /** The grants declare no RemoteException, as their callers expect: a dead binder is rethrown unchecked. */
            private String grant(int code) {
                try {
                    return call(code);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }

            @Override
            public void destroy() throws RemoteException {
                call(TRANSACTION_destroy);
            }

            private String call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call: transact returns only after the service
                    // has filled the reply.
                    remote.transact(code, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply; after
                    // a normal Stub reply it only consumes the header.
                    reply.readException();
                    // A destroy reply holds only the exception header, so no string is read for
                    // it; the grant replies carry their string after the header.
                    return code == TRANSACTION_destroy ? null : reply.readString();
                } finally {
                    // The obtained parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

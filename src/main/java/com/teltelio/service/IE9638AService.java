/*
 * A Binder IPC contract with one call, setDefaultDataSubId(int), which carries a single int across
 * processes. On the client side, asInterface hands back the local object or wraps a remote binder
 * in Proxy. Proxy writes the interface token and then the int, and makes a blocking transact call.
 * On the service side, Stub.onTransact checks the token, reads the int in the same order and calls
 * the implementation. Default is a do-nothing implementation.
 */
package com.teltelio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IE9638AService extends IInterface {
    /**
     * Used as the interface token on both sides, so enforceInterface rejects any parcel whose
     * token differs from this string.
     */
    java.lang.String DESCRIPTOR =
            "com.teltelio.service.IE9638AService";

    /** Default implementation for IE9638AService. */
    public static class Default implements IE9638AService {

        /**
         * Default has no binder, so asBinder returns null, and its setDefaultDataSubId does
         * nothing.
         */
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void setDefaultDataSubId(int subId) throws RemoteException {

        }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IE9638AService{

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object in the same
            // process, so asInterface can skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.teltelio.service.IE9638AService interface,
         * generating a proxy if needed.
         */
        public static IE9638AService asInterface(IBinder obj) {

            // A null binder yields a null interface rather than a proxy that would fail on its
            // first call.
            if (obj == null) {
                return null;
            }
            // In the same process the object is returned directly and no parcels are used;
            // otherwise a Proxy marshals every call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IE9638AService))) {
                return ((IE9638AService) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * The first user transaction code, shared by Proxy and onTransact, so both must use the
         * same constant.
         */
        static final int TRANSACTION_setDefaultDataSubId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);


        @Override
        public boolean onTransact(
                int code,
                android.os.Parcel data,
                android.os.Parcel reply,
                int flags
        ) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user-range codes carry a token; system codes such as INTERFACE_TRANSACTION are
            // answered without one.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Replies with the descriptor so a remote caller can learn which interface this
                // binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_setDefaultDataSubId: {
                    // Reads the int right after the token, matching the order Proxy wrote it.
                    int subId = data.readInt();
                    this.setDefaultDataSubId(subId);
                    // Marks success in the reply, so the caller's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IE9638AService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setDefaultDataSubId(int subId) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(subId);
                    // Flags 0 makes this a two-way call that blocks until the service has replied.
                    mRemote.transact(Stub.TRANSACTION_setDefaultDataSubId, _data, _reply, 0);
                    // Rethrows on the caller's side any exception the service wrote into the
                    // reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    void setDefaultDataSubId(int subId) throws RemoteException;
}

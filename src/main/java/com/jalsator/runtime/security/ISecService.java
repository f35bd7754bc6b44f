package com.jalsator.runtime.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/*
 * Hand-written binder interface for the keychain service. Maps and results cross the binder as
 * Parcel values: String, Long, byte[], Boolean, long[], SecDate, SecurityResult, Map and List.
 */
public interface ISecService extends IInterface {

    /** Add an item: the status, or the new item when the attributes ask for kSecReturn* values. */
    public Object addItem(Map<String, Object> attributes) throws RemoteException;

    /** The matching item (a map or its data), a list of them, or the status when none is found. */
    public Object copyMatching(Map<String, Object> query) throws RemoteException;

    /**
     * Returns only the status.
     */
    public SecurityResult delete(Map<String, Object> query) throws RemoteException;

    public SecurityResult update(Map<String, Object> query, Map<String, Object> attributes)
            throws RemoteException;

    /**
     * Server side of the keychain service. onTransact reads each call's arguments in exactly the
     * order the Proxy below writes them.
     */
    public static abstract class Stub extends Binder implements ISecService {
        private static final String DESCRIPTOR = "com.jalsator.runtime.security.ISecService";

        // The loader that knows SecDate and SecurityResult, for reading Parcel values.
        private static final ClassLoader LOADER = ISecService.class.getClassLoader();

        /** The wire contract with the other process: both ends must use the same numbers. */
        static final int TRANSACTION_addItem = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * These numbers are appended in order. A new call takes the next number, and existing ones
         * are never renumbered.
         */
        static final int TRANSACTION_copyMatching = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_delete = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_update = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Attaching the interface lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object if the binder lives in this process, so calls skip parceling; otherwise
         * a Proxy. A null binder gives null.
         */
        public static ISecService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                // The instanceof test guards against some other interface having been registered
                // under this descriptor.
                return (iface != null && (iface instanceof ISecService))
                        ? (ISecService) iface : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> readMap(Parcel in) {
            // Values are read with LOADER so SecDate and SecurityResult resolve. The keys are
            // taken to be the strings the Proxy wrote.
            return (Map<String, Object>) in.readHashMap(LOADER);
        }

        @Override
        public boolean onTransact(int code, Parcel dataIn, Parcel dataOut, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the platform's descriptor query; no interface token is read for this
                // code.
                case INTERFACE_TRANSACTION: {
                    dataOut.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_addItem: {
                    // This reads the token the Proxy wrote first, and throws SecurityException on
                    // a mismatch. It must come before any argument is read.
                    dataIn.enforceInterface(DESCRIPTOR);
                    Object _result = addItem(readMap(dataIn));
                    // The exception header is written before the result, because the Proxy's
                    // readException consumes it before readValue.
                    dataOut.writeNoException();
                    // writeValue tags the value's type, so any of the Parcel types listed above
                    // can come back as an Object.
                    dataOut.writeValue(_result);
                    return true;
                }

                case TRANSACTION_copyMatching: {
                    dataIn.enforceInterface(DESCRIPTOR);
                    Object _result = copyMatching(readMap(dataIn));
                    dataOut.writeNoException();
                    dataOut.writeValue(_result);
                    return true;
                }

                case TRANSACTION_delete: {
                    dataIn.enforceInterface(DESCRIPTOR);
                    SecurityResult _result = delete(readMap(dataIn));
                    dataOut.writeNoException();
                    dataOut.writeValue(_result);
                    return true;
                }

                case TRANSACTION_update: {
                    dataIn.enforceInterface(DESCRIPTOR);
                    // Arguments are evaluated left to right: query, then attributes, as written.
                    SecurityResult _result = update(readMap(dataIn), readMap(dataIn));
                    dataOut.writeNoException();
                    dataOut.writeValue(_result);
                    return true;
                }

                default: {
                    // Unknown codes go to Binder's default handling, which answers false.
                    return super.onTransact(code, dataIn, dataOut, flags);
                }
            }
        }

        private static class Proxy implements ISecService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** Sends the maps and reads back the result written after the exception header. */
            private Object call(int code, Map<String, Object> first, Map<String, Object> second)
                    throws RemoteException {
                // Parcels come from a pool and go back to it in finally, even when transact
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(first);
                    // Only update carries a second map. This must mirror the two reads in
                    // onTransact, or the arguments shift.
                    if (code == Stub.TRANSACTION_update) {
                        _data.writeMap(second);
                    }
                    // Flags 0 make the call synchronous: it blocks until the reply arrives.
                    mRemote.transact(code, _data, _reply, 0);
                    // This rethrows an exception the server wrote; otherwise it skips the header
                    // so readValue starts at the result.
                    _reply.readException();
                    return _reply.readValue(LOADER);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Object addItem(Map<String, Object> attributes) throws RemoteException {
                return call(Stub.TRANSACTION_addItem, attributes, null);
            }

            @Override
            public Object copyMatching(Map<String, Object> query) throws RemoteException {
                return call(Stub.TRANSACTION_copyMatching, query, null);
            }

            @Override
            public SecurityResult delete(Map<String, Object> query) throws RemoteException {
                // The Stub always writes a SecurityResult for delete and update.
                return (SecurityResult) call(Stub.TRANSACTION_delete, query, null);
            }

            @Override
            public SecurityResult update(Map<String, Object> query, Map<String, Object> attributes)
                    throws RemoteException {
                return (SecurityResult) call(Stub.TRANSACTION_update, query, attributes);
            }
        }
    }
}

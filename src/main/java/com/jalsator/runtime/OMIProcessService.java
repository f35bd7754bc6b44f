/*
 * Declares a binder interface with three calls (spawn, indirectSpawnResult, killable) and both
 * ends of its transport. Stub receives transactions: onTransact checks the interface token,
 * unpacks the arguments in a fixed order and calls the implementing subclass. Proxy packs the
 * arguments into a Parcel in that same order and sends them to the remote binder. asInterface
 * decides which end a caller gets. spawn and killable wait for a reply that holds an exception
 * marker and then the result; indirectSpawnResult is one-way and gets no reply.
 */
package com.jalsator.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/*
 * Hand-written binder interface for the process service.
 */
public interface OMIProcessService extends IInterface {

    /** Spawn a new child process.
     *
     * @param callback OMIProcessServiceCallback binder
     * @param loadRuntime whether the service loads the runtime before the native main
     * @param fds file descriptors to pass to the child
     * @param data serialized spawn data
     * @return the service's result code
     */
    public int spawn(OMIProcessServiceCallback callback, boolean loadRuntime,
                     ParcelFileDescriptor[] fds, byte[] data) throws RemoteException;

    /** Report the result of an indirect spawn (one-way call).
     */
    public void indirectSpawnResult(long token, int result) throws RemoteException;

    /** Whether caller could be killed
     */
    public boolean killable() throws RemoteException;


    public static abstract class Stub extends Binder implements OMIProcessService {
        /**
         * The Proxy writes this token first in every call and the Stub checks it, so both ends
         * must use the same string; attachInterface and queryLocalInterface also use it as the
         * lookup key.
         */
        private static final String DESCRIPTOR = "com.jalsator.runtime.OMIProcessService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and both ends dispatch by these
         * constants, so the caller and the service must agree on every number.
         */
        static final int TRANSACTION_spawn = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_indirectSpawnResult = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_killable = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder, and the object itself when it lives in this process;
         * otherwise wraps the binder in a Proxy so that calls are marshalled.
         */
        public static OMIProcessService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return (iface != null && (iface instanceof OMIProcessService))
                        ? (OMIProcessService) iface : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel dataIn, Parcel dataOut, int flags)
                throws RemoteException {
            switch (code) {
                // A descriptor query is answered before any token check, because this transaction
                // carries no token.
                case INTERFACE_TRANSACTION: {
                    dataOut.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_spawn: {
                    // enforceInterface consumes the token written by writeInterfaceToken; on a
                    // mismatch it throws SecurityException before any argument is read.
                    dataIn.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads run in the Proxy's
                    // write order: binder, loadRuntime int, fd array, byte array. Swapping any read
                    // breaks every field after it.
                    int _result = spawn(
                            OMIProcessServiceCallback.Stub.asInterface(dataIn.readStrongBinder()),
                            dataIn.readInt() != 0,
                            dataIn.createTypedArray(ParcelFileDescriptor.CREATOR),
                            dataIn.createByteArray());
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before readInt.
                    dataOut.writeNoException();
                    dataOut.writeInt(_result);
                    return true;
                }

                case TRANSACTION_indirectSpawnResult: {
                    dataIn.enforceInterface(DESCRIPTOR);
                    // One-way call: the long and int are read in the Proxy's write order, and
                    // nothing is written to dataOut.
                    this.indirectSpawnResult(dataIn.readLong(), dataIn.readInt());
                    return true;
                }

                case TRANSACTION_killable: {
                    dataIn.enforceInterface(DESCRIPTOR);
                    boolean _result = this.killable();
                    dataOut.writeNoException();
                    // The boolean travels as 1 or 0; the Proxy reads any nonzero value as true.
                    dataOut.writeInt(_result ? 1 : 0);
                    return true;
                }

                default: {
                    // Codes not handled here, such as the system's ping and dump codes, fall
                    // through to Binder's default handling.
                    return super.onTransact(code, dataIn, dataOut, flags);
                }
            }
        }

        private static class Proxy implements OMIProcessService {
            /**
             * The remote binder that every call transacts on; asBinder hands it back unchanged.
             */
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


            @Override
            public int spawn(OMIProcessServiceCallback callback, boolean loadRuntime,
                             ParcelFileDescriptor[] fds, byte[] data) throws RemoteException {
                // Both parcels come from a shared pool, so the finally block recycles them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback travels as a null binder, which the Stub's asInterface turns
                    // back into null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    _data.writeInt(loadRuntime ? 1 : 0);
                    _data.writeTypedArray(fds, 0);
                    _data.writeByteArray(data);
                    mRemote.transact(Stub.TRANSACTION_spawn, _data, _reply, 0);
                    // readException rethrows any exception recorded in the reply, so a result is
                    // read only after a clean marker.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void indirectSpawnResult(long token, int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(token);
                    _data.writeInt(result);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting, so
                    // neither a result nor a remote exception reaches the caller.
                    mRemote.transact(Stub.TRANSACTION_indirectSpawnResult, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean killable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_killable, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}

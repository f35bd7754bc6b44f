/*
 * Declares the reverse-direction binder interface that the process service uses to call back into
 * its caller. It has two one-way calls: done, and indirectSpawn, which asks the caller to spawn a
 * child. Stub unpacks incoming transactions after checking the interface token, and Proxy packs
 * the arguments in the same order and sends them without waiting. Because every call is one-way,
 * neither end writes or reads a reply.
 */
package com.jalsator.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/*
 * Hand-written binder interface for callbacks from the process service.
 */
public interface OMIProcessServiceCallback extends IInterface {
    /** Notify the caller (one-way call).
     */
    public void done() throws RemoteException;

    /** Ask the caller to spawn a child process (one-way call).
     *
     * @param handler opaque native handle
     * @param flags bind flags
     * @param loadRuntime whether the child loads the runtime
     * @param fds file descriptors to pass to the child
     * @param data serialized spawn data
     */
    public void indirectSpawn(long handler, int flags, boolean loadRuntime,
                              ParcelFileDescriptor[] fds, byte[] data) throws RemoteException;


    public static abstract class Stub extends Binder implements OMIProcessServiceCallback {
        /**
         * This string differs from the service's descriptor, so a token sent for one interface
         * fails enforceInterface on the other.
         */
        private static final String DESCRIPTOR = "com.jalsator.runtime.OMIProcessServiceCallback";

        /**
         * indirectSpawn takes the first code and done the second, the reverse of their declaration
         * order; only these constants decide the numbering.
         */
        static final int TRANSACTION_indirectSpawn = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_done = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Lets asInterface find this object through queryLocalInterface when caller and callee
            // share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same choice as in the service: null stays null, a local object is returned as is, and
         * anything else becomes a Proxy.
         */
        public static OMIProcessServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return (iface != null && (iface instanceof OMIProcessServiceCallback))
                        ? (OMIProcessServiceCallback) iface : new Proxy(obj);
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
                // Descriptor queries are answered without reading a token.
                case INTERFACE_TRANSACTION: {
                    dataOut.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_indirectSpawn: {
                    dataIn.enforceInterface(DESCRIPTOR);
                    // The reads follow the Proxy's write order: handler long, flags int,
                    // loadRuntime int, fd array, byte array. A change on one side must be mirrored
                    // on the other.
                    this.indirectSpawn(dataIn.readLong(), dataIn.readInt(), dataIn.readInt() != 0,
                            dataIn.createTypedArray(ParcelFileDescriptor.CREATOR),
                            dataIn.createByteArray());
                    // No reply is written, matching the null reply parcel that the Proxy passes
                    // with FLAG_ONEWAY.
                    return true;
                }

                case TRANSACTION_done: {
                    dataIn.enforceInterface(DESCRIPTOR);
                    // The token is the only content of a done transaction.
                    this.done();
                    return true;
                }

                default: {
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, dataIn, dataOut, flags);
                }
            }
        }

        private static class Proxy implements OMIProcessServiceCallback {
            /**
             * The binder that callbacks are sent to, returned as is by asBinder.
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
            public void indirectSpawn(long handler, int flags, boolean loadRuntime,
                                      ParcelFileDescriptor[] fds, byte[] data)
                    throws RemoteException {
                // Only a request parcel is needed, because one-way calls have no reply; it is
                // recycled in finally even if transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(handler);
                    _data.writeInt(flags);
                    // The boolean travels as 1 or 0, and the Stub reads any nonzero value as true.
                    _data.writeInt(loadRuntime ? 1 : 0);
                    _data.writeTypedArray(fds, 0);
                    _data.writeByteArray(data);
                    // transact returns without waiting for the callee to run indirectSpawn.
                    mRemote.transact(Stub.TRANSACTION_indirectSpawn, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void done() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A bare token with FLAG_ONEWAY is enough to signal done.
                    mRemote.transact(Stub.TRANSACTION_done, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Runs in the parent process and hands out one numbered service process per native start request,
 * drawing slots from a fixed pool sized by manifest metadata. start takes a free slot and binds
 * the service component named after it. When the connection arrives, a dedicated handler thread
 * calls the remote spawn, records the returned pid, and reports the pid or -1 through
 * nativeOnProcessCreate. When the child's done callback arrives, stop(pid) is called, or the
 * service disconnects, free sends nativeOnProcessDestroy for a recorded pid, unbinds, closes the
 * duplicated descriptors and returns the slot. Membership in mServices marks a connection as live,
 * so only the first free of a connection has any effect.
 */
package com.jalsator.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OMProcessServiceHelper {

    /**
     * In order to hold a running instance of a ProcessService online, the
     * ActivityManager simply counts the total number of activity / service
     * connection existed on the process. This should act as the manual mean of
     * binding connection to the ProcessService and pretends to be alive for the
     * ProcessService. The whole point of this helper is to allocate and manage
     * one ProcessService for one jalsator runtime native process.
     */

    // TODO: add method to remove dead ProcessService

    public static native void TEST();

    private static final String TAG = "jalsator";

    // NUM_PROCESS_SERVICES must be defined in AndroidManifest.xml
    private static final String NUM_PROCESS_SERVICES = "com.jalsator.runtime.NUM_PROCESS_SERVICES";
    /**
     * The constructor throws if the manifest value is lower than this.
     */
    private static final int MIN_NUM_PROCESS_SERVICES = 3;

    /**
     * Set only at the end of a constructor run that passed both checks.
     */
    private static boolean sInitialized = false;

    /**
     * Slot numbers are appended to this to form each service's class name.
     */
    public static final String JALSATOR_PROCESSSERVICE_ID = "com.jalsator.runtime.OMProcessService";

    /**
     * Keeps what spawn needs from the moment of start until the service connects on another
     * thread.
     */
    private static class ConnectionArgs {
        public final boolean                 mLoadRuntime;
        public final ParcelFileDescriptor[]  mFds;
        public final byte[]                            mData;

        public ConnectionArgs(boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data) {
            mLoadRuntime = loadRuntime;
            mFds = fds;
            mData = data;
        }
    }

    private class ProcessServiceConnection implements ServiceConnection {

        /**
         * Handle passed back unchanged to nativeOnProcessCreate and nativeOnProcessDestroy.
         */
        public final long              mNativeHandler;
        private    boolean       mBound   =   false;
        public final int               mServiceNumber;
        /**
         * Volatile because the handler thread writes it, while free may read it on other threads,
         * such as the thread that delivers onServiceDisconnected.
         */
        private    volatile int mPid    =   -1;
        private    OMIProcessService   mProcessService;
        private    int         mBindFlag;
        private    ConnectionArgs           mConnectionArgs;

        /**
         * Given to the child through spawn, which calls done on it once its native code returns.
         */
        private OMIProcessServiceCallback.Stub mCallbackBinder = new OMIProcessServiceCallback.Stub() {

            @Override
            public void indirectSpawn(long handler, int flags, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] data) {
                throw new UnsupportedOperationException("The spawn for child process (ProcessService) is not supported yet.");
            }

            @Override
            public void done() {
                // The child calls this when its native main returns, which can be before spawn has
                // returned: the slot keyed by the pid spawn reported is released on the handler
                // thread, once spawn's message has stored that pid.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OMProcessServiceHelper.stop(mPid);
                    }
                });
            }
        };

        public ProcessServiceConnection(long nativeHandler, int bindFlag, int serviceNumber, ConnectionArgs args) {
            mNativeHandler = nativeHandler;
            mBindFlag = bindFlag;
            mServiceNumber = serviceNumber;
            mConnectionArgs = args;
        }

        /**
         * Returns at once when already bound; on a failed bind the slot is freed and native code
         * receives -1, and no spawn message is ever sent.
         */
        public boolean bind() {
            if (mBound)
                return true;
            Log.d(TAG, "bind ProcessService id: " + mServiceNumber);
            Context context = OMApplication.getApplicationContext();
            Intent   intent  = new Intent();
            // Services are declared as JALSATOR_PROCESSSERVICE_ID plus slot number, e.g. slot 2
            // binds "com.jalsator.runtime.OMProcessService2".
            intent.setComponent(new ComponentName(OMApplication.getApplicationPackageName(), JALSATOR_PROCESSSERVICE_ID
                    + mServiceNumber));
            // bindService returns false when the service cannot be bound, for example when no
            // component with that slot's name is declared.
            mBound = context.bindService(intent, this, mBindFlag);
            if (!mBound) {
                OMProcessServiceHelper.getInstance().free(this);
                OMProcessServiceHelper.nativeOnProcessCreate(mNativeHandler, -1);
            }
            return mBound;
        }

        public void unbind() {
            if (mBound) {
                Context context = OMApplication.getApplicationContext();
                context.unbindService(this);
                mBound = false;
            }
        }

        public boolean isBound() {
            return mBound;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The spawn itself is posted to the handler thread, because spawn can block for up to
            // 20 seconds and onServiceConnected runs on the main thread.
            mProcessService = OMIProcessService.Stub.asInterface(service);
            // The handler ignores the message's what value; only obj, the connection, is used.
            Message msg = mHandler.obtainMessage(0, this);
            mHandler.sendMessage(msg);
        }

        public int pid() {
            return mPid;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            mProcessService = null;
            // Returns the slot; a destroy notice is sent only if spawn had already stored a pid.
            OMProcessServiceHelper.getInstance().free(this);
        }
    }

    private static class LazyHolder {
        private static final OMProcessServiceHelper INSTANCE = new OMProcessServiceHelper();
    }

    private OMProcessServiceHelper() {

        ApplicationInfo appInfo = OMApplication.getApplicationInfo();
        if (appInfo != null)
            mLimitOfProcessService = appInfo.metaData.getInt(NUM_PROCESS_SERVICES);
        else
            throw new RuntimeException("Could not initialize OMProcessService");

        if (mLimitOfProcessService < MIN_NUM_PROCESS_SERVICES)
            throw new RuntimeException(
                    "At least " + MIN_NUM_PROCESS_SERVICES + " ProcessService(s) are needed for jalsator runtime.");

        // Slots are 0 to limit-1; with a limit of 3, the services are OMProcessService0,
        // OMProcessService1 and OMProcessService2.
        for (int i = 0; i < mLimitOfProcessService; i++)
            mFreeServiceSlots.add(i);

        HandlerThread processServiceConnectionHandlerThread = new HandlerThread("ProcessServiceConnectionHandler",
                Process.THREAD_PRIORITY_MORE_FAVORABLE);
        processServiceConnectionHandlerThread.start();
        // Every spawn call runs on this one thread, so spawns from separate starts run one after
        // another.
        mHandler = new ProcessServiceConnectionHandler(processServiceConnectionHandlerThread.getLooper());

        sInitialized = true;
    }

    public static OMProcessServiceHelper getInstance() {
        return LazyHolder.INSTANCE;
    }

    private Map<Integer, ProcessServiceConnection> mPidServiceMap = new ConcurrentHashMap<Integer, ProcessServiceConnection>();

    /**
     * FIFO: a freed slot goes to the back of the queue, so it is reused after the slots that have
     * stayed free longer.
     */
    private Queue<Integer> mFreeServiceSlots = new ConcurrentLinkedQueue<Integer>();

    /**
     * A concurrent set of connections that have been allocated and not yet freed.
     */
    private Set<ProcessServiceConnection> mServices = Collections
            .newSetFromMap(new ConcurrentHashMap<ProcessServiceConnection, Boolean>());

    private int mLimitOfProcessService;

    // TODO / WARNING native start should not be too fast, or the pipe used for
    // notification may be reset before we fill notification in the FIFO
    private static native void nativeOnProcessCreate(long handler, int pid);

    private static native void nativeOnProcessDestroy(long handler);

    private static ParcelFileDescriptor[] parcelFileDescriptors(int[] fds) {
        ParcelFileDescriptor[] ret = new ParcelFileDescriptor[fds.length];
        for (int i = 0; i < fds.length; i++) {
            try {
                // fromFd duplicates the descriptor, so the caller keeps its own; a failed
                // conversion leaves null, which the service side turns into -1.
                ret[i] = ParcelFileDescriptor.fromFd(fds[i]);
            } catch (IOException e) {
                Log.w(TAG, "Failed to convert native fd to ParcelFileDescriptor", e);
                ret[i] = null;
            }
        }
        return ret;
    }

    public static int getLimitOfProcessService() {
        return getInstance().mLimitOfProcessService;
    }

    /**
     * The result arrives later through nativeOnProcessCreate, not as a return value; a null fds
     * array is treated as an empty one.
     */
    public static void start(long handler, int bindFlag, boolean loadRuntime, int[] fds, byte[] data) {
        Log.d(TAG, "OMProcessServiceHelper.start");
        if (!OMApplication.isApplicationLoaded())
            throw new IllegalStateException("Calling OMRuntimeServiceHelper.startService before loading application.");
        fds = (fds == null) ? new int[0] : fds;
        getInstance()._start(handler, bindFlag, loadRuntime, fds, data);
    }

    public static void stop(int pid) {
        // A pid that has no recorded connection is logged and ignored.
        getInstance().free(pid);
    }

    private ProcessServiceConnectionHandler mHandler;

    public static void testOnNeed() {
        if (System.getenv("POSIX_SPAWN_TEST") != null) {
            TEST();
        }
    }

    // Used only for handling the initialization of ProcessServiceConnection
    private class ProcessServiceConnectionHandler extends Handler {

        public ProcessServiceConnectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            ProcessServiceConnection processServiceConnection = (ProcessServiceConnection) message.obj;
            // Reset first, so a spawn that throws leaves -1 and the finally block frees the
            // connection.
            processServiceConnection.mPid = -1;
            try {
                // Blocks this thread until the service's spawn returns, which can take up to its
                // 20-second wait.
                processServiceConnection.mPid = processServiceConnection.mProcessService.spawn(
                        processServiceConnection.mCallbackBinder,
                        processServiceConnection.mConnectionArgs.mLoadRuntime,
                        processServiceConnection.mConnectionArgs.mFds,
                        processServiceConnection.mConnectionArgs.mData);
                Log.d(TAG, "spawn returns pid " + processServiceConnection.mPid);
            } catch (Exception e) {
                // TODO: Do we need to handle the disconnection in onServiceDisconnected?
                Log.e(TAG, "Failed to setup connection.", e);
            } finally {
                if (processServiceConnection.mPid == -1) {
                    // Spawn failed: release the connection and its service slot.
                    OMProcessServiceHelper.getInstance().free(processServiceConnection);
                } else {
                    mPidServiceMap.put(processServiceConnection.mPid, processServiceConnection);
                }
                // Runs after the pid is recorded or the connection is freed, so native code learns
                // the outcome only once the bookkeeping is done.
                nativeOnProcessCreate(processServiceConnection.mNativeHandler, processServiceConnection.mPid);
            }
        }
    }

    private ProcessServiceConnection _start(long handler, int bindFlag, boolean loadRuntime, int[] fds, byte[] data) {
        ProcessServiceConnection connection = null;
        // Taking a slot and creating the connection happen under the class lock; the bind runs
        // outside it.
        synchronized (OMProcessServiceHelper.class) {
            if (mFreeServiceSlots.isEmpty()) {
                Log.e(TAG, "No available ProcessService");
                nativeOnProcessCreate(handler, -1);
                return null;
            }
            int slot = mFreeServiceSlots.remove();
            // The flag's sign picks the priority: for example, 1 gives BIND_AUTO_CREATE |
            // BIND_WAIVE_PRIORITY, -1 gives BIND_AUTO_CREATE | BIND_IMPORTANT, and 0 gives
            // BIND_AUTO_CREATE alone.
            if (bindFlag > 0) {
                bindFlag = Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY;
            } else if (bindFlag < 0) {
                bindFlag = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            } else {
                bindFlag = Context.BIND_AUTO_CREATE;
            }
            connection = new ProcessServiceConnection(handler, bindFlag, slot, new ConnectionArgs(loadRuntime, parcelFileDescriptors(fds), data));
        }
        if (connection != null) {
            // Added before bind so that, if bind fails, its call to free finds the connection and
            // returns the slot.
            mServices.add(connection);
            connection.bind();
        }
        return connection;
    }

    private void free(int pid) {
        ProcessServiceConnection connection = mPidServiceMap.get(pid);
        if (connection == null) {
            Log.w(TAG, "Trying to stop a non-existing ProcessService");
            return;
        }
        free(connection);
    }

    private void free(ProcessServiceConnection connection) {
        // A process that dies during spawn is freed by onServiceDisconnected and again after the
        // failed spawn: only the first free queues the slot and sends the destroy notice.
        if (!mServices.remove(connection)) {
            return;
        }
        // A pid above zero exists only after a spawn that succeeded, so native code gets a destroy
        // notice only for a process it was told had been created.
        if (connection.pid() > 0) {
            mPidServiceMap.remove(connection.pid());
            nativeOnProcessDestroy(connection.mNativeHandler);
        }
        if (connection.isBound())
            connection.unbind();
        // The descriptors that fromFd duplicated for this connection are closed with it.
        for (ParcelFileDescriptor fd : connection.mConnectionArgs.mFds) {
            try {
                if (fd != null)
                    fd.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close a duplicated fd", e);
            }
        }
        // The slot becomes available to the next start only after unbinding and closing the
        // descriptors.
        mFreeServiceSlots.add(connection.mServiceNumber);
    }
}

/*
 * Runs inside a numbered service process and answers the parent process over a binder. The Service
 * forwards each lifecycle event by name to onEvent, which looks it up in a handler map the
 * singleton's constructor fills once. preOnCreate stores the service for later use, and onBind
 * hands out mBinder. Its spawn starts a thread that loads the application if needed and runs
 * nativeStart, then blocks until setCreationResult reports or 20 seconds pass, and returns this
 * process's pid or -1. The exit code nativeStart returns is kept for onDestroy, which ends the
 * process with it.
 */
package com.jalsator.runtime;

import android.app.Service;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class OMProcessServiceHandler {

    private final static boolean DEBUG = false;

    /**
     * Receives the service and an event-specific argument array; whatever it returns is handed
     * back to the caller of the static onEvent.
     */
    protected interface EventHandler {
        Object onEvent(Service service, Object[] extra);
    }

    private static final String TAG = "jalsator";

    /**
     * One shared handler for events that need no action: it ignores its arguments and returns
     * null.
     */
    private static EventHandler sIdleHandler = new EventHandler() {
        @Override
        public Object onEvent(Service service, Object[] extra) {
            return null;
        }
    };

    /**
     * Receives raw descriptors, with -1 for each null entry spawn received, and the argument
     * bytes; its int result becomes mCachedExitCode.
     */
    private static native int nativeStart(int[] fds, byte[] data);

    private static class LazyHolder {
        /**
         * The JVM initializes LazyHolder once, on first access, so the constructor's handler
         * registration runs exactly once.
         */
        private static final OMProcessServiceHandler INSTANCE = new OMProcessServiceHandler();
    }

    /**
     * Keyed by event name; a later bindHandler for the same name replaces the earlier entry.
     */
    private HashMap<String, EventHandler> mHandlerMap = new HashMap<String, EventHandler>();

    private OMIProcessServiceCallback       mMainProcessCallback;
    private Service                         mProcessService;
    /**
     * mCreationSuccess and mCreationReported are read and written under mLockObject: spawn resets
     * both, and setCreationResultAndNotify sets both.
     */
    private boolean                         mCreationSuccess = false;
    private boolean                         mCreationReported = false;
    private Object                          mLockObject = new Object();
    private Thread                          mMainThread;      // TODO: multiple thread support
    /**
     * Stays -1 until nativeStart returns, so a service destroyed while native code still runs
     * exits with -1.
     */
    private int                             mCachedExitCode = -1;

    private static final int MAX_WAITING_TIME_SEC = 20;

    /**
     * Every onBind returns this same binder instance.
     */
    private final OMIProcessService.Stub mBinder = new OMIProcessService.Stub() {
        @Override
        public int spawn(OMIProcessServiceCallback cb, boolean loadRuntime, ParcelFileDescriptor[] fds, byte[] arguments) {
            // For detecting recursion spawn
            if (mMainThread != null && mMainThread.isAlive()) {
                // Recursion spawn is not allowed, throw a WTF, and fail
                Log.wtf(TAG, "Recursive spawn happens on ProcessService!!!!");
                return -1;
            }
            mMainProcessCallback = cb;
            // detachFd hands ownership of each descriptor to the int, so the ParcelFileDescriptor
            // no longer closes it and the native side keeps it open.
            final int[] rawFds = new int[fds.length];
            for (int i = 0; i < fds.length; i++) {
                if (fds[i] == null){
                    rawFds[i] = -1;
                }
                else {
                    rawFds[i] = fds[i].detachFd();
                }
            }

            // The flags are cleared before the thread starts, so a report left over from an
            // earlier spawn cannot end this wait and the new thread's own report cannot be erased
            // afterwards.
            synchronized (mLockObject) {
                mCreationSuccess = false;
                mCreationReported = false;
            }
            mMainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // For ProcessService bound to non-application process.
                    if (!OMApplication.isApplicationLoaded()) {
                        // loadRuntime chooses between a full load and one with the DISABLE_RUNTIME
                        // option; either way mProcessService must already be set by preOnCreate.
                        if (loadRuntime) {
                            OMApplication.loadApplication(mProcessService, mProcessService.getClass().getClassLoader(),
                                null);
                        }
                        else {
                            OMApplication.loadApplication(mProcessService, mProcessService.getClass().getClassLoader(),
                                null, OMApplication.ApplicationLoadingOption.DISABLE_RUNTIME);
                        }
                    }
                    Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    // Blocks for as long as the native code runs; spawn's wait ends only when
                    // setCreationResult reports or the timeout passes, not when this returns.
                    mCachedExitCode = nativeStart(rawFds, arguments);
                    try {
                        mMainProcessCallback.done();
                    } catch (RemoteException e) {
                        Log.d(TAG, "killing self...");
                        // A RemoteException means the caller's callback can no longer be reached,
                        // so this process ends itself instead of lingering.
                        Process.killProcess(Process.myPid());
                    }
                }
            });
            mMainThread.start();

            // Wait until the creation result is reported through setCreationResult().
            waitUninterruptibly(MAX_WAITING_TIME_SEC, TimeUnit.SECONDS);
            // After a timeout mCreationSuccess is still false from the reset, so the caller gets
            // -1 while the native thread keeps running.
            if (!mCreationSuccess) {
                return -1;
            } else {
                // The parent uses this pid as the key for the connection it later frees.
                return Process.myPid();
            }
        }

        @Override
        public void indirectSpawnResult(long token, int result) {
            throw new UnsupportedOperationException("The spawn for child process (ProcessService) is not supported yet.");
        }

        @Override
        public boolean killable() {
            // Killable when no thread was started, the thread has finished, or preOnDestroy has
            // interrupted it.
            boolean alive = mMainThread != null && mMainThread.isAlive();
            // If mMainThread.isInterrupted() is true, onDestroy() is called by the system, we can "believe" the system
            // that we can be destoryed. And onDestroy() will call System.exit().
            return !alive || mMainThread.isInterrupted();
        }
    };

    private OMProcessServiceHandler() {
        bindHandler("onStartCommand", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] extra) {
                return onStartCommand(service, (Intent) extra[0], (int) extra[1], (int) extra[2]);
            }
        });
        bindHandler("onBind", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] extra) {
                return onBind(service, (Intent) extra[0]);
            }
        });
        // TODO: Not sure if we should support onUnbind or rebind
        bindIdleHandler("onUnbind");
        bindHandler("onUnbind", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] extra) {
                return onUnbind(service, (Intent) extra[0]);
            }
        });
        bindHandler("preOnCreate", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] extra) {
                preOnCreate(service);
                return null;
            }
        });
        bindIdleHandler("onCreate");
        bindHandler("onDestroy", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] extra) {
                onDestroy(service);
                return null;
            }
        });
        bindIdleHandler("onLowMemory");
        bindIdleHandler("onTrimMemory");
        bindHandler("preOnDestroy", new EventHandler() {
            @Override
            public Object onEvent(Service service, Object[] extra) {
                preOnDestroy(service);
                return null;
            }
        });
    }

    /**
     * Unknown event names are logged and yield null, the same result the idle handler gives.
     */
    public static Object onEvent(Service service, String event, Object[] extra) {
        EventHandler handler = LazyHolder.INSTANCE.mHandlerMap.get(event);
        if (handler == null) {
            Log.e(TAG, "Unhandled event handler " + event + ". Ignoring");
            return null;
        } else {
            return handler.onEvent(service, extra);
        }
    }

    private void preOnCreate(Service service) {
        mProcessService = service;
    }

    private Object onStartCommand(Service service, Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start is delivered.
        return Service.START_NOT_STICKY;
    }

    private Object onBind(Service service, Intent intent) {
        return mBinder;
    }

    private Object onUnbind(Service service, Intent intent) {
        // Returning false from onUnbind means the system will not call onRebind for later binds.
        return Boolean.FALSE;
    }

    private void preOnDestroy(Service service) {
        if (mMainThread != null && mMainThread.isAlive()) {
            mMainThread.interrupt();
        }
        // Allow service to exit, if not, the service will be zombie. If we call stopSelf, service will exit by the
        // system
        // automatically based on the reference counter of service. If not, we may kill ourself.
        service.stopSelf();
    }

    private void onDestroy(Service service) {
        // Suicide
        System.exit(mCachedExitCode);
    }

    public static void setCreationResult(boolean success) {
        LazyHolder.INSTANCE.setCreationResultAndNotify(success);
    }

    /**
     * Setting mCreationReported under the lock lets waitUninterruptibly see a report that arrived
     * before its wait began, since its loop checks the flag before waiting.
     */
    private void setCreationResultAndNotify(boolean success) {
        synchronized (mLockObject) {
            mCreationSuccess = success;
            mCreationReported = true;
            mLockObject.notifyAll();
        }
    }

    /**
     * Waits until setCreationResult has reported, before or during this wait, or until the time is
     * up. An interrupt does not end the wait; the thread's interrupt flag is set again afterwards.
     */
    private void waitUninterruptibly(long time, TimeUnit unit) {
        boolean interrupted = false;
        synchronized (mLockObject) {
            long nanos = unit.toNanos(time);
            long deadline = System.nanoTime() + nanos;
            // The remaining time is recomputed from a fixed deadline, so early wakeups do not
            // extend the wait: with 20 s (20,000,000,000 ns), a wakeup after 5 s leaves
            // 15,000,000,000 ns, and the loop stops once that reaches zero or below.
            while (!mCreationReported && nanos > 0) {
                try {
                    TimeUnit.NANOSECONDS.timedWait(mLockObject, nanos);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                nanos = deadline - System.nanoTime();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    protected void bindHandler(String event, EventHandler eventHandler) {
        // Also used to replace an existing binding, since the map keeps one handler per event.
        mHandlerMap.put(event, eventHandler);
    }

    protected void bindIdleHandler(String event) {
        mHandlerMap.put(event, sIdleHandler);
    }

    protected void unbindHandler(String event) {
        // Once removed, that event is logged as unhandled and onEvent returns null.
        mHandlerMap.remove(event);
    }
}

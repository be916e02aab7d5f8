/*
 * Acts as an IBinder for a named system service, fetching the real binder from ServiceManager on
 * first use and caching it. Every IBinder method calls getBinder first, then forwards to the
 * cached binder, or returns null or false, or does nothing, when the service is not found. A death
 * notice clears the cache so the next call fetches again, and transact retries once after a
 * DeadObjectException.
 */
package rikka.hidden.compat.util;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileDescriptor;

public class SystemServiceBinder<T extends IInterface> implements IBinder, IBinder.DeathRecipient {

    /**
     * Shared by all instances; when set, each binder fetched afterwards goes through wrapBinder
     * before caching, while binders already cached stay as they were.
     */
    @Nullable
    public static OnGetBinderListener binderListener;

    public final String serviceName;
    public final ServiceCreator<T> serviceCreator;

    /**
     * Null until the first successful fetch, and null again after binderDied or a
     * DeadObjectException in transact.
     */
    public IBinder binder;
    public IInterface localInterface;

    public SystemServiceBinder(String serviceName, ServiceCreator<T> serviceCreator) {
        this.serviceName = serviceName;
        this.serviceCreator = serviceCreator;
    }

    public IBinder getBinder() {
        if (binder != null) {
            return binder;
        }

        // A null result means the service is not registered; nothing is cached, so the next call
        // asks ServiceManager again.
        IBinder binder = ServiceManager.getService(serviceName);
        if (binder == null) {
            return null;
        }

        if (binderListener != null) {
            binder = binderListener.wrapBinder(binder);
        }

        // If linking throws, the binder is still cached, and the cache is then cleared only by the
        // DeadObjectException path in transact.
        try {
            binder.linkToDeath(this, 0);
        } catch (Throwable ignored) {
            // a failed link is ignored
        }

        this.binder = binder;
        return this.binder;
    }

    @Override
    public void binderDied() {
        IBinder binder = this.binder;
        // Skips cleanup when nothing is cached or the cached binder still reports alive, as for a
        // notice about a binder that was already replaced.
        if (binder == null || binder.isBinderAlive()) {
            return;
        }
        // Unlinks before dropping the reference, so the next getBinder links afresh to the
        // replacement.
        binder.unlinkToDeath(this, 0);
        this.binder = null;
        localInterface = null;
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        IBinder binder = getBinder();
        if (binder != null) {
            binder.dump(fd, args);
        }
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        IBinder binder = getBinder();
        if (binder != null) {
            binder.dumpAsync(fd, args);
        }
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
            android.os.ShellCallback shellCallback, android.os.ResultReceiver resultReceiver) throws RemoteException {
        IBinder binder = getBinder();
        if (binder != null) {
            binder.shellCommand(in, out, err, args, shellCallback, resultReceiver);
        }
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        IBinder binder = getBinder();
        return binder != null ? binder.getInterfaceDescriptor() : null;
    }

    @Override
    public boolean isBinderAlive() {
        IBinder binder = getBinder();
        return binder != null && binder.isBinderAlive();
    }

    @Override
    public void linkToDeath(@NonNull DeathRecipient recipient, int flags) throws RemoteException {
        IBinder binder = getBinder();
        if (binder != null) {
            binder.linkToDeath(recipient, flags);
        }
    }

    @Override
    public boolean pingBinder() {
        IBinder binder = getBinder();
        return binder != null && binder.pingBinder();
    }

    @Override
    public IInterface queryLocalInterface(@NonNull String descriptor) {
        IBinder binder = getBinder();
        return binder != null ? binder.queryLocalInterface(descriptor) : null;
    }

    @Override
    public boolean transact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
        // Example: after the service restarts, the first transact throws DeadObjectException, the
        // cache is cleared, getBinder fetches and links the new binder, and the call is repeated
        // once; a second failure reaches the caller.
        IBinder binder = getBinder();
        if (binder != null) {
            try {
                return binder.transact(code, data, reply, flags);
            } catch (DeadObjectException e) {
                // the service died: fetch it again and retry once
                this.binder = null;
                IBinder newBinder = getBinder();
                if (newBinder != null) {
                    return newBinder.transact(code, data, reply, flags);
                }
            }
        }

        // Returns false when no binder could be obtained, including when the refetch after a dead
        // object finds no service.
        return false;
    }

    @Override
    public boolean unlinkToDeath(@NonNull DeathRecipient recipient, int flags) {
        IBinder binder = getBinder();
        return binder != null && binder.unlinkToDeath(recipient, flags);
    }

    public interface ServiceCreator<T> {
    }

    /**
     * Listener for Binder retrieval
     */
    public interface OnGetBinderListener {

        /**
         * Wraps the Binder again
         *
         * @param original original binder
         * @return Rewrapped binder
         */
        IBinder wrapBinder(IBinder original);
    }

}

/*
 * Defines the Binder contract between the app and its ShellManagerService, with a Stub that
 * receives calls and a Proxy that sends them. A client gets an IShellManager from asInterface: the
 * local object when the binder lives in the same process, otherwise a Proxy. Each Proxy method
 * writes the interface token and its arguments, makes a synchronous transact with its call code,
 * then reads an exception header and the result. Stub.onTransact checks the token, dispatches on
 * the code, and writes the no-exception header before the result. Both sides must write and read
 * the same values in the same order.
 */
package com.pelrotia.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ParcelFileDescriptor;
import com.pelrotia.engine.IMirrorManager;

/**
 * Binder interface of the app's ShellManagerService: projection attach/detach with the frozen
 * config, and the broker that hands the mirror manager from system_server to the app.
 */
public interface IShellManager extends IInterface {
  /**
   * Both sides must use the same descriptor. The proxy writes it as the interface token and
   * onTransact checks it.
   */
  String DESCRIPTOR = "com.pelrotia.service.IShellManager";

  boolean createVirtualDisplayBefore();

  boolean destroyVirtualDisplayAfter();

  IMirrorManager getMirrorManager();

  boolean publishMirrorManager(IMirrorManager manager);

  void projectionAttached();

  void projectionDetached();

  String getProjectionConfigXml();

  ParcelFileDescriptor getProjectionWallpaper();

  boolean isMirrorEnabledLive();

  void publishProjectionFocusState(boolean barHasFocus, int focusAccent);

  abstract class Stub extends Binder implements IShellManager {
    /**
     * These codes are the wire identity of each method. Both sides must agree on every number, and
     * all of them fall inside the user call range, so onTransact enforces the token for each one.
     */
    static final int TRANSACTION_createVirtualDisplayBefore = 1;
    static final int TRANSACTION_destroyVirtualDisplayAfter = 2;
    static final int TRANSACTION_getMirrorManager = 3;
    static final int TRANSACTION_publishMirrorManager = 4;
    static final int TRANSACTION_projectionAttached = 5;
    static final int TRANSACTION_projectionDetached = 6;
    static final int TRANSACTION_getProjectionConfigXml = 7;
    static final int TRANSACTION_getProjectionWallpaper = 8;
    static final int TRANSACTION_isMirrorEnabledLive = 9;
    static final int TRANSACTION_publishProjectionFocusState = 10;

    public Stub() {
      // Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
      // return it directly within the same process.
      this.attachInterface(this, IShellManager.DESCRIPTOR);
    }

    public static IShellManager asInterface(IBinder obj) {
      if (obj == null) {
        // A null binder gives a null interface, so callers must check the result.
        return null;
      }
      // A binder from the same process returns the local object, so calls skip parceling.
      IInterface iin = obj.queryLocalInterface(IShellManager.DESCRIPTOR);
      if (iin instanceof IShellManager) {
        return (IShellManager) iin;
      }
      // Any other binder, including a local one registered under a different descriptor, is
      // wrapped in a Proxy that marshals every call.
      return new IShellManager.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only user call codes carry an interface token. System codes such as INTERFACE_TRANSACTION
      // are not checked.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(IShellManager.DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION: {
          // Answers a descriptor query with DESCRIPTOR, which lets a peer check what interface
          // this binder implements.
          reply.writeString(IShellManager.DESCRIPTOR);
          return true;
        }
        case TRANSACTION_createVirtualDisplayBefore: {
          boolean _result = this.createVirtualDisplayBefore();
          // The no-exception header must come before the result, because the proxy's readException
          // consumes it first.
          reply.writeNoException();
          // Booleans travel as ints, 1 or 0, and the proxy reads any non-zero value as true.
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_destroyVirtualDisplayAfter: {
          boolean _result = this.destroyVirtualDisplayAfter();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_getMirrorManager: {
          IMirrorManager _result = this.getMirrorManager();
          reply.writeNoException();
          // Writes the manager's binder, or null. The proxy turns it back into an interface with
          // asInterface, so a null manager arrives as null.
          reply.writeStrongInterface(_result);
          return true;
        }
        case TRANSACTION_publishMirrorManager: {
          // A null binder here gives a null manager, which is passed through to
          // publishMirrorManager unchanged.
          IMirrorManager manager = IMirrorManager.Stub.asInterface(data.readStrongBinder());
          boolean _result = this.publishMirrorManager(manager);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_projectionAttached: {
          this.projectionAttached();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_projectionDetached: {
          this.projectionDetached();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getProjectionConfigXml: {
          String _result = this.getProjectionConfigXml();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getProjectionWallpaper: {
          ParcelFileDescriptor _result = this.getProjectionWallpaper();
          reply.writeNoException();
          // writeTypedObject writes a presence marker before the descriptor, so a null result
          // reaches the proxy as null. With the return-value flag, ParcelFileDescriptor closes
          // this side's descriptor once it has been written.
          reply.writeTypedObject(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_isMirrorEnabledLive: {
          boolean _result = this.isMirrorEnabledLive();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_publishProjectionFocusState: {
          // Arguments are read in the order the proxy wrote them: the focus flag as an int, then
          // the accent.
          boolean barHasFocus = (0 != data.readInt());
          int focusAccent = data.readInt();
          this.publishProjectionFocusState(barHasFocus, focusAccent);
          reply.writeNoException();
          return true;
        }
        default: {
          // Unknown codes fall back to Binder's default handling instead of being dispatched here.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    public static class Proxy implements IShellManager {
      /**
       * The remote binder that every call in this proxy is sent through.
       */
      private IBinder mRemote;

      public Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returning the remote binder means that passing this proxy on to another process forwards
        // the original service, not a second wrapper.
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return IShellManager.DESCRIPTOR;
      }

      @Override
      public boolean createVirtualDisplayBefore() {
        // Both parcels come from the shared pool and are recycled in the finally block, even when
        // transact throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          // Flags 0 make this a blocking two-way call, so the thread waits until the stub has
          // replied.
          mRemote.transact(Stub.TRANSACTION_createVirtualDisplayBefore, data, reply, 0);
          // readException rethrows any exception recorded in the reply before the result is read.
          reply.readException();
          return (0 != reply.readInt());
        } catch (RemoteException e) {
          // The interface methods declare no RemoteException, so it is rethrown unchecked and
          // reaches the caller unwrapped.
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean destroyVirtualDisplayAfter() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_destroyVirtualDisplayAfter, data, reply, 0);
          reply.readException();
          return (0 != reply.readInt());
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public IMirrorManager getMirrorManager() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getMirrorManager, data, reply, 0);
          reply.readException();
          // A null binder in the reply becomes a null manager.
          return IMirrorManager.Stub.asInterface(reply.readStrongBinder());
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean publishMirrorManager(IMirrorManager manager) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          // Sends the manager's binder, or null when manager is null. The stub rebuilds the
          // interface with asInterface.
          data.writeStrongInterface(manager);
          mRemote.transact(Stub.TRANSACTION_publishMirrorManager, data, reply, 0);
          reply.readException();
          return (0 != reply.readInt());
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void projectionAttached() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_projectionAttached, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void projectionDetached() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_projectionDetached, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public String getProjectionConfigXml() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getProjectionConfigXml, data, reply, 0);
          reply.readException();
          // The string may be null when the service returned null.
          return reply.readString();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ParcelFileDescriptor getProjectionWallpaper() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getProjectionWallpaper, data, reply, 0);
          reply.readException();
          // Reads the presence marker first, so an absent wallpaper yields null rather than a
          // descriptor.
          return reply.readTypedObject(ParcelFileDescriptor.CREATOR);
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean isMirrorEnabledLive() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isMirrorEnabledLive, data, reply, 0);
          reply.readException();
          return (0 != reply.readInt());
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void publishProjectionFocusState(boolean barHasFocus, int focusAccent) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IShellManager.DESCRIPTOR);
          // Writes the focus flag as 1 or 0 and then the accent, which is the order the stub reads
          // them in.
          data.writeInt(barHasFocus ? 1 : 0);
          data.writeInt(focusAccent);
          mRemote.transact(Stub.TRANSACTION_publishProjectionFocusState, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      // Rethrows a checked exception without declaring it.
      @SuppressWarnings("unchecked")
      private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // Erasure removes the cast to E, so any Throwable is thrown as it is. The RuntimeException
        // return type lets callers write throw rethrow(e), although this method never returns
        // normally.
        throw (E) thrown;
      }
    }
  }
}

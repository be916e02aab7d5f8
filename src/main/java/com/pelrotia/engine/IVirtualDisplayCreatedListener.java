/*
 * Binder interface with a single one-way callback that reports a display id and whether that
 * display is available. A sender gets a Proxy from Stub.asInterface and calls onAvailableDisplay,
 * which writes the descriptor, the id and the flag into a Parcel. A receiver subclasses Stub,
 * whose onTransact checks the descriptor, reads the same fields in the same order and calls its
 * own implementation. Default is a no-op implementation with no binder.
 */
package com.pelrotia.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVirtualDisplayCreatedListener extends IInterface {
  String DESCRIPTOR = "com.pelrotia.engine.IVirtualDisplayCreatedListener";

  void onAvailableDisplay(int displayId, boolean available);

  public static class Default implements IVirtualDisplayCreatedListener {
    @Override
    public void onAvailableDisplay(int displayId, boolean available) {}

    @Override
    public IBinder asBinder() {
      return null;
    }
  }

  abstract class Stub extends Binder implements IVirtualDisplayCreatedListener {
    /**
     * Equals FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_onAvailableDisplay = 1;

    public Stub() {
      this.attachInterface(this, IVirtualDisplayCreatedListener.DESCRIPTOR);
    }

    public static IVirtualDisplayCreatedListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // Within one process the binder hands back the local Stub itself, so calls skip parceling;
      // otherwise a Proxy forwards them.
      IInterface iin = obj.queryLocalInterface(IVirtualDisplayCreatedListener.DESCRIPTOR);
      if (iin instanceof IVirtualDisplayCreatedListener) {
        return (IVirtualDisplayCreatedListener) iin;
      }
      return new IVirtualDisplayCreatedListener.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only application-defined codes carry the interface token; system codes such as
      // INTERFACE_TRANSACTION are handled without checking it.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(IVirtualDisplayCreatedListener.DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(IVirtualDisplayCreatedListener.DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onAvailableDisplay: {
          int displayId = data.readInt();
          // Matches the Proxy's encoding of the boolean as 1 or 0; any non-zero int reads as true.
          boolean available = (0 != data.readInt());
          this.onAvailableDisplay(displayId, available);
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    public static class Proxy implements IVirtualDisplayCreatedListener {
      private IBinder mRemote;

      public Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return IVirtualDisplayCreatedListener.DESCRIPTOR;
      }

      @Override
      public void onAvailableDisplay(int displayId, boolean available) {
        try {
          Parcel data = Parcel.obtain();
          try {
            data.writeInterfaceToken(IVirtualDisplayCreatedListener.DESCRIPTOR);
            // Fields are written in the order Stub.onTransact reads them: token, then id, then
            // flag.
            data.writeInt(displayId);
            data.writeInt(available ? 1 : 0);
            // FLAG_ONEWAY returns without waiting for the receiver, which is why no reply parcel
            // is passed.
            mRemote.transact(Stub.TRANSACTION_onAvailableDisplay, data, null, FLAG_ONEWAY);
          } finally {
            data.recycle();
          }
        } catch (RemoteException e) {
          // rethrow throws the RemoteException itself as unchecked and never returns. The outer
          // throw only marks this path as ending, to satisfy Java's flow rules.
          throw rethrow(e);
        }
      }

      // Rethrows a checked exception without declaring it.
      @SuppressWarnings("unchecked")
      private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
      }
    }
  }
}

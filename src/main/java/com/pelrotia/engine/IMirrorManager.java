/*
 * Carries calls between a client and the mirror service over Binder. A caller wraps an IBinder
 * with Stub.asInterface and gets either the local object or a Proxy. Each Proxy method writes the
 * descriptor token and its arguments into a Parcel, sends a synchronous transaction under a fixed
 * code, then reads back an exception slot and, for boolean calls, an int. Stub.onTransact checks
 * the token, reads the arguments in the same order, calls the matching abstract method and writes
 * the reply. Codes, argument order and reply layout must stay identical on both sides, or the peer
 * reads misaligned data.
 */
package com.pelrotia.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceControl;

/**
 * Binder interface of the mirror service in system_server. Codes 1 to 26 are the original calls;
 * handleHomeFromTouch (27) and mirrorBinderAcquired (28) came later, so an older service does not
 * handle them.
 */
public interface IMirrorManager extends IInterface {
  /**
   * Both sides must use the same descriptor. The proxy writes it as the interface token and
   * onTransact checks it.
   */
  String DESCRIPTOR = "com.pelrotia.engine.IMirrorManager";

  /**
   * The SurfaceControl travels as a typed object; a null is sent as a null marker and arrives as
   * null.
   */
  void addMirror(SurfaceControl surfaceControl);

  void removeMirror(SurfaceControl surfaceControl);

  void bringAppToFront(String packageName, int userId);

  boolean bringShortcutAppToFront(String packageName, int userId);

  void handleBack();

  void handleHome();

  /**
   * Sends three ints followed by two longs, and returns the service's boolean answer.
   */
  boolean injectKeyEvent(int keyCode, int action, int metaState, long downTime, long eventTime);

  boolean isProjectionReady();

  void moveSecondTaskToFront();

  void moveTaskId(int taskId, boolean isVirtualDisplay);

  void moveTaskToFront(int taskId);

  /**
   * The listener travels as a binder reference rather than by value, so the receiving side holds
   * an interface that calls back into the caller's process.
   */
  void onCreateDisplay(int width, int height, int densityDpi, IVirtualDisplayCreatedListener listener);

  void onDestroyDisplay();

  boolean openShortcutApp(String packageName, int userId);

  void pressKey(int action);

  void removeTask(int taskId);

  void setDisplaySurface(Surface surface);

  void showRecents();

  void startActivity(String packageName, int userId);

  void startLauncher();

  void startTaskId(int taskId, String packageName, int userId);

  void toast(String msg);

  void toggleDisplayPower();

  void toggleRecents();

  void toggleRecentsForNavigation();

  void touch(MotionEvent motionEvent);

  void handleHomeFromTouch();

  /**
   * One of the four calls that return a value; the other 24 reply with only the exception slot.
   */
  boolean mirrorBinderAcquired();

  abstract class Stub extends Binder implements IMirrorManager {
    /**
     * Codes start at 1, which equals IBinder.FIRST_CALL_TRANSACTION, and are part of the wire
     * format. Renumbering or reordering them makes an unchanged peer run the wrong method.
     */
    static final int TRANSACTION_addMirror = 1;
    static final int TRANSACTION_removeMirror = 2;
    static final int TRANSACTION_bringAppToFront = 3;
    static final int TRANSACTION_bringShortcutAppToFront = 4;
    static final int TRANSACTION_handleBack = 5;
    static final int TRANSACTION_handleHome = 6;
    static final int TRANSACTION_injectKeyEvent = 7;
    static final int TRANSACTION_isProjectionReady = 8;
    static final int TRANSACTION_moveSecondTaskToFront = 9;
    static final int TRANSACTION_moveTaskId = 10;
    static final int TRANSACTION_moveTaskToFront = 11;
    static final int TRANSACTION_onCreateDisplay = 12;
    static final int TRANSACTION_onDestroyDisplay = 13;
    static final int TRANSACTION_openShortcutApp = 14;
    static final int TRANSACTION_pressKey = 15;
    static final int TRANSACTION_removeTask = 16;
    static final int TRANSACTION_setDisplaySurface = 17;
    static final int TRANSACTION_showRecents = 18;
    static final int TRANSACTION_startActivity = 19;
    static final int TRANSACTION_startLauncher = 20;
    static final int TRANSACTION_startTaskId = 21;
    static final int TRANSACTION_toast = 22;
    static final int TRANSACTION_toggleDisplayPower = 23;
    static final int TRANSACTION_toggleRecents = 24;
    static final int TRANSACTION_toggleRecentsForNavigation = 25;
    static final int TRANSACTION_touch = 26;
    /**
     * A new call must take code 29 or above; reusing a code would route calls from peers built
     * with the old table to a different method.
     */
    static final int TRANSACTION_handleHomeFromTouch = 27;
    static final int TRANSACTION_mirrorBinderAcquired = 28;

    /**
     * Attaching the descriptor lets queryLocalInterface on this binder return this object, which
     * is what asInterface relies on for in-process calls.
     */
    public Stub() {
      this.attachInterface(this, IMirrorManager.DESCRIPTOR);
    }

    /**
     * A null binder gives null; any other binder gives either the local implementation or a new
     * Proxy around it.
     */
    public static IMirrorManager asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // A binder from the same process returns the local object, so calls skip parceling.
      IInterface iin = obj.queryLocalInterface(IMirrorManager.DESCRIPTOR);
      if (iin instanceof IMirrorManager) {
        return (IMirrorManager) iin;
      }
      // The Proxy does not check that the remote speaks this interface; a mismatch shows up only
      // when the service's enforceInterface rejects the first call.
      return new IMirrorManager.Stub.Proxy(obj);
    }

    /**
     * The Stub is its own binder, while a Proxy returns the remote binder it wraps.
     */
    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only user call codes carry an interface token. System codes such as INTERFACE_TRANSACTION
      // are not checked.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        // enforceInterface throws SecurityException on a different token before any argument is
        // read, so no method runs on mismatched data.
        data.enforceInterface(IMirrorManager.DESCRIPTOR);
      }
      switch (code) {
        // The reply holds just the descriptor string, with no exception slot before it.
        case INTERFACE_TRANSACTION: {
          reply.writeString(IMirrorManager.DESCRIPTOR);
          return true;
        }
        case TRANSACTION_addMirror: {
          SurfaceControl surfaceControl = data.readTypedObject(SurfaceControl.CREATOR);
          this.addMirror(surfaceControl);
          // The exception slot is written before any result, because every Proxy method calls
          // readException before reading a value.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeMirror: {
          SurfaceControl surfaceControl = data.readTypedObject(SurfaceControl.CREATOR);
          this.removeMirror(surfaceControl);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_bringAppToFront: {
          String packageName = data.readString();
          int userId = data.readInt();
          this.bringAppToFront(packageName, userId);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_bringShortcutAppToFront: {
          String packageName = data.readString();
          int userId = data.readInt();
          boolean _result = this.bringShortcutAppToFront(packageName, userId);
          reply.writeNoException();
          // Booleans cross as ints: true is written as 1 and false as 0.
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_handleBack: {
          this.handleBack();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_handleHome: {
          this.handleHome();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_injectKeyEvent: {
          int keyCode = data.readInt();
          int action = data.readInt();
          int metaState = data.readInt();
          long downTime = data.readLong();
          long eventTime = data.readLong();
          // The fields are read in the order the Proxy wrote them: keyCode, action, metaState,
          // downTime, eventTime.
          boolean _result = this.injectKeyEvent(keyCode, action, metaState, downTime, eventTime);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_isProjectionReady: {
          boolean _result = this.isProjectionReady();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_moveSecondTaskToFront: {
          this.moveSecondTaskToFront();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_moveTaskId: {
          int taskId = data.readInt();
          // Any nonzero int reads as true.
          boolean isVirtualDisplay = (0 != data.readInt());
          this.moveTaskId(taskId, isVirtualDisplay);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_moveTaskToFront: {
          int taskId = data.readInt();
          this.moveTaskToFront(taskId);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onCreateDisplay: {
          int width = data.readInt();
          int height = data.readInt();
          int densityDpi = data.readInt();
          // The listener is rebuilt from the strong binder the Proxy wrote with
          // writeStrongInterface.
          IVirtualDisplayCreatedListener listener = IVirtualDisplayCreatedListener.Stub.asInterface(data.readStrongBinder());
          this.onCreateDisplay(width, height, densityDpi, listener);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onDestroyDisplay: {
          this.onDestroyDisplay();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_openShortcutApp: {
          String packageName = data.readString();
          int userId = data.readInt();
          boolean _result = this.openShortcutApp(packageName, userId);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_pressKey: {
          int action = data.readInt();
          this.pressKey(action);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeTask: {
          int taskId = data.readInt();
          this.removeTask(taskId);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setDisplaySurface: {
          // Read with Surface.CREATOR, matching the Proxy's writeTypedObject; a null marker gives
          // a null surface.
          Surface surface = data.readTypedObject(Surface.CREATOR);
          this.setDisplaySurface(surface);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_showRecents: {
          this.showRecents();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startActivity: {
          String packageName = data.readString();
          int userId = data.readInt();
          this.startActivity(packageName, userId);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startLauncher: {
          this.startLauncher();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startTaskId: {
          int taskId = data.readInt();
          String packageName = data.readString();
          int userId = data.readInt();
          // Here the order is int, String, int, unlike the String-then-int calls above.
          this.startTaskId(taskId, packageName, userId);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_toast: {
          String msg = data.readString();
          this.toast(msg);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_toggleDisplayPower: {
          this.toggleDisplayPower();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_toggleRecents: {
          this.toggleRecents();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_toggleRecentsForNavigation: {
          this.toggleRecentsForNavigation();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_touch: {
          MotionEvent motionEvent = data.readTypedObject(MotionEvent.CREATOR);
          this.touch(motionEvent);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_handleHomeFromTouch: {
          this.handleHomeFromTouch();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_mirrorBinderAcquired: {
          // The result goes after the exception slot, the layout that the Proxy's
          // mirrorBinderAcquired reads.
          boolean _result = this.mirrorBinderAcquired();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        default: {
          // Any code without a case here, including one in the call range after its token check,
          // goes to Binder's own onTransact.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    public static class Proxy implements IMirrorManager {
      /**
       * Fixed at construction; every call from this Proxy goes through this one binder.
       */
      private IBinder mRemote;

      public Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Returns the constant without a transaction, so it says nothing about what the remote side
       * implements.
       */
      public String getInterfaceDescriptor() {
        return IMirrorManager.DESCRIPTOR;
      }

      @Override
      public void addMirror(SurfaceControl surfaceControl) {
        // Both parcels come from Parcel's pool and are returned to it in the finally block
        // whatever the outcome.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeTypedObject(surfaceControl, 0);
          // Flags 0 make a synchronous call: the thread blocks until the service's onTransact has
          // written the reply.
          mRemote.transact(Stub.TRANSACTION_addMirror, data, reply, 0);
          // An exception that the service wrote into the reply, such as the SecurityException from
          // a token mismatch, is thrown here in the caller.
          reply.readException();
        } catch (RemoteException e) {
          // RemoteException, including DeadObjectException when the service process has died,
          // reaches the caller unchecked, since the interface declares no throws.
          throw rethrow(e);
        } finally {
          reply.recycle();
          // Once recycled, a parcel must not be touched, so nothing reads from reply after this
          // block.
          data.recycle();
        }
      }

      @Override
      public void removeMirror(SurfaceControl surfaceControl) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeTypedObject(surfaceControl, 0);
          mRemote.transact(Stub.TRANSACTION_removeMirror, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void bringAppToFront(String packageName, int userId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // The string goes before the int, the order the Stub's bringAppToFront case reads them.
          data.writeString(packageName);
          data.writeInt(userId);
          mRemote.transact(Stub.TRANSACTION_bringAppToFront, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean bringShortcutAppToFront(String packageName, int userId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeString(packageName);
          data.writeInt(userId);
          mRemote.transact(Stub.TRANSACTION_bringShortcutAppToFront, data, reply, 0);
          reply.readException();
          // The result is read inside the try, and finally recycles both parcels only after the
          // value has been taken.
          return (0 != reply.readInt());
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void handleBack() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // Calls without arguments send only the token, yet they still wait for the reply and its
          // exception slot.
          mRemote.transact(Stub.TRANSACTION_handleBack, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void handleHome() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_handleHome, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean injectKeyEvent(int keyCode, int action, int metaState, long downTime, long eventTime) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeInt(keyCode);
          data.writeInt(action);
          data.writeInt(metaState);
          data.writeLong(downTime);
          // The two longs follow the three ints, so changing the order or a type on one side
          // misreads every field after it.
          data.writeLong(eventTime);
          mRemote.transact(Stub.TRANSACTION_injectKeyEvent, data, reply, 0);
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
      public boolean isProjectionReady() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isProjectionReady, data, reply, 0);
          reply.readException();
          // Nonzero reads as true, matching the 1 or 0 the Stub writes.
          return (0 != reply.readInt());
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void moveSecondTaskToFront() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_moveSecondTaskToFront, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void moveTaskId(int taskId, boolean isVirtualDisplay) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeInt(taskId);
          // The boolean is sent as 1 or 0, which the Stub turns back with a nonzero test.
          data.writeInt(isVirtualDisplay ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_moveTaskId, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void moveTaskToFront(int taskId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeInt(taskId);
          mRemote.transact(Stub.TRANSACTION_moveTaskToFront, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onCreateDisplay(int width, int height, int densityDpi, IVirtualDisplayCreatedListener listener) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeInt(width);
          data.writeInt(height);
          data.writeInt(densityDpi);
          // writeStrongInterface writes the listener's binder, or a null binder when the listener
          // is null.
          data.writeStrongInterface(listener);
          mRemote.transact(Stub.TRANSACTION_onCreateDisplay, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onDestroyDisplay() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onDestroyDisplay, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean openShortcutApp(String packageName, int userId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // Same layout as bringShortcutAppToFront, but under its own code 14, so the service
          // dispatches it separately.
          data.writeString(packageName);
          data.writeInt(userId);
          mRemote.transact(Stub.TRANSACTION_openShortcutApp, data, reply, 0);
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
      public void pressKey(int action) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // action is sent as a bare int, with no check on this side.
          data.writeInt(action);
          mRemote.transact(Stub.TRANSACTION_pressKey, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void removeTask(int taskId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeInt(taskId);
          mRemote.transact(Stub.TRANSACTION_removeTask, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void setDisplaySurface(Surface surface) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // Sent as a typed object like addMirror's SurfaceControl, so a null surface arrives as
          // null.
          data.writeTypedObject(surface, 0);
          mRemote.transact(Stub.TRANSACTION_setDisplaySurface, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void showRecents() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_showRecents, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void startActivity(String packageName, int userId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeString(packageName);
          // String then int, as in the Stub's startActivity case.
          data.writeInt(userId);
          mRemote.transact(Stub.TRANSACTION_startActivity, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void startLauncher() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_startLauncher, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void startTaskId(int taskId, String packageName, int userId) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          data.writeInt(taskId);
          // int, String, int, matching the read order in the Stub's startTaskId case.
          data.writeString(packageName);
          data.writeInt(userId);
          mRemote.transact(Stub.TRANSACTION_startTaskId, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void toast(String msg) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // writeString accepts null, and the Stub's readString then returns null.
          data.writeString(msg);
          mRemote.transact(Stub.TRANSACTION_toast, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void toggleDisplayPower() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // Even a toggle with no arguments and no result blocks until the service has handled it.
          mRemote.transact(Stub.TRANSACTION_toggleDisplayPower, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void toggleRecents() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_toggleRecents, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void toggleRecentsForNavigation() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_toggleRecentsForNavigation, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void touch(MotionEvent motionEvent) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // The event is parceled by value, so the service works on a copy of the caller's
          // MotionEvent.
          data.writeTypedObject(motionEvent, 0);
          mRemote.transact(Stub.TRANSACTION_touch, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void handleHomeFromTouch() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          // It uses its own code, 27, not TRANSACTION_handleHome, so the service can tell the two
          // entry points apart.
          mRemote.transact(Stub.TRANSACTION_handleHomeFromTouch, data, reply, 0);
          reply.readException();
        } catch (RemoteException e) {
          throw rethrow(e);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean mirrorBinderAcquired() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(IMirrorManager.DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_mirrorBinderAcquired, data, reply, 0);
          reply.readException();
          // The boolean is read only after readException, so an exception from the service
          // surfaces instead of a false.
          return (0 != reply.readInt());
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
        // The cast to E is erased at runtime, so the original exception is thrown unchanged. The
        // RuntimeException return type lets callers write throw rethrow(e), which tells the
        // compiler that path ends even in methods that must return a value.
        throw (E) thrown;
      }
    }
  }
}

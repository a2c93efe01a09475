/*
 * Defines a Binder IPC contract for pushing location fixes, an NTRIP mode and surveyed points to
 * another process, and for reading back a pid and a point string. Stub.asInterface hands
 * same-process callers the local object and wraps a remote binder in Proxy. Proxy writes the
 * descriptor token and the arguments into a Parcel and sends them under a per-method transaction
 * code. The receiving Stub.onTransact checks the token, reads the arguments in the same order,
 * calls the implementation and writes the reply. When transact returns false and a default
 * implementation is registered, Proxy calls that instead; Default is one such implementation that
 * does nothing.
 */
package com.elnono.spatial.communication;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MapitExternalSockets extends IInterface {
  String newPointToString() throws RemoteException;

  void setNTRIPMode(int nType) throws RemoteException;

  /**
   * Unlike every other method here, this one declares no RemoteException.
   */
  void locationChanged(Location location);

  void ntripLocationChanged(Location location) throws RemoteException;

  int getPid() throws RemoteException;

  void addPoint(double latitude, double longitude, double hAcc, double mSL) throws RemoteException;

  abstract class Stub extends Binder implements MapitExternalSockets {
    /**
     * Both sides must use this exact string, because enforceInterface rejects a call whose token
     * differs and writeInterfaceToken writes it.
     */
    private static final String DESCRIPTOR = "com.elnono.spatial.communication.MapitExternalSockets";

    public Stub() {
      // attachInterface is what lets queryLocalInterface find this object, so callers in the same
      // process get it directly and skip parceling.
      this.attachInterface(this, DESCRIPTOR);
    }

    public static MapitExternalSockets asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        // A non-null result means the binder lives in this process; any other binder is wrapped in
        // a Proxy that marshals each call.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        return (iin != null && iin instanceof MapitExternalSockets)
            ?
            (MapitExternalSockets) iin : new Proxy(obj);
      }
    }

    public static MapitExternalSockets getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }

    /**
     * Only one default can ever be installed: once it is set, any further call throws, even with
     * null. Passing null before that returns false and leaves it unset.
     */
    public static boolean setDefaultImpl(MapitExternalSockets impl) {
      if (Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public IBinder asBinder() {
      return this;
    }

    /**
     * Each case must read arguments in exactly the order the matching Proxy method wrote them.
     * Codes not listed fall through to Binder's own handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_getPid:
          data.enforceInterface(DESCRIPTOR);
          int _result = getPid();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        case TRANSACTION_setNTRIPMode:
          data.enforceInterface(DESCRIPTOR);
          this.setNTRIPMode(data.readInt());
          reply.writeNoException();
          return true;

        case TRANSACTION_locationChanged:
          data.enforceInterface(DESCRIPTOR);
          Location _arg0 = null;
          // The leading int is the presence flag written by Proxy: 0 means the caller passed null,
          // and anything else means a parcelled Location follows.
          if (0 != data.readInt()) {
            _arg0 = Location.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          this.locationChanged(_arg0);
          reply.writeNoException();
          return true;
        case TRANSACTION_ntripLocationChanged:
          data.enforceInterface(DESCRIPTOR);
          Location _arg00 = null;
          if (0 != data.readInt()) {
            _arg00 = Location.CREATOR.createFromParcel(data);
          } else {
            _arg00 = null;
          }
          this.ntripLocationChanged(_arg00);
          reply.writeNoException();
          return true;

        case TRANSACTION_addPoint:
          data.enforceInterface(DESCRIPTOR);
          // The four doubles arrive as latitude, longitude, hAcc and mSL, the order Proxy.addPoint
          // writes them.
          double _arg12 = data.readDouble();
          double _arg2 = data.readDouble();
          double _arg3 = data.readDouble();
          double _arg4 = data.readDouble();
          this.addPoint(_arg12, _arg2, _arg3, _arg4);
          reply.writeNoException();
          return true;
        case TRANSACTION_newPointToString:
          data.enforceInterface(DESCRIPTOR);
          String _result1 = this.newPointToString();
          reply.writeNoException();
          reply.writeString(_result1);
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Both ends dispatch on these offsets from FIRST_CALL_TRANSACTION. A peer built with different
     * numbers would run the wrong method.
     */
    static final int TRANSACTION_getPid = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_setNTRIPMode = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_locationChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_ntripLocationChanged = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_addPoint = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_newPointToString = (IBinder.FIRST_CALL_TRANSACTION + 5);

    private static class Proxy implements MapitExternalSockets {
      /**
       * Static, so one fallback is shared by every Proxy instance.
       */
      public static MapitExternalSockets sDefaultImpl;
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      /**
       * Every Proxy method follows this shape: obtain two parcels, write the token and the
       * arguments, transact, then recycle both parcels in finally on every exit path.
       */
      public int getPid() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          int _result;
          // The default implementation is used only if transact reports the call unhandled and a
          // default exists. Otherwise readException rethrows any exception the remote side wrote,
          // before the result is read.
          if (!this.mRemote.transact(TRANSACTION_getPid, _data, _reply, 0)
              && getDefaultImpl() != null) {
            _result = getDefaultImpl().getPid();
            return _result;
          } else {
            _reply.readException();
            _result = _reply.readInt();

            return _result;
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void setNTRIPMode(int nType) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          _data.writeInt(nType);
          if (!this.mRemote.transact(TRANSACTION_setNTRIPMode, _data, _reply, 0)
              && getDefaultImpl() != null) {
            getDefaultImpl().setNTRIPMode(nType);

            return;
          } else {
            _reply.readException();
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      // Declares no RemoteException, so failures are rethrown unchecked
      public void locationChanged(Location location) {
        try {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();

          try {
            _data.writeInterfaceToken(Stub.DESCRIPTOR);
            if (location != null) {
              _data.writeInt(1);
              location.writeToParcel(_data, 0);
            } else {
              _data.writeInt(0);
            }
            if (!this.mRemote.transact(TRANSACTION_locationChanged, _data, _reply, 0)
                && getDefaultImpl() != null) {
              getDefaultImpl().locationChanged(location);

              return;
            } else {
              _reply.readException();
            }
          } finally {
            _reply.recycle();
            _data.recycle();
          }
        } catch (Throwable thrown) {
          // sneakyThrow never returns; the throw keyword only satisfies the compiler. Checked
          // RemoteException therefore leaves this method without being declared.
          throw sneakyThrow(thrown);
        }
      }

      public void ntripLocationChanged(Location location)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          if (location != null) {
            _data.writeInt(1);
            location.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          if (!this.mRemote.transact(TRANSACTION_ntripLocationChanged, _data, _reply, 0)
              && getDefaultImpl() != null) {
            getDefaultImpl().ntripLocationChanged(location);

            return;
          } else {
            _reply.readException();
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void addPoint(double latitude, double longitude, double hAcc, double mSL)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          _data.writeDouble(latitude);
          _data.writeDouble(longitude);
          _data.writeDouble(hAcc);
          _data.writeDouble(mSL);
          if (!this.mRemote.transact(TRANSACTION_addPoint, _data, _reply, 0)
              && getDefaultImpl() != null) {
            getDefaultImpl().addPoint(latitude, longitude, hAcc, mSL);

            return;
          } else {
            _reply.readException();
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String newPointToString() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        String _result;
        try {
          _data.writeInterfaceToken(Stub.DESCRIPTOR);
          // The condition is inverted relative to the other methods but selects the same paths:
          // reply parsing unless transact failed and a default exists.
          if (this.mRemote.transact(TRANSACTION_newPointToString, _data, _reply, 0)
              || getDefaultImpl() == null) {
            _reply.readException();
            _result = _reply.readString();

            return _result;
          }

          _result = getDefaultImpl().newPointToString();

          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }

      }

      // Rethrows any throwable without declaring it
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }

  }

  /**
   * It can be installed through setDefaultImpl. It returns 0 or null and has no binder.
   */
  class Default implements MapitExternalSockets {
    public IBinder asBinder() {
      return null;
    }

    public int getPid() {
      return 0;
    }

    public void setNTRIPMode(int nType) {
    }

    public void locationChanged(Location location) {
    }

    public void ntripLocationChanged(Location location) {
    }

    public void addPoint(double latitude, double longitude, double hAcc, double mSL) {
    }

    public String newPointToString() {
      return null;
    }
  }
}

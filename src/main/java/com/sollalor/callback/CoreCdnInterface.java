package com.sollalor.callback;

/**
 * Binder interface of the CDN control services (the cdn.*ControlService classes), bound by
 * CdnClient. Written in the generated form of its siblings ICdnStateChangeListener and
 * IConnectionChangeListener, which are Java types that an .aidl file cannot import.
 * getVersion gives the RTMP address and getEndpoint the page (share) address; setRegion starts
 * and setInterval stops a broadcast; setConfigValue updates a setting; getBundle queries data.
 */
public interface CoreCdnInterface extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.sollalor.callback.CoreCdnInterface
  {
    private static final java.lang.String DESCRIPTOR = "com.sollalor.callback.CoreCdnInterface";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.sollalor.callback.CoreCdnInterface interface,
     * generating a proxy if needed.
     */
    public static com.sollalor.callback.CoreCdnInterface asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.sollalor.callback.CoreCdnInterface))) {
        return ((com.sollalor.callback.CoreCdnInterface)iin);
      }
      return new com.sollalor.callback.CoreCdnInterface.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_start2:
        {
          data.enforceInterface(descriptor);
          this.start2();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stop:
        {
          data.enforceInterface(descriptor);
          this.stop();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_addCallback:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.IConnectionChangeListener _arg0;
          _arg0 = com.sollalor.callback.IConnectionChangeListener.Stub.asInterface(data.readStrongBinder());
          this.addCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeCallback:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.IConnectionChangeListener _arg0;
          _arg0 = com.sollalor.callback.IConnectionChangeListener.Stub.asInterface(data.readStrongBinder());
          this.removeCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setRegion:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.setRegion(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setInterval:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          this.setInterval(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getVersion:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getVersion();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getEndpoint:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getEndpoint();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setConfigValue:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.setConfigValue(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getBundle:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          android.os.Bundle _result = this.getBundle(_arg0);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_addListener:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.ICdnStateChangeListener _arg0;
          _arg0 = com.sollalor.callback.ICdnStateChangeListener.Stub.asInterface(data.readStrongBinder());
          this.addListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeListener:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.ICdnStateChangeListener _arg0;
          _arg0 = com.sollalor.callback.ICdnStateChangeListener.Stub.asInterface(data.readStrongBinder());
          this.removeListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getStatus:
        {
          data.enforceInterface(descriptor);
          int _result = this.getStatus();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_requestWithCallback:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.sollalor.callback.ResultCallback _arg1;
          _arg1 = com.sollalor.callback.ResultCallback.Stub.asInterface(data.readStrongBinder());
          this.requestWithCallback(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.ResultCallback _arg0;
          _arg0 = com.sollalor.callback.ResultCallback.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isReady:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isReady();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_addEventListener:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.ChatEventListener _arg0;
          _arg0 = com.sollalor.callback.ChatEventListener.Stub.asInterface(data.readStrongBinder());
          this.addEventListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeEventListener:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.ChatEventListener _arg0;
          _arg0 = com.sollalor.callback.ChatEventListener.Stub.asInterface(data.readStrongBinder());
          this.removeEventListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_addChannelListener:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.ChatChannelChangeListener _arg0;
          _arg0 = com.sollalor.callback.ChatChannelChangeListener.Stub.asInterface(data.readStrongBinder());
          this.addChannelListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeChannelListener:
        {
          data.enforceInterface(descriptor);
          com.sollalor.callback.ChatChannelChangeListener _arg0;
          _arg0 = com.sollalor.callback.ChatChannelChangeListener.Stub.asInterface(data.readStrongBinder());
          this.removeChannelListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_subscribe:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.subscribe(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unsubscribe:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.unsubscribe(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.sollalor.callback.CoreCdnInterface
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void start2() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_start2, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stop() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void addCallback(com.sollalor.callback.IConnectionChangeListener callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_addCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void removeCallback(com.sollalor.callback.IConnectionChangeListener callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_removeCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setRegion(java.lang.String region) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(region);
          mRemote.transact(Stub.TRANSACTION_setRegion, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setInterval(long interval) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(interval);
          mRemote.transact(Stub.TRANSACTION_setInterval, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String getVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getEndpoint() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getEndpoint, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void setConfigValue(int key, java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(key);
          _data.writeString(value);
          mRemote.transact(Stub.TRANSACTION_setConfigValue, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public android.os.Bundle getBundle(int type) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(type);
          mRemote.transact(Stub.TRANSACTION_getBundle, _data, _reply, 0);
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void addListener(com.sollalor.callback.ICdnStateChangeListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void removeListener(com.sollalor.callback.ICdnStateChangeListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_removeListener, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void requestWithCallback(int cdn, com.sollalor.callback.ResultCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(cdn);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_requestWithCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerCallback(com.sollalor.callback.ResultCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isReady() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isReady, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void addEventListener(com.sollalor.callback.ChatEventListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_addEventListener, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void removeEventListener(com.sollalor.callback.ChatEventListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_removeEventListener, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void addChannelListener(com.sollalor.callback.ChatChannelChangeListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_addChannelListener, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void removeChannelListener(com.sollalor.callback.ChatChannelChangeListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_removeChannelListener, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void subscribe(java.lang.String channel) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(channel);
          mRemote.transact(Stub.TRANSACTION_subscribe, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unsubscribe(java.lang.String channel) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(channel);
          mRemote.transact(Stub.TRANSACTION_unsubscribe, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    static final int TRANSACTION_start2 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_addCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_removeCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_setRegion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setInterval = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getEndpoint = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_setConfigValue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getBundle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_addListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_removeListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_requestWithCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_isReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_addEventListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_removeEventListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_addChannelListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_removeChannelListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_subscribe = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_unsubscribe = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
  }
  public void start2() throws android.os.RemoteException;
  public void stop() throws android.os.RemoteException;
  public void addCallback(com.sollalor.callback.IConnectionChangeListener callback) throws android.os.RemoteException;
  public void removeCallback(com.sollalor.callback.IConnectionChangeListener callback) throws android.os.RemoteException;
  public void setRegion(java.lang.String region) throws android.os.RemoteException;
  public void setInterval(long interval) throws android.os.RemoteException;
  public java.lang.String getVersion() throws android.os.RemoteException;
  public java.lang.String getEndpoint() throws android.os.RemoteException;
  public void setConfigValue(int key, java.lang.String value) throws android.os.RemoteException;
  public android.os.Bundle getBundle(int type) throws android.os.RemoteException;
  public void addListener(com.sollalor.callback.ICdnStateChangeListener listener) throws android.os.RemoteException;
  public void removeListener(com.sollalor.callback.ICdnStateChangeListener listener) throws android.os.RemoteException;
  public int getStatus() throws android.os.RemoteException;
  public void requestWithCallback(int cdn, com.sollalor.callback.ResultCallback callback) throws android.os.RemoteException;
  public void registerCallback(com.sollalor.callback.ResultCallback callback) throws android.os.RemoteException;
  public boolean isReady() throws android.os.RemoteException;
  public void addEventListener(com.sollalor.callback.ChatEventListener listener) throws android.os.RemoteException;
  public void removeEventListener(com.sollalor.callback.ChatEventListener listener) throws android.os.RemoteException;
  public void addChannelListener(com.sollalor.callback.ChatChannelChangeListener listener) throws android.os.RemoteException;
  public void removeChannelListener(com.sollalor.callback.ChatChannelChangeListener listener) throws android.os.RemoteException;
  public void subscribe(java.lang.String channel) throws android.os.RemoteException;
  public void unsubscribe(java.lang.String channel) throws android.os.RemoteException;
}

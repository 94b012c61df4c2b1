/*
 * Lets a client call a remote engine through Binder. Stub.asInterface returns the local
 * implementation when the binder lives in the same process under the interface token, and
 * otherwise wraps the binder in a Proxy. Each Proxy method writes the token and any argument into
 * a fresh Parcel, sends its transaction code, and reads an exception marker and then the result
 * from the reply. When the remote side reports the code as unhandled and Proxy.defaultImpl is set,
 * the call goes to that implementation instead.
 */
package engine.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to a remote engine. Transaction codes are getEngineVersion 1,
 * getLibPathByVersion 2, installVersion 3 and getLibraryList 4. They must match the codes the
 * remote side handles.
 */
public interface OpenCVEngine extends IInterface {

    String getLibraryList(String version) throws RemoteException;

    boolean installVersion(String version) throws RemoteException;

    String getLibPathByVersion(String version) throws RemoteException;

    int getEngineVersion() throws RemoteException;

    abstract class Stub extends Binder implements OpenCVEngine {

        /**
         * A null binder gives null. A non-null queryLocalInterface result means the object is in
         * this process, so it is used directly with no marshalling; the instanceof test guards the
         * cast.
         */
        public static OpenCVEngine asInterface (IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("org.opencv.engine.OpenCVEngineInterface");
                if (iin != null && iin instanceof OpenCVEngine)
                    return (OpenCVEngine) iin;
                return new Proxy (obj);
            }
        }

        /**
         * Returns the shared fallback, which is null until assigned; with null, every proxy reads
         * the reply as usual.
         */
        public static OpenCVEngine getDefaultImpl () {
            return Proxy.defaultImpl;
        }

        private static class Proxy implements OpenCVEngine {

            /**
             * Static, so one fallback serves every Proxy instance; it is consulted only when
             * transact returns false.
             */
            public static OpenCVEngine defaultImpl;

            private IBinder remote;

            Proxy (IBinder remote) {
                this.remote = remote;
            }

            public String getLibraryList(String version) throws RemoteException {
                // Both parcels come from the pool and go back in the finally block on every path,
                // including a thrown RemoteException.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // The token goes first so the receiving side can check that the call is meant
                    // for this interface before it reads the argument.
                    _data.writeInterfaceToken("org.opencv.engine.OpenCVEngineInterface");
                    _data.writeString(version);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only with a default set, is the reply skipped.
                    if (!remote.transact(4, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getLibraryList(version);
                    } else {
                        // Rethrows any exception the remote side wrote, before the result is read.
                        _reply.readException();
                        return _reply.readString();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                return remote;
            }

            public boolean installVersion(String version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // The result travels as an int: 0 becomes false and any other value becomes true.
                boolean _result = false;
                try {
                    _data.writeInterfaceToken("org.opencv.engine.OpenCVEngineInterface");
                    _data.writeString(version);
                    if (!remote.transact(3, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().installVersion(version);
                    } else {
                        _reply.readException();
                        int i = _reply.readInt();
                        if (i != 0) {
                            _result = true;
                        }
                        return _result;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getLibPathByVersion(String version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("org.opencv.engine.OpenCVEngineInterface");
                    _data.writeString(version);
                    if (!remote.transact(2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getLibPathByVersion(version);
                    } else {
                        _reply.readException();
                        return _reply.readString();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getEngineVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("org.opencv.engine.OpenCVEngineInterface");
                    // This transaction carries no argument after the token.
                    if (!remote.transact(1, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getEngineVersion();
                    } else {
                        _reply.readException();
                        return _reply.readInt();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Exercises the AIDL binding for the OpenCV engine service in the two forms a client can meet. The
 * first is a remote binder, reached through the generated proxy, which marshals each call into a
 * Parcel. The second is a stub in the same process, which asInterface hands back as it is.
 * Robolectric supplies working Binder and Parcel classes.
 */
package engine.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenCVEngineTest {
    private static final String DESCRIPTOR = "org.opencv.engine.OpenCVEngineInterface";

    /**
     * Stands in for the engine in another app: answers each transaction code as that engine does.
     */
    private static class RemoteEngine extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // The proxy writes the interface token first, and enforceInterface checks it against
            // DESCRIPTOR before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Code 1 is getEngineVersion, the only call without an argument, so it answers before
            // readString.
            if (code == 1) {
                reply.writeNoException();
                reply.writeInt(440);
                return true;
            }
            String argument = data.readString();
            if ("forbidden".equals(argument)) {
                // Written as an exception reply, this is rethrown as a SecurityException by the
                // proxy on the client side, which the last assertion relies on.
                reply.writeException(new SecurityException("not allowed"));
            } else {
                reply.writeNoException();
                if (code == 3) {
                    // Code 3 is installVersion, and its boolean crosses as an int that is 1 only
                    // for "4.9".
                    reply.writeInt(argument.equals("4.9") ? 1 : 0);
                } else {
                    // Code 2 gives the library path, and any other code falls through to the
                    // library list; the two are told apart by their prefixes.
                    reply.writeString((code == 2 ? "/lib/" : "libs:") + argument);
                }
            }
            return true;
        }
    }

    @Test
    public void aClientsFourCallsCrossTheBinder() throws Exception {
        // A plain Binder has no attached local interface, so asInterface wraps it in a proxy and
        // every call below goes through Parcels and onTransact.
        OpenCVEngine engine = OpenCVEngine.Stub.asInterface(new RemoteEngine());
        assertEquals(440, engine.getEngineVersion());
        assertEquals("/lib/4.9", engine.getLibPathByVersion("4.9"));
        assertTrue(engine.installVersion("4.9"));
        assertFalse(engine.installVersion("2.4"));
        assertEquals("libs:4.9", engine.getLibraryList("4.9"));
        assertThrows(SecurityException.class, () -> engine.getLibraryList("forbidden"));
    }

    @Test
    public void anEngineInTheSameProcessIsUsedDirectly() {
        OpenCVEngine.Stub local = new OpenCVEngine.Stub() {
            {
                // Attaching itself under DESCRIPTOR lets asInterface find the local interface and
                // skip the proxy.
                attachInterface(this, DESCRIPTOR);
            }

            public String getLibraryList(String version) {
                return version;
            }

            public boolean installVersion(String version) {
                return true;
            }

            public String getLibPathByVersion(String version) {
                return version;
            }

            public int getEngineVersion() {
                return 1;
            }

            public android.os.IBinder asBinder() {
                return this;
            }
        };
        assertSame(local, OpenCVEngine.Stub.asInterface(local));
        assertEquals(null, OpenCVEngine.Stub.asInterface(null));
    }
}

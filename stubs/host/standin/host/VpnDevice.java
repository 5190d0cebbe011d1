// Stand-in for Android's VPN device: a Robolectric shadow of VpnService.Builder whose establish()
// hands out a real descriptor (one end of an AF_UNIX stream pair; tunPeer is the device's end,
// where the system would route the phone's traffic) or null while the user has not given consent
// (VpnService.prepare() still asks for it), and of VpnService.protect(int), which the system
// grants for any open socket.
package standin.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.Builder.class)
public class VpnDevice {
    /** The device's end of the last tun handed out. */
    public static volatile SocketChannel tunPeer;
    /** Owns the descriptor handed to the app; kept referenced so it is not collected. */
    private static volatile SocketChannel appSide;
    private static volatile byte[] address = new byte[4];

    @RealObject private VpnService.Builder real;

    // The String overloads need Android's InetAddress.parseNumericAddress.
    @Implementation
    protected VpnService.Builder addAddress(String a, int prefix) throws IOException {
        address = InetAddress.getByName(a).getAddress();
        return real.addAddress(InetAddress.getByName(a), prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String a, int prefix) throws IOException {
        return real.addRoute(InetAddress.getByName(a), prefix);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String a) throws IOException {
        return real.addDnsServer(InetAddress.getByName(a));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        Path p = Files.createTempFile("tun", ".sock");
        Files.delete(p);
        try (ServerSocketChannel srv = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            srv.bind(UnixDomainSocketAddress.of(p));
            appSide = SocketChannel.open(UnixDomainSocketAddress.of(p));
            tunPeer = srv.accept();
        } finally {
            Files.deleteIfExists(p);
        }
        // Robolectric's ParcelFileDescriptor only knows descriptors of opened files: open one,
        // close its descriptor and point the FileDescriptor at the app's end of the pair.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        FileDescriptor jfd = pfd.getFileDescriptor();
        FileDescriptor old = new FileDescriptor();
        field(old, "fd").setInt(old, field(jfd, "fd").getInt(jfd));
        field(jfd, "fd").setInt(jfd, field(appSide, "fdVal").getInt(appSide));
        new FileInputStream(old).close();
        return pfd;
    }

    /** An app on the phone sends one UDP datagram from srcPort to host:port through the VPN. */
    public static void send(int srcPort, String host, int port, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(28 + data.length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (28 + data.length)).putInt(0x4000);
        b.put((byte) 64).put((byte) 17).putShort((short) 0).put(address).put(InetAddress.getByName(host).getAddress());
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += b.getShort(i) & 0xffff;
        }
        sum = (sum & 0xffff) + (sum >> 16);
        b.putShort(10, (short) ~((sum & 0xffff) + (sum >> 16)));
        b.putShort((short) srcPort).putShort((short) port).putShort((short) (8 + data.length)).putShort((short) 0);
        b.put(data).flip();
        while (b.hasRemaining()) {
            tunPeer.write(b);
        }
    }

    /** Blocks for the next packet the VPN writes to the device and returns its UDP payload. */
    public static byte[] receive() throws IOException {
        ByteBuffer head = read(20);
        int ihl = (head.get(0) & 15) * 4;
        ByteBuffer rest = read((head.getShort(2) & 0xffff) - 20);
        byte[] payload = new byte[Math.max(0, rest.limit() - (ihl - 20) - 8)];
        rest.position(ihl - 20 + 8);
        rest.get(payload);
        return payload;
    }

    private static ByteBuffer read(int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n);
        while (b.hasRemaining()) {
            if (tunPeer.read(b) < 0) {
                throw new IOException("tun closed");
            }
        }
        return b.flip();
    }

    static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** VpnService.protect(int): the system exempts any open socket from the VPN. */
    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation
        protected boolean protect(int fd) {
            return fd >= 0 && new File("/proc/self/fd/" + fd).exists();
        }
    }
}

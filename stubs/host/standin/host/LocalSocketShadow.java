// Stand-in for Android's LocalSocket on the host: a Robolectric shadow over a JDK AF_UNIX
// SocketChannel (FILESYSTEM namespace; a path too long for sun_path goes through a short link to
// its directory); descriptors set for sending travel with the next write
// through sendmsg(SCM_RIGHTS) in libhostnet (stubs/native/hostnet.c).
package standin.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class LocalSocketShadow {
    static {
        System.loadLibrary("hostnet");
    }

    static native int sendFds(int sock, byte[] data, int[] fds);

    private SocketChannel ch;
    private FileDescriptor[] fdsForSend;

    @Implementation
    protected void connect(LocalSocketAddress ep) throws IOException {
        if (ep.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("FILESYSTEM only");
        }
        Path path = Paths.get(ep.getName());
        if (ep.getName().getBytes().length < 108) {
            ch = SocketChannel.open(UnixDomainSocketAddress.of(path));
            return;
        }
        // sun_path holds 108 bytes and Robolectric's data directories are longer than a phone's:
        // reach the socket through a short link to its directory.
        Path link = Files.createTempDirectory("ls").resolve("d");
        try {
            Files.createSymbolicLink(link, path.toAbsolutePath().getParent());
            ch = SocketChannel.open(UnixDomainSocketAddress.of(link.resolve(path.getFileName())));
        } finally {
            Files.deleteIfExists(link);
            Files.delete(link.getParent());
        }
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        fdsForSend = fds;
    }

    @Implementation
    protected void close() throws IOException {
        if (ch != null) {
            ch.close();
        }
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                FileDescriptor[] fds = fdsForSend;
                fdsForSend = null;
                if (fds == null || fds.length == 0) {
                    ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                    while (bb.hasRemaining()) {
                        ch.write(bb);
                    }
                    return;
                }
                try {
                    int[] ints = new int[fds.length];
                    for (int i = 0; i < fds.length; i++) {
                        ints[i] = VpnDevice.field(fds[i], "fd").getInt(fds[i]);
                    }
                    int sock = VpnDevice.field(ch, "fdVal").getInt(ch);
                    if (sendFds(sock, Arrays.copyOfRange(b, off, off + len), ints) != len) {
                        throw new IOException("sendmsg failed");
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
        };
    }
}

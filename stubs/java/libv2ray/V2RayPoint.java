// Stand-in for libv2ray's V2RayPoint (the v2ray core). runLoop reads the socks inbound of the JSON
// configuration, calls prepare(), serves SOCKS5 CONNECT there and calls setup("") as the core
// does. Each connection is dialled straight to its destination (the stand-in has no shadowsocks)
// once protect() accepted its socket, and the bytes that pass are counted under the "proxy"
// outbound: queryStats returns them and starts the count again, as the core's stats query does.
package libv2ray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public final class V2RayPoint {
    private final V2RayVPNServiceSupportsSet supportSet;
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private String configureFileContent = "";
    private String domainName = "";
    private volatile boolean running;
    private ServerSocket inbound;

    V2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        this.supportSet = supportSet;
    }

    public void setConfigureFileContent(String content) {
        configureFileContent = content;
    }

    public void setDomainName(String name) {
        domainName = name;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void runLoop(boolean preferIPv6) throws Exception {
        if (running) {
            return;
        }
        // Only the first inbound whose protocol is socks is served; the core starts every inbound
        // and routes through its configured outbounds.
        JSONObject socks = null;
        JSONArray inbounds = new JSONObject(configureFileContent).getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length() && socks == null; i++) {
            if ("socks".equals(inbounds.getJSONObject(i).getString("protocol"))) {
                socks = inbounds.getJSONObject(i);
            }
        }
        if (socks == null) {
            throw new Exception("no socks inbound");
        }
        supportSet.prepare();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(socks.getString("listen")), socks.getInt("port")));
        inbound = server;
        uplink.set(0);
        downlink.set(0);
        running = true;
        Thread accept = new Thread(() -> acceptLoop(server), "v2ray-inbound");
        accept.setDaemon(true);
        accept.start();
        supportSet.setup("");
        supportSet.onEmitStatus(0, "Running");
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) {
            return;
        }
        running = false;
        inbound.close();
        for (Socket s : open) {
            s.close();
        }
        supportSet.shutdown();
        supportSet.onEmitStatus(0, "Closed");
    }

    public long queryStats(String tag, String direct) {
        // Only the proxy tag is counted in this stub, while the core keeps counters for each
        // tagged inbound and outbound with stats enabled.
        if (!"proxy".equals(tag)) {
            return 0;
        }
        return "uplink".equals(direct) ? uplink.getAndSet(0) : "downlink".equals(direct) ? downlink.getAndSet(0) : 0;
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                start(() -> serve(client));
            } catch (IOException e) {
                // closed by stopLoop
            }
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "v2ray-conn");
        t.setDaemon(true);
        t.start();
    }

    /** SOCKS5 without authentication, CONNECT only. */
    private void serve(Socket client) {
        open.add(client);
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] head = readFully(in, 2);
            readFully(in, head[1] & 0xff);
            // The version byte and the offered methods are not checked, and no authentication is
            // always chosen, whereas the core's socks inbound follows its auth setting.
            out.write(new byte[] {5, 0});
            byte[] req = readFully(in, 4);
            InetAddress address;
            if (req[3] == 1) {
                address = InetAddress.getByAddress(readFully(in, 4));
            } else if (req[3] == 4) {
                address = InetAddress.getByAddress(readFully(in, 16));
            } else {
                // Domain names are resolved locally in this stub, while the core hands the domain
                // to its outbound.
                address = InetAddress.getByName(new String(readFully(in, readFully(in, 1)[0] & 0xff), "US-ASCII"));
            }
            byte[] p = readFully(in, 2);
            int port = (p[0] & 0xff) << 8 | (p[1] & 0xff);
            // Any command but CONNECT gets reply 7, while the core's socks inbound also serves UDP
            // ASSOCIATE when udp is enabled in its settings.
            if (req[1] != 1) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            SocketChannel channel = SocketChannel.open();
            Socket remote = channel.socket();
            open.add(remote);
            try {
                if (!supportSet.protect(fdOf(channel))) {
                    throw new IOException("protect failed");
                }
                remote.connect(new InetSocketAddress(address, port), 10000);
            } catch (IOException e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                remote.close();
                return;
            }
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            start(() -> pipe(remote, client, downlink));
            pipe(client, remote, uplink);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private void pipe(Socket from, Socket to, AtomicLong counter) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                counter.addAndGet(n);
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // one side went away
        }
        closeQuietly(from);
        closeQuietly(to);
    }

    private void closeQuietly(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                throw new IOException("socks: closed");
            }
            got += r;
        }
        return b;
    }

    /** The descriptor number of the socket, which protect() is given as the core's dialer does. */
    private static long fdOf(SocketChannel channel) {
        try {
            Field f = channel.getClass().getDeclaredField("fdVal");
            f.setAccessible(true);
            return f.getInt(channel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }
}

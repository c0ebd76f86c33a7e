/*
 * Stand-in for Android's local sockets, which Robolectric (the Android host here) can't create:
 * each socket name is served by a TCP socket on 127.0.0.1, so a server bound to a name and a
 * client connecting to that name meet as they would on a device. A socket's file descriptor stands
 * for it in poll (see ShadowLinuxPoll).
 */
package standin.host;

import android.net.LocalSocketAddress;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final Map<String, ServerSocket> BOUND = new ConcurrentHashMap<>();
    private static final Map<FileDescriptor, ShadowLocalSocketImpl> POLLED = new ConcurrentHashMap<>();
    private final FileDescriptor fd = new FileDescriptor();
    private String name;
    private ServerSocket server;
    private Socket socket;
    private PushbackInputStream in;

    /**
     * sockType is ignored: every socket here is a TCP stream, where Android also makes datagram
     * and seqpacket sockets; nothing is opened until bind, connect or accept.
     */
    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        ServerSocket bound = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Only the name keys the map, where Android also tells the address's namespaces apart, so
        // one name in two namespaces is refused here.
        if (BOUND.putIfAbsent(address.getName(), bound) != null) {
            bound.close();
            throw new IOException("Address already in use: " + address.getName());
        }
        name = address.getName();
        server = bound;
    }

    /**
     * backlog is ignored, since bind already fixed 50, where Android hands it to listen(2).
     */
    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        ShadowLocalSocketImpl other = Shadow.extract(accepted);
        other.socket = server.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        ServerSocket bound = BOUND.get(address.getName());
        if (bound == null) {
            throw new IOException("Connection refused: " + address.getName());
        }
        socket = new Socket(InetAddress.getLoopbackAddress(), bound.getLocalPort());
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return in();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected int available() throws IOException {
        return in().available();
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        POLLED.put(fd, this);
        return fd;
    }

    /** poll(2)'s answer for a socket's descriptor: POLLIN when bytes wait or the peer has closed it. */
    static short poll(FileDescriptor fd) {
        ShadowLocalSocketImpl polled = POLLED.get(fd);
        if (polled == null) {
            return (short) OsConstants.POLLNVAL;
        }
        try {
            return polled.readable() ? (short) OsConstants.POLLIN : 0;
        } catch (IOException e) {
            return (short) OsConstants.POLLERR;
        }
    }

    /** A byte read within a millisecond is put back; the end of the stream is readable too. */
    private boolean readable() throws IOException {
        if (in().available() > 0) {
            return true;
        }
        int timeout = connected().getSoTimeout();
        connected().setSoTimeout(1);
        try {
            int b = in().read();
            if (b >= 0) {
                in().unread(b);
            }
            return true;
        } catch (SocketTimeoutException nothingYet) {
            return false;
        } finally {
            connected().setSoTimeout(timeout);
        }
    }

    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        // Other options are dropped, where Android also sets buffer sizes and linger.
        if (optID == SocketOptions.SO_TIMEOUT) {
            connected().setSoTimeout((Integer) value);
        }
    }

    @Implementation
    protected void close() throws IOException {
        POLLED.remove(fd);
        if (server != null) {
            BOUND.remove(name, server);
            server.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    private synchronized PushbackInputStream in() throws IOException {
        if (in == null) {
            in = new PushbackInputStream(connected().getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // As a socket reads: a byte put back comes with what else is there, no more.
                    return super.read(b, off, pos < buf.length ? Math.min(len, available()) : len);
                }
            };
        }
        return in;
    }

    private Socket connected() throws IOException {
        if (socket == null) {
            throw new IOException("Socket not connected");
        }
        return socket;
    }
}

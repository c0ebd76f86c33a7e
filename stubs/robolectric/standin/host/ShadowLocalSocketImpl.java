/*
 * Stand-in for Android's local sockets, which Robolectric (the Android host here) can't create:
 * each socket name is served by a TCP socket on 127.0.0.1, so a server bound to a name and a
 * client connecting to that name meet as they would on a device.
 */
package standin.host;

import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketOptions;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final Map<String, ServerSocket> BOUND = new ConcurrentHashMap<>();
    private String name;
    private ServerSocket server;
    private Socket socket;

    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        ServerSocket bound = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        if (BOUND.putIfAbsent(address.getName(), bound) != null) {
            bound.close();
            throw new IOException("Address already in use: " + address.getName());
        }
        name = address.getName();
        server = bound;
    }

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
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected int available() throws IOException {
        return connected().getInputStream().available();
    }

    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        if (optID == SocketOptions.SO_TIMEOUT) {
            connected().setSoTimeout((Integer) value);
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (server != null) {
            BOUND.remove(name, server);
            server.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    private Socket connected() throws IOException {
        if (socket == null) {
            throw new IOException("Socket not connected");
        }
        return socket;
    }
}

/*
 * Stand-in for libaeedriver, the native driver behind AEEService's native methods, which can't be
 * had here: a small working replacement, written from its callers. AeedriverInit reads
 * AEEConfig.xml and, unless HTTP is disabled, serves POST /Request on 127.0.0.1:ListenPort, whose
 * form field "command" is a command; AeedriverHandleData sends a command's text to the device over
 * the link of the configured AEEConnMode and answers with the device's reply; Aeedriver_exit stops
 * both. It tells the service through onNotifyCallBack when its link opens or drops. While a
 * service runs, it also keeps Robolectric's clock, which the instrumented service reads, following
 * real time as a device's does.
 */
package standin.aeedriver;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import www.jalvelia.aeedriverlib.AEEService;
import www.jalvelia.aeedriverlib.Config;

@Implements(AEEService.class)
public class ShadowAEEService extends ShadowService {
    private static final String TAG = "aeedriver";
    static final int ANSWER_TIMEOUT_MS = 3000;
    static final int QUIET_MS = 200;
    private static Thread clockFollower;

    @RealObject
    private AEEService service;
    private Config config;
    private HttpServer http;
    private Closeable link;
    private InputStream in;
    private OutputStream out;

    @Implementation
    protected int AeedriverInit(String storePath, int disableHTTP) {
        followRealClock();
        Config read = new Config();
        read.setStoreFolder(null, storePath);
        read.readConfig();
        config = read;
        if (disableHTTP == 1) {
            return 0;
        }
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getListenPort()), 0);
            http.createContext("/Request", this::serve);
            http.start();
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "HTTP server not started", e);
            http = null;
            return 1;
        }
    }

    @Implementation
    protected String AeedriverHandleData(String data) {
        return send(data.startsWith("command=") ? data.substring("command=".length()) : data);
    }

    @Implementation
    protected int Aeedriver_exit() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        synchronized (this) {
            closeLink(false);
            config = null;
        }
        return 0;
    }

    @Implementation
    public void AeedriverLogPrintf(String logText) {
        Log.i(TAG, logText);
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] answer = new byte[0];
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = send(formField(body, "command")).getBytes(StandardCharsets.UTF_8);
            status = 200;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** A field of an application/x-www-form-urlencoded body, decoded; "" when absent. */
    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private synchronized String send(String command) {
        if (config == null) {
            return "ERROR: driver not started";
        }
        Exception failure = null;
        // A link that dropped since the last command is reopened once.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (link == null) {
                    openLink();
                }
                // An answer that came too late for an earlier command is not this one's.
                in.skip(in.available());
                out.write(command.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return readAnswer();
            } catch (SocketTimeoutException e) {
                return "ERROR: no answer from the device";
            } catch (Exception e) {
                failure = e;
                closeLink(true);
            }
        }
        return "ERROR: " + failure.getMessage();
    }

    private void openLink() throws IOException {
        switch (config.getAEEConnMode()) {
            case Config.CONNMODE_HID:
                openLocal("www.jalvelia.aeedriverlib.hidserversocket");
                break;
            case Config.CONNMODE_BLUETOOTH:
                openLocal("www.jalvelia.aeedriverlib.serversocket");
                break;
            case Config.CONNMODE_LAN:
                Socket socket = new Socket(config.getAEEHost(), Integer.parseInt(config.getAEEPort()));
                link = socket;
                in = socket.getInputStream();
                out = socket.getOutputStream();
                break;
            default:
                throw new IOException("no serial link can be had here");
        }
        notifyService("Device link open");
    }

    private void openLocal(String name) throws IOException {
        LocalSocket socket = new LocalSocket(LocalSocket.SOCKET_STREAM);
        socket.connect(new LocalSocketAddress(name));
        link = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /** The bytes that arrive until the link has been quiet for QUIET_MS. */
    private String readAnswer() throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        setTimeout(ANSWER_TIMEOUT_MS);
        int n = in.read(buf);
        try {
            setTimeout(QUIET_MS);
            while (n > 0) {
                answer.write(buf, 0, n);
                n = in.read(buf);
            }
        } catch (SocketTimeoutException quiet) {
            return answer.toString(StandardCharsets.UTF_8);
        }
        throw new IOException("link closed by the device side");
    }

    private void setTimeout(int ms) throws IOException {
        if (link instanceof LocalSocket) {
            ((LocalSocket) link).setSoTimeout(ms);
        } else {
            ((Socket) link).setSoTimeout(ms);
        }
    }

    private void closeLink(boolean dropped) {
        if (link == null) {
            return;
        }
        try {
            link.close();
        } catch (IOException e) {
            Log.e(TAG, "closing the link", e);
        }
        link = null;
        if (dropped) {
            notifyService("Device link dropped");
        }
    }

    private void notifyService(String text) {
        ReflectionHelpers.callInstanceMethod(service, "onNotifyCallBack", ClassParameter.from(String.class, text));
    }

    private static synchronized void followRealClock() {
        if (clockFollower != null) {
            return;
        }
        clockFollower = new Thread(() -> {
            long last = System.nanoTime();
            while (true) {
                synchronized (ShadowAEEService.class) {
                    if (!serviceRuns()) {
                        clockFollower = null;
                        return;
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                    // keeps following while the service runs
                }
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        }, "aeedriver-clock");
        clockFollower.setDaemon(true);
        clockFollower.start();
    }

    /** A started service, or a worker of one still finishing. */
    private static boolean serviceRuns() {
        return ReflectionHelpers.<Boolean>getStaticField(AEEService.class, "active")
                || ReflectionHelpers.<AtomicInteger>getStaticField(AEEService.class, "waitLock").get() > 0;
    }
}

/*
 * Stand-in for poll(2) in Android's libcore, which Robolectric (the Android host here) lacks, for
 * the local sockets of ShadowLocalSocketImpl: it answers at once with each socket's events, as a
 * poll with no timeout does. Every other call keeps Robolectric's own shadow.
 */
package standin.host;

import android.system.StructPollfd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowLinuxPoll extends ShadowLinux {
    @Implementation
    protected int poll(StructPollfd[] fds, int timeoutMs) {
        int ready = 0;
        for (StructPollfd pollfd : fds) {
            // Ignores requested events; any descriptor not a local socket here gets POLLNVAL,
            // unlike poll(2).
            pollfd.revents = ShadowLocalSocketImpl.poll(pollfd.fd);
            if (pollfd.revents != 0) {
                ready++;
            }
        }
        return ready;
    }
}

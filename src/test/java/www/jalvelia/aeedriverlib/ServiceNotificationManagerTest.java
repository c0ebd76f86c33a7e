/*
 * Checks the notification createNotification builds from a text: its small icon, its title, and a
 * summary that depends on the text's length. The 11-character "AEEResident" gets no summary. The
 * 19-character text gets its first 16 characters plus "..." as the summary, and keeps the whole
 * text as big text.
 */
package www.jalvelia.aeedriverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierManager() {
        // Both fields are static, so they are cleared to make each test build a new channel in its
        // own application.
        ServiceNotificationManager.mNotificationManager = null;
        ReflectionHelpers.setStaticField(ServiceNotificationManager.class, "mChannel", null);
    }

    @Test
    public void shortTextHasPlaceholderIconAndNoSummary() {
        Notification n = ServiceNotificationManager.createNotification(context, "AEEResident");
        assertEquals(R.drawable.ic_outline_notifications_24, n.getSmallIcon().getResId());
        // Also checks the icon by its resource entry name, not only by its id.
        assertEquals("ic_outline_notifications_24", context.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertEquals("AEEResident", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void longTextGetsCutSummary() {
        Notification n = ServiceNotificationManager.createNotification(context, "0123456789abcdefXYZ");
        assertEquals("0123456789abcdef...", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("0123456789abcdefXYZ", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}

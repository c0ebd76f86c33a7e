/*
 * Each call writes to Android's log first, so the line still lands there when no service is
 * running. The driver's copy is prefixed with the level letter and tag.
 */
package www.jalvelia.aeedriverlib;

/**
 * Writes through android.util.Log and, while a service has loaded the driver, to the driver's log.
 */
class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        toDriver("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        toDriver("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        // The driver's copy gets only the throwable's toString after a colon, not its stack trace.
        toDriver("E", tag, msg + ": " + tr);
    }

    private static void toDriver(String level, String tag, String msg) {
        // AEEService.instance is a weak reference, so a destroyed service can be collected; a null
        // reference and a cleared one both skip the driver's copy.
        java.lang.ref.WeakReference<AEEService> ref = AEEService.instance;
        AEEService service = ref == null ? null : ref.get();
        if (service != null) {
            // Example: e("AEEService", "boom") reaches the driver as "E/AEEService: boom".
            service.AeedriverLogPrintf(String.format("%s/%s: %s", level, tag, msg));
        }
    }
}

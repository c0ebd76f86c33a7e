/*
 * Throwable.toString leaves out the colon and message when the message is null, so a bare class
 * name can come back.
 */
package www.jalvelia.aeedriverlib;

class ExceptionHelper {
    /**
     * The exception's class and message, as logged for a failure.
     */
    public static String getErrorMessage(Throwable e) {
        return e.toString();
    }
}

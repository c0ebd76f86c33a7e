package www.jalvelia.aeedriverlib;

class ExceptionHelper {
    /**
     * The exception's class and message, as logged for a failure.
     */
    public static String getErrorMessage(Exception e) {
        return e.toString();
    }
}

package www.jalvelia.aeedriverlib;

/**
 * The config AEEService keeps for the driver.
 */
public class ServiceConfig extends Config {
}

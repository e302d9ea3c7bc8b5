package unnamed;

import java.util.concurrent.TimeUnit;

/** Process calls of API 26 that core/UDPSupport uses to end the UDP helper. */
public class ProcessCompat {
    /** How long each wait lasts, in milliseconds. */
    private static final long EXIT_TIMEOUT_MS = 1000;

    /** Waits for the process to exit after destroy(); true when it has. */
    public static boolean awaitExit(Process p, TimeUnit unit) throws InterruptedException {
        return p.waitFor(unit.convert(EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS), unit);
    }

    public static Process destroyForcibly(Process p) {
        return p.destroyForcibly();
    }

    /** Waits for the process to exit after destroyForcibly(); true when it has. */
    public static boolean awaitForcedExit(Process p, TimeUnit unit) throws InterruptedException {
        return p.waitFor(unit.convert(EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS), unit);
    }
}

package unnamed;

/** What TimeAPI asks of the activity when the FREE time runs out. */
public interface ActivityCallback {
    void stopVpn();
}

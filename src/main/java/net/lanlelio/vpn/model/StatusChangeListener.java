package net.lanlelio.vpn.model;

/** Told when the VPN's status changes and when a status line arrives. */
public interface StatusChangeListener {
    void onStatusChanged();

    void onLogReceived(String line);
}

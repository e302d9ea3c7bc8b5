package net.lanlelio.vpn.service;

/** Holds the callback type through which the injection side reports byte counts. */
public final class InjectionService {

    private InjectionService() {
    }

    /** Receives the byte totals and their changes since the last report. */
    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }
}

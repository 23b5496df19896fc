/*
 * Raised when the account server or a module source refuses access. Every reason but
 * LINK_REQUIRED is terminal: the client must stop instead of asking again.
 */
package dev.bellevo.loader.auth;

public final class AccessDeniedException extends Exception {
    public enum Reason { LICENCE_REQUIRED, DEVICE_CHANGED, RELEASE_REJECTED, SECURITY_HOLD, INTEGRITY_REJECTED, LINK_REQUIRED }

    private final Reason reason;

    public AccessDeniedException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public Reason reason() { return reason; }

    public boolean terminal() { return reason != Reason.LINK_REQUIRED; }
}

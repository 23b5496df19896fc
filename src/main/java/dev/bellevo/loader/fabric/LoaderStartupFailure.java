/*
 * Turns an access-denial reason into a startup exception whose message names the reason and adds a
 * fixed hint for it; any reason not listed in the switch gets the integrity-check hint.
 */
package dev.bellevo.loader.fabric;

import dev.bellevo.loader.auth.AccessDeniedException;

final class LoaderStartupFailure extends IllegalStateException {
    LoaderStartupFailure(AccessDeniedException.Reason reason) {
        super("Bellevo startup blocked: " + reason.name() + ". " + switch (reason) {
            case LICENCE_REQUIRED -> "A valid Bellevo licence is required.";
            case DEVICE_CHANGED -> "Link this device again on account-portal.example.";
            case RELEASE_REJECTED -> "Download the approved client build.";
            case SECURITY_HOLD -> "Contact support about the temporary access restriction.";
            default -> "The client integrity check was rejected.";
        });
    }
}

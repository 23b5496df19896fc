/*
 * Whether the profile may be sent to the website. The page shows the profile statistics, so
 * nothing is sent while statistics are switched off.
 */
package dev.bellevo.account;

import dev.bellevo.module.Modules;

/** The rule for profile uploads. */
public final class UploadPolicy {
    private UploadPolicy() {}

    public static boolean allows() {
        return Modules.PROFILE.track.enabled();
    }
}

/*
 * The key pair that identifies this installation to the account server.
 */
package dev.bellevo.loader.auth;

public interface DeviceIdentity {
    /** The public key, Base64 encoded. */
    String publicKey();

    byte[] sign(byte[] challenge) throws Exception;

    void close();
}

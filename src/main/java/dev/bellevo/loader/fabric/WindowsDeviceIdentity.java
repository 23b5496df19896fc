/*
 * Holds a per-installation Ed25519 key pair in a file protected with the Windows data-protection
 * API, creating the file on first use. load() runs lazily from publicKey() and sign(), caches both
 * keys, and returns at once when they are already set. close() clears the keys and makes every
 * later load fail. All entry points synchronize on the instance, so generating, reading and
 * signing never interleave within one object.
 */
package dev.bellevo.loader.fabric;

import com.sun.jna.platform.win32.Crypt32Util;

import dev.bellevo.loader.auth.DeviceIdentity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

final class WindowsDeviceIdentity implements DeviceIdentity {
    private final Path file;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private boolean closed;

    WindowsDeviceIdentity(Path file) {
        this.file = file;
    }

    private synchronized void load() throws Exception {
        if (closed) throw new IllegalStateException("Device identity closed");
        if (privateKey != null) return;
        // A new pair is generated only when the file is missing. A file that exists but cannot be
        // read fails below instead of being replaced.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            KeyPair generated = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            byte[] privateEncoded = generated.getPrivate().getEncoded();
            byte[] publicEncoded = generated.getPublic().getEncoded();
            // Record layout: a magic int, version 1, then the length-prefixed PKCS#8 private key
            // and the length-prefixed X.509 public key, all big-endian as DataOutputStream writes
            // them.
            data.writeInt(0x50525844);
            data.writeInt(1);
            data.writeInt(privateEncoded.length);
            data.write(privateEncoded);
            data.writeInt(publicEncoded.length);
            data.write(publicEncoded);
            byte[] clear = bytes.toByteArray();
            byte[] protectedRecord;
            try {
                // The finally wipes the plain record and the encoded private key whether or not
                // protection succeeds.
                protectedRecord = Crypt32Util.cryptProtectData(clear);
            } finally {
                Arrays.fill(clear, (byte) 0);
                Arrays.fill(privateEncoded, (byte) 0);
            }
            // Writing to a temporary file in the same directory and then moving it means the
            // target never appears half written. The ACL is applied before any bytes are written.
            Path temporary = Files.createTempFile(file.getParent(), "device-", ".tmp");
            try {
                AclFileAttributeView acl = Files.getFileAttributeView(temporary, AclFileAttributeView.class);
                if (acl == null) throw new IOException("Windows credential ACL unavailable");
                // Replaces the ACL with a single ALLOW entry that grants every permission to the
                // file's owner.
                acl.setAcl(List.of(AclEntry.newBuilder().setType(AclEntryType.ALLOW)
                        .setPrincipal(Files.getOwner(temporary))
                        .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                        .build()));
                Files.write(temporary, protectedRecord);
                try {
                    // The move does not use REPLACE_EXISTING, so if another writer got there
                    // first, its file is kept and loaded in place of this pair.
                    Files.move(temporary, file);
                } catch (FileAlreadyExistsException ignored) {
                    // The file was created in the meantime; its record is loaded below.
                }
            } finally {
                Arrays.fill(protectedRecord, (byte) 0);
                // After a successful move the temporary path no longer exists, so this only
                // deletes something when writing failed or the move lost the race.
                Files.deleteIfExists(temporary);
            }
        }
        // The stored file must be 1 to 8192 bytes before it is decrypted.
        if (Files.size(file) > 8192 || Files.size(file) == 0)
            throw new IOException("Device credential dimensions");
        byte[] store = Files.readAllBytes(file);
        byte[] clear = Crypt32Util.cryptUnprotectData(store);
        byte[] privateBytes = null;
        try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(clear))) {
            if (data.readInt() != 0x50525844 || data.readInt() != 1)
                throw new IOException("Device credential format");
            int privateLength = data.readInt();
            // Each key length must be 1 to 256. readNBytes may return fewer bytes, which the
            // length check below catches along with any trailing data.
            if (privateLength < 1 || privateLength > 256) throw new IOException("Private key dimensions");
            privateBytes = data.readNBytes(privateLength);
            int publicLength = data.readInt();
            if (publicLength < 1 || publicLength > 256) throw new IOException("Public key dimensions");
            byte[] publicBytes = data.readNBytes(publicLength);
            if (privateBytes.length != privateLength || publicBytes.length != publicLength || data.read() != -1)
                throw new IOException("Truncated device key");
            var factory = KeyFactory.getInstance("Ed25519");
            PrivateKey loadedPrivate = factory.generatePrivate(new PKCS8EncodedKeySpec(privateBytes));
            PublicKey loadedPublic = factory.generatePublic(new X509EncodedKeySpec(publicBytes));
            // Signing and verifying a fixed three-byte message proves the stored public key
            // belongs to the stored private key before either one is cached.
            Signature check = Signature.getInstance("Ed25519");
            check.initSign(loadedPrivate);
            check.update(new byte[]{1, 2, 3});
            byte[] signature = check.sign();
            check.initVerify(loadedPublic);
            check.update(new byte[]{1, 2, 3});
            if (!check.verify(signature)) throw new GeneralSecurityException("Device key pair mismatch");
            // Keys are assigned only after every check passes, so a failed load leaves the fields
            // null and the next call tries again.
            privateKey = loadedPrivate;
            publicKey = loadedPublic;
        } finally {
            Arrays.fill(clear, (byte) 0);
            if (privateBytes != null) Arrays.fill(privateBytes, (byte) 0);
        }
    }

    @Override public synchronized String publicKey() {
        try {
            load();
            return Base64.getEncoder().encodeToString(publicKey.getEncoded());
        } catch (Exception ignored) {
            // Any load failure, including a closed identity, surfaces as this single
            // IllegalStateException.
            throw new IllegalStateException("Device identity unavailable; restore or relink this installation");
        }
    }

    /**
     * Unlike publicKey(), load failures pass through unchanged. The signature is Ed25519 over the
     * raw challenge bytes.
     */
    @Override public synchronized byte[] sign(byte[] challenge) throws Exception {
        load();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(challenge);
        return signer.sign();
    }

    @Override public synchronized void close() {
        // Only the references are dropped; closed makes every later load throw.
        closed = true;
        privateKey = null;
        publicKey = null;
    }
}

/*
 * Protects an RSA signing private key at rest by encrypting its PKCS#8 bytes with AES-GCM under a
 * 32-byte master key read from a file, and binds each result to an issuer identifier through
 * additional authenticated data. Each call to encrypt or decrypt reads the master key again
 * through readMaster, which checks the file's permissions first, and zeroes the key bytes
 * afterwards. encrypt produces an envelope of the form "v1.<nonce>.<ciphertext>" with Base64
 * parts, and decrypt accepts only that shape together with the same issuer. publicKey and
 * decodePem parse a PEM public key, and verifyPair checks that a private and public key belong
 * together.
 */
package org.telnolia.ai.training;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TrainingKeyCipher {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Upper bound on the plaintext PKCS#8 key, 16 KiB; decrypt allows 16 more bytes for the GCM
     * tag.
     */
    private static final int MAX_KEY_BYTES = 16 * 1024;

    /**
     * Uses the system property eureka.training.masterKeyFile when it is set and not blank;
     * otherwise picks a fixed path based on whether os.name starts with "Windows". A relative path
     * is rejected with IllegalStateException.
     */
    public static Path masterKeyPath() {
        String override = System.getProperty("eureka.training.masterKeyFile");
        Path path = override == null || override.isBlank()
                ? Path.of(System.getProperty("os.name", "").startsWith("Windows")
                    ? "C:/Eureka_Server/home/adempiere/Adempiere/eureka-training/master.key"
                    : "/home/adempiere/Adempiere/eureka-training/master.key")
                : Path.of(override);
        if (!path.isAbsolute()) {
            throw new IllegalStateException("La ruta de master.key debe ser absoluta.");
        }
        return path;
    }

    private static byte[] readMaster(Path path) throws Exception {
        // With NOFOLLOW_LINKS a symbolic link is not counted as a regular file, so a link in place
        // of master.key is rejected.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("No existe un archivo regular master.key accesible en este servidor.");
        }
        PosixFileAttributeView posix = Files.getFileAttributeView(path,
            PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (posix != null) {
            // Any group or others permission, or owner execute, fails the check, which leaves at
            // most owner read and write (for example 600 or 400).
            for (PosixFilePermission permission : posix.readAttributes().permissions()) {
                if (permission.name().startsWith("GROUP_")
                        || permission.name().startsWith("OTHERS_")
                        || permission == PosixFilePermission.OWNER_EXECUTE) {
                    throw new IllegalStateException(
                        "master.key requiere permisos exclusivos del propietario "
                            + "(600 o 400).");
                }
            }
        }
        // When the file system has no POSIX view, the ACL is checked instead: every ALLOW entry
        // must name the file owner or NT AUTHORITY\SYSTEM, and entries of other types are skipped.
        if (posix == null) {
            AclFileAttributeView acl = Files.getFileAttributeView(path,
                AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (acl == null) {
                throw new IllegalStateException(
                    "No fue posible verificar los permisos de master.key.");
            }
            UserPrincipal owner = acl.getOwner();
            UserPrincipal system = path.getFileSystem().getUserPrincipalLookupService()
                .lookupPrincipalByName("NT AUTHORITY\\SYSTEM");
            for (AclEntry entry : acl.getAcl()) {
                if (entry.type() != AclEntryType.ALLOW
                        || entry.principal().equals(owner)
                        || entry.principal().equals(system)) {
                    continue;
                }
                throw new IllegalStateException(
                    "master.key solo debe permitir acceso a su propietario y SYSTEM.");
            }
        }
        byte[] encoded;
        try (InputStream in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            // One byte past the limit so an oversized file can be detected.
            encoded = in.readNBytes(129);
        }
        try {
            // Anything over 128 bytes is rejected. A 32-byte key needs 44 Base64 characters, and
            // trim removes a trailing newline or surrounding spaces.
            if (encoded.length > 128) {
                throw new IllegalStateException("master.key tiene un formato inválido.");
            }
            byte[] key = Base64.getDecoder().decode(
                new String(encoded, StandardCharsets.US_ASCII).trim());
            // A key of the wrong length is zeroed before the exception is thrown.
            if (key.length != 32) {
                Arrays.fill(key, (byte) 0);
                throw new IllegalStateException(
                    "master.key debe contener exactamente 256 bits en Base64.");
            }
            return key;
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException("master.key no contiene Base64 válido.", ex);
        } finally {
            // The raw file bytes are wiped on every path, whether the read succeeds or fails.
            Arrays.fill(encoded, (byte) 0);
        }
    }

    /**
     * The input is checked for size and parsed as an RSA key of at least 2048 bits before the
     * master file is read, so bad input fails without touching the master key.
     */
    public static String encrypt(byte[] pkcs8, String issuer, Path masterFile)
            throws Exception {
        if (pkcs8 == null || pkcs8.length == 0
                || pkcs8.length > MAX_KEY_BYTES) {
            throw new IllegalArgumentException(
                "Tamaño de clave de firma inválido.");
        }
        requireRsa(KeyFactory.getInstance("RSA")
            .generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
        byte[] master = readMaster(masterFile);
        // A fresh random 12-byte nonce is used on every call, because GCM must never reuse a nonce
        // with the same key.
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(master, "AES"),
                new GCMParameterSpec(128, nonce));
            // The issuer-bound AAD ties the ciphertext to this issuer; decrypting it under a
            // different issuer fails authentication.
            cipher.updateAAD(aad(issuer));
            // doFinal returns the ciphertext with the 16-byte tag appended. The nonce is stored in
            // the envelope so decrypt can rebuild the same parameters.
            return "v1." + Base64.getEncoder().encodeToString(nonce)
                + "." + Base64.getEncoder().encodeToString(cipher.doFinal(pkcs8));
        } finally {
            // The master key is zeroed even when encryption throws.
            Arrays.fill(master, (byte) 0);
        }
    }

    public static PrivateKey decrypt(String envelope, String issuer,
            Path masterFile) throws Exception {
        // The 24000-character cap bounds the work done before the string is split.
        if (envelope == null || envelope.length() > 24000) {
            throw new IllegalArgumentException("Formato de clave cifrada inválido.");
        }
        // The limit of -1 keeps trailing empty fields, so "v1.abc." splits into three parts with
        // an empty ciphertext instead of two.
        String[] parts = envelope.split("\\.", -1);
        if (parts.length != 3 || !"v1".equals(parts[0])) {
            throw new IllegalArgumentException(
                "Versión de cifrado de firma no soportada.");
        }
        // Invalid Base64 in either part throws IllegalArgumentException from the decoder.
        byte[] nonce = Base64.getDecoder().decode(parts[1]);
        byte[] ciphertext = Base64.getDecoder().decode(parts[2]);
        // The ciphertext must hold the 16-byte tag plus at least one byte of key, and at most
        // MAX_KEY_BYTES plus the tag, matching what encrypt accepts.
        if (nonce.length != 12 || ciphertext.length < 17
                || ciphertext.length > MAX_KEY_BYTES + 16) {
            throw new IllegalArgumentException("Formato de clave cifrada inválido.");
        }
        byte[] master = readMaster(masterFile);
        byte[] plain = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(master, "AES"),
                new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad(issuer));
            // doFinal throws if the tag does not verify, which covers a wrong master key, a wrong
            // issuer or altered envelope bytes.
            plain = cipher.doFinal(ciphertext);
            PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(plain));
            // The decrypted key is checked again for RSA type and size before it is returned.
            requireRsa(key);
            return key;
        } finally {
            Arrays.fill(master, (byte) 0);
            // plain stays null when decryption failed before it was assigned.
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    public static PublicKey publicKey(String pem) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(decodePem(pem, "PUBLIC KEY")));
        requireRsa(key);
        return key;
    }

    /**
     * The trimmed text must start and end with the markers for the given label, such as
     * "-----BEGIN PUBLIC KEY-----". The markers are then removed, all whitespace is stripped, and
     * the remaining body is Base64-decoded.
     */
    public static byte[] decodePem(String pem, String label) {
        if (pem == null || pem.length() > 24000
                || !pem.trim().startsWith("-----BEGIN " + label + "-----")
                || !pem.trim().endsWith("-----END " + label + "-----")) {
            throw new IllegalArgumentException("Formato PEM de firma inválido.");
        }
        return Base64.getDecoder().decode(pem
            .replace("-----BEGIN " + label + "-----", "")
            .replace("-----END " + label + "-----", "")
            .replaceAll("\\s", ""));
    }

    /**
     * Signs 32 random bytes with SHA256withRSA and verifies the signature with the public key. The
     * same Signature object is reused, because initVerify resets it. A mismatch raises
     * IllegalStateException.
     */
    public static void verifyPair(PrivateKey privateKey, PublicKey publicKey)
            throws Exception {
        byte[] challenge = new byte[32];
        RANDOM.nextBytes(challenge);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(challenge);
        byte[] signed = signature.sign();
        signature.initVerify(publicKey);
        signature.update(challenge);
        if (!signature.verify(signed)) {
            throw new IllegalStateException(
                "La clave pública no corresponde a la clave privada de firma.");
        }
    }

    private static byte[] aad(String issuer) {
        // The issuer must be 1 to 200 letters, digits, underscores, dots or hyphens, so it can
        // never contain the newline that separates the AAD fields.
        if (issuer == null || !issuer.matches("[A-Za-z0-9_.-]{1,200}")) {
            throw new IllegalArgumentException("Identificador de emisor inválido.");
        }
        // The AAD is a fixed label, the version and the issuer joined by newlines, so envelopes of
        // another version or issuer cannot be swapped in.
        return ("EUREKA_TRAINING_SIGNING_KEY\nv1\n" + issuer)
            .getBytes(StandardCharsets.UTF_8);
    }

    private static void requireRsa(Key key) {
        // Rejects any key that is not an RSA key and any modulus shorter than 2048 bits, for
        // example a 1024-bit key.
        if (!(key instanceof RSAKey rsa) || rsa.getModulus().bitLength() < 2048) {
            throw new IllegalArgumentException(
                "La firma requiere RSA de al menos 2048 bits.");
        }
    }
}

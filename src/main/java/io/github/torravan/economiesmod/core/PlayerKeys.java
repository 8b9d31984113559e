/*
 * Holds an Ed25519 key pair that signs text payloads and checks signatures against a public key
 * string. A pair comes from generate or load, and saveTo writes it back in the two-line form that
 * load reads. sign uses the private key this object holds. verify is static and needs only the
 * public key string, so a party that holds no private key can check a signature. Payloads are
 * signed as their UTF-8 bytes.
 */
package io.github.torravan.economiesmod.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

/**
 * A signing key pair. The public key travels as base64 of its X.509 form, a signature as base64; a key
 * file holds the private key's PKCS#8 form and the public key string, one to a line.
 */
public final class PlayerKeys {

    /**
     * There is only one constant, and load and verify use it directly instead of reading an
     * algorithm from the file or the key.
     */
    public enum Algorithm {
        ED25519("Ed25519");

        final String jdkName;

        Algorithm(String jdkName) { this.jdkName = jdkName; }
    }

    private final Algorithm algorithm;
    private final PrivateKey privateKey;
    private final String publicKey;

    private PlayerKeys(Algorithm algorithm, PrivateKey privateKey, PublicKey publicKey) {
        this.algorithm = algorithm;
        this.privateKey = privateKey;
        // The public key is kept only as its base64 X.509 string; this is what publicKeyString
        // returns and what verify decodes again.
        this.publicKey = Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public static PlayerKeys generate(Algorithm algorithm) throws GeneralSecurityException {
        KeyPair pair = KeyPairGenerator.getInstance(algorithm.jdkName).generateKeyPair();
        return new PlayerKeys(algorithm, pair.getPrivate(), pair.getPublic());
    }

    /**
     * The private key must be on line one and the public key on line two; fewer lines throw
     * IndexOutOfBoundsException, and bad base64 throws IllegalArgumentException.
     */
    public static PlayerKeys load(Path file) throws IOException, GeneralSecurityException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        Algorithm algorithm = Algorithm.ED25519;
        KeyFactory factory = KeyFactory.getInstance(algorithm.jdkName);
        return new PlayerKeys(algorithm,
                factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(0)))),
                factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(1)))));
    }

    public void saveTo(Path file) throws IOException {
        // Files.write with no options creates the file or replaces what it held.
        String text = Base64.getEncoder().encodeToString(privateKey.getEncoded()) + "\n" + publicKey + "\n";
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public String publicKeyString() { return publicKey; }

    public String sign(String payload) throws GeneralSecurityException {
        // Each call gets a new Signature instance, so no signing state carries over between calls.
        Signature s = Signature.getInstance(algorithm.jdkName);
        s.initSign(privateKey);
        s.update(payload.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /** True when the signature is the payload signed by the key; false for anything malformed. */
    public static boolean verify(String publicKey, String payload, String signature) {
        try {
            Algorithm algorithm = Algorithm.ED25519;
            Signature s = Signature.getInstance(algorithm.jdkName);
            s.initVerify(KeyFactory.getInstance(algorithm.jdkName)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            s.update(payload.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }
}

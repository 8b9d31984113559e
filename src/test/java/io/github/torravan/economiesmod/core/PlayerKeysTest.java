/*
 * Checks the Ed25519 signing in PlayerKeys. A signature must fail under any other key, any changed
 * payload or a malformed signature string. A key saved to a file must load back to the same public
 * key and still sign.
 */
package io.github.torravan.economiesmod.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerKeysTest {

    @Test
    void aSignatureVerifiesOnlyWithItsOwnKeyAndPayload() throws Exception {
        PlayerKeys mine = PlayerKeys.generate(PlayerKeys.Algorithm.ED25519);
        PlayerKeys other = PlayerKeys.generate(PlayerKeys.Algorithm.ED25519);
        String signature = mine.sign("PlaceOrder\n{\"price\":5}");
        assertTrue(PlayerKeys.verify(mine.publicKeyString(), "PlaceOrder\n{\"price\":5}", signature));
        assertFalse(PlayerKeys.verify(other.publicKeyString(), "PlaceOrder\n{\"price\":5}", signature));
        assertFalse(PlayerKeys.verify(mine.publicKeyString(), "PlaceOrder\n{\"price\":6}", signature));
        // A signature that is not Base64 makes verify return false instead of throwing.
        assertFalse(PlayerKeys.verify(mine.publicKeyString(), "PlaceOrder\n{\"price\":5}", "not base64!"));
    }

    @Test
    void aSavedKeyLoadsAndSignsAgain(@TempDir Path dir) throws Exception {
        PlayerKeys keys = PlayerKeys.generate(PlayerKeys.Algorithm.ED25519);
        keys.saveTo(dir.resolve("bot.key"));
        PlayerKeys loaded = PlayerKeys.load(dir.resolve("bot.key"));
        // The loaded copy has the same public key, and its signature verifies under the original,
        // so the key pair survived the round trip.
        assertEquals(keys.publicKeyString(), loaded.publicKeyString());
        assertTrue(PlayerKeys.verify(keys.publicKeyString(), "payload", loaded.sign("payload")));
    }
}

/*
 * Checks that KeyVerifier.verify returns false for signatures that do not match a known pack's key
 * and for a pack name it does not know.
 */
package app.core;

import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import org.junit.Test;

public class KeyVerifierTest {
    @Test
    public void refusesSignaturesThatDoNotMatchAndUnknownPacks() {
        assertFalse(KeyVerifier.verify("poke9_data", 12345, BigInteger.valueOf(12345)));
        assertFalse(KeyVerifier.verify("my_testing_data", 1, BigInteger.ONE.add(BigInteger.ONE)));
        assertFalse(KeyVerifier.verify("unknown_data", 1, BigInteger.ONE));
    }
}

/*
 * Tests the generic Cache under HitRateStrategy, which evicts the entry with the fewest hits once
 * the cache is full. It also tests SKeyWithCache.makeEnvelope, which envelopes a session key
 * encrypted for slot 0 and serves a repeated ciphertext from its cache when the device is closed.
 */
package cpk.com.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cpk.com.api.CPKApi;
import cpk.com.api.SKeyApi;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;

class CacheTest {
    static final String MATRIX = "stubs/matrix/SAMPLE01";

    @Test
    void fullCacheEvictsTheEntryWithFewestHits() {
        Cache<String, String> cache = new Cache<String, String>();
        cache.setStrategy(new HitRateStrategy(cache));
        cache.setMax(2);
        cache.addElement("a", "1");
        cache.addElement("b", "2");
        // This read gives "a" one hit and leaves "b" with none, so adding "c" at max 2 evicts "b".
        assertEquals("1", cache.getElement("a"));
        cache.addElement("c", "3");
        assertNull(cache.getElement("b"));
        assertEquals("1", cache.getElement("a"));
        assertEquals("3", cache.getElement("c"));
        assertEquals(2, cache.getCurrentCount());
    }

    /** A session key encrypted for SKey slot 0 comes out enveloped for bob (slot 1). */
    @Test
    void sessionKeysAreEnvelopedAndRepeatsServedFromTheCache() {
        SKeyApi skey = SKeyApi.getInstance();
        SKeyWithCache withCache = SKeyWithCache.getInstance();
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        byte[] encrypted = CPKApi.EncryptData(MATRIX, "alice@example.com", key, key.length);
        // A second, different ciphertext whose only use is to push the first out of a one-entry
        // cache.
        byte[] other = CPKApi.EncryptData(MATRIX, "alice@example.com", new byte[16], 16);
        withCache.setMaxCache(1);
        try {
            skey.Open(0, "12345678");
            // The first call has no cached entry, so it needs the device open to decrypt the
            // session key.
            byte[] envelope = withCache.makeEnvelope(MATRIX, encrypted, encrypted.length, "bob@example.com");
            assertArrayEquals(key, skey.Decrypt(1, envelope, envelope.length));

            skey.Close(); // the device's Decrypt can't run now: only the cache answers
            envelope = withCache.makeEnvelope(MATRIX, encrypted, encrypted.length, "bob@example.com");
            skey.Open(0, "12345678");
            assertArrayEquals(key, skey.Decrypt(1, envelope, envelope.length));

            withCache.makeEnvelope(MATRIX, other, other.length, "bob@example.com"); // evicts key at max 1
            skey.Close(); // the device's error comes back, and is not kept
            envelope = withCache.makeEnvelope(MATRIX, encrypted, encrypted.length, "bob@example.com");
            // The error comes back as the text 2003; the next call, with the device open again,
            // builds a real envelope, showing that the error was not cached.
            assertEquals("2003", new String(envelope));
            skey.Open(0, "12345678");
            envelope = withCache.makeEnvelope(MATRIX, encrypted, encrypted.length, "bob@example.com");
            assertArrayEquals(key, skey.Decrypt(1, envelope, envelope.length));
        } finally {
            // The finally block restores the cache size to 1000 even when an assertion fails.
            withCache.setMaxCache(1000);
        }
    }
}

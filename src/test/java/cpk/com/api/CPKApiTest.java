/*
 * Tests the CPKApi calls that need no device: encrypting for an identity and reading the recipient
 * and matrix back, the EncryptFile list check, symmetric round trips, digests compared with the
 * JDK's, and Base64. A failing call here returns its error code, not an exception: as decimal text
 * inside a byte result, or as the int itself.
 */
package cpk.com.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.MessageDigest;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The CPKApi jobs that need no device; the device side of the others is in DeviceApiTest. */
class CPKApiTest {
    static final String MATRIX = "stubs/matrix/SAMPLE01";
    static final String KEY = "0123456789abcdef";

    @Test
    void version() {
        assertFalse(CPKApi.GetJNIVersion().isEmpty());
    }

    @Test
    void encryptForAnIdentityAndReadItsRecipient() {
        byte[] text = CPKApi.EncryptData(MATRIX, "alice@example.com", "for alice");
        assertEquals("alice@example.com", CPKApi.GetEncId(text, text.length));
        // The matrix id read back is the last name in the MATRIX path.
        assertEquals("SAMPLE01", CPKApi.GetEncMatrixId(text, text.length));
        byte[] bytes = CPKApi.EncryptData(MATRIX, "bob@example.com", new byte[] { 1, 2, 3 }, 3);
        assertEquals("bob@example.com", CPKApi.GetEncId(bytes, bytes.length));
    }

    @Test
    void encryptFileWantsListsOfOneLength() {
        // One matrix id against an empty recipient list is refused with code 11001.
        assertEquals(11001, CPKApi.EncryptFile("stubs/matrix", List.of("SAMPLE01"), List.of(), "in", "out"));
    }

    @Test
    void symmetricEncryption() {
        byte[] cbc = CPKApi.SymEncrypt("AES-128-CBC", "plain text", KEY);
        assertEquals("plain text", new String(CPKApi.SymDecrypt("AES-128-CBC", cbc, cbc.length, KEY), UTF_8));
        byte[] ecb = CPKApi.SymEncrypt("AES-128-ECB", new byte[] { 1, 2, 3 }, 3, KEY);
        assertArrayEquals(new byte[] { 1, 2, 3 }, CPKApi.SymDecrypt("AES-128-ECB", ecb, ecb.length, KEY));
        // An algorithm outside the two AES modes gives the bytes of the text 11004 rather than
        // ciphertext.
        assertEquals("11004", new String(CPKApi.SymEncrypt("DES", "plain text", KEY), UTF_8));
    }

    @Test
    void digests() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes(UTF_8)), CPKApi.Hash("SHA256", "abc"));
        // The length argument 2 limits the digest to the first two bytes, "ab", of the three
        // passed.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("ab".getBytes(UTF_8)),
                CPKApi.Hash("MD5", "abc".getBytes(UTF_8), 2));
        assertEquals("11004", new String(CPKApi.Hash("SHA3", "abc"), UTF_8));
    }

    @Test
    void base64() {
        assertEquals("AQID", CPKApi.Base64Encode(new byte[] { 1, 2, 3 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, CPKApi.Base64Decode("AQID"));
        // A null input encodes to the empty string and does not throw.
        assertEquals("", CPKApi.Base64Encode(null));
    }
}

/*
 * Runs the device jobs against each device API class through reflection, so one test body serves
 * all four: opening, PINs, on-device files, random numbers, slot identities, signing, decryption,
 * the device cipher, SHA-1, SMS and licence queries. Device results are checked against CPKApi's
 * own verify, encrypt and SMS calls. A failure comes back as its decimal error code: as text in
 * byte or String results, as the int itself in int results. Tests that change a PIN set it back,
 * because other tests open with USER_PIN.
 */
package cpk.com.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Named;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The device jobs, run through each of UKeyApi, TCardApi, SCardApi and SKeyApi against the device
 * stand-in, whose key slots 0 and 1 hold alice and bob (stubs/token.properties). Tests put back
 * the PINs they change.
 */
class DeviceApiTest {
    static final String MATRIX = "stubs/matrix/SAMPLE01";
    static final String ALICE = "alice@example.com", BOB = "bob@example.com";
    static final String USER_PIN = "12345678", ADMIN_PIN = "87654321", NEW_PIN = "abcdefgh";
    /**
     * Open and GetPinStatus report this many remaining tries when nothing has failed, and one
     * fewer after a wrong PIN.
     */
    static final int TRIES = 6;

    static Stream<Named<Object>> devices() {
        return Stream.of(Named.of("UKeyApi", new UKeyApi()), Named.of("TCardApi", new TCardApi()),
                Named.of("SCardApi", new SCardApi()), Named.of("SKeyApi", SKeyApi.getInstance()));
    }

    static Stream<Named<Object>> licensed() {
        // Only the first two devices, UKeyApi and TCardApi, take part in the licence test.
        return devices().limit(2);
    }

    /** Calls the api method of that name and number of arguments; SCardApi names three otherwise. */
    static Object call(Object api, String name, Object... args) throws Exception {
        // SCardApi exposes GetCertId, TDESEncrypt and TDESDecryt under those three jobs, so the
        // name is mapped before lookup; any other name passes through unchanged.
        if (api instanceof SCardApi) {
            name = Map.of("GetKeyId", "GetCertId", "SM1Encrypt", "TDESEncrypt", "SM1Decryt", "TDESDecryt")
                    .getOrDefault(name, name);
        }
        for (Method method : api.getClass().getMethods()) {
            // A method is picked by name and argument count alone, so each name must have at most
            // one public overload per count. Boxed Integer arguments are unboxed to int parameters
            // by invoke.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(api, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String text(Object bytes) {
        return new String((byte[]) bytes, UTF_8);
    }

    static void open(Object api) throws Exception {
        // Element 0 of Open's result is the code; 0 means the user PIN in slot type 0 was
        // accepted.
        assertEquals(0, ((int[]) call(api, "Open", 0, USER_PIN))[0]);
    }

    @ParameterizedTest
    @MethodSource("devices")
    void versionAndSerialNumber(Object api) throws Exception {
        assertFalse(((String) call(api, "GetJNIVersion")).isEmpty());
        // The serial number must be a non-empty run of uppercase hex pairs.
        assertTrue(((String) call(api, "GetSn")).matches("([0-9A-F]{2})+"));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void openWithEitherPinAndClose(Object api) throws Exception {
        assertArrayEquals(new int[] { 0, TRIES }, (int[]) call(api, "Open", 1, ADMIN_PIN));
        // The wrong user PIN gives 3002 and uses up one try; the correct PIN on the next line
        // resets the count to TRIES.
        assertArrayEquals(new int[] { 3002, TRIES - 1 }, (int[]) call(api, "Open", 0, "wrongpin"));
        assertArrayEquals(new int[] { 0, TRIES }, (int[]) call(api, "Open", 0, USER_PIN));
        call(api, "Close");
        // After Close a signing call returns the text 2003 rather than a signature.
        assertEquals("2003", text(call(api, "SignString", 0, "text")));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void modifyPinPinStatusAndUnlock(Object api) throws Exception {
        // PIN type 3 is refused with 3001, and a new PIN of five characters with 3003.
        assertEquals(3001, call(api, "ModifyPin", 3, USER_PIN, NEW_PIN));
        assertEquals(3003, call(api, "ModifyPin", 0, USER_PIN, "short"));
        assertEquals(0, call(api, "ModifyPin", 0, USER_PIN, NEW_PIN));
        assertEquals(0, ((int[]) call(api, "Open", 0, NEW_PIN))[0]);
        // The original user PIN is restored here, since later tests open with USER_PIN.
        assertEquals(0, call(api, "ModifyPin", 0, NEW_PIN, USER_PIN));

        call(api, "Open", 0, "wrongpin");
        // After one wrong user PIN the status reads {0, TRIES - 1, TRIES}: the user count has
        // dropped and the admin count has not.
        assertArrayEquals(new int[] { 0, TRIES - 1, TRIES }, (int[]) call(api, "GetPinStatus"));
        // Unlocking is refused with 1012 until the admin PIN opens the device on the next line;
        // after that, UnlockPin resets the user count to TRIES.
        assertEquals(1012, call(api, "UnlockPin"));
        call(api, "Open", 1, ADMIN_PIN);
        assertEquals(0, call(api, "UnlockPin"));
        assertArrayEquals(new int[] { 0, TRIES, TRIES }, (int[]) call(api, "GetPinStatus"));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void filesOnTheDevice(Object api) throws Exception {
        open(api);
        // File type 1 is refused with 4007 and type 130 accepted; a 17-character name gives 4010,
        // and size 8193 gives 4009 where 64 succeeds.
        assertEquals(4007, call(api, "CreateFile", 1, "notes", 64));
        assertEquals(4010, call(api, "CreateFile", 130, "a-name-of-17-char", 64));
        assertEquals(4009, call(api, "CreateFile", 130, "notes", 8193));
        assertEquals(0, call(api, "CreateFile", 130, "notes", 64));
        assertEquals(0, call(api, "WriteFile", "notes", "on the device"));
        assertEquals("on the device", call(api, "ReadFile", "notes"));
        assertEquals(0, call(api, "DeleteFile", "notes"));
        // Reading a deleted file returns the code text 4001 in place of its content.
        assertEquals("4001", call(api, "ReadFile", "notes"));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void randomNumbers(Object api) throws Exception {
        assertTrue(((String) call(api, "GetRandom", 32)).matches("[0-9A-F]{64}"));
        // 32 bytes come back as 64 hex digits; asking for 3 is refused with the text 11001.
        assertEquals("11001", call(api, "GetRandom", 3));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void identityOfASlot(Object api) throws Exception {
        // Slot identities are read with no Open call in this test; slot 16 is out of range and
        // gives 5003.
        assertEquals(BOB, call(api, "GetKeyId", 1));
        assertEquals("SAMPLE01", call(api, "GetMatrixId", 1));
        assertEquals("5003", call(api, "GetMatrixId", 16));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void signaturesVerifiedByCPKApi(Object api, @TempDir Path dir) throws Exception {
        open(api);
        byte[] signature = (byte[]) call(api, "SignString", 0, "signed text");
        assertEquals(0, CPKApi.VerifyData(MATRIX, "signed text", signature, signature.length));
        // Changing one letter of the text makes verification return 14005.
        assertEquals(14005, CPKApi.VerifyData(MATRIX, "signed texT", signature, signature.length));
        assertEquals(ALICE, CPKApi.GetSignerId(signature, signature.length));
        assertEquals("SAMPLE01", CPKApi.GetSignMatrixId(signature, signature.length));
        // The signing time has the form yyyy-MM-dd HH:mm:ss.
        assertTrue(CPKApi.GetSignTime(signature, signature.length).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        byte[] data = { 1, 2, 3, 4 };
        // Slot 1 signs here, so the signature's identity is bob's and still verifies against the
        // same matrix.
        signature = (byte[]) call(api, "SignBytes", 1, data, data.length);
        assertEquals(0, CPKApi.VerifyData(MATRIX, data, data.length, signature, signature.length));

        String file = Files.writeString(dir.resolve("signed.txt"), "signed file").toString();
        signature = (byte[]) call(api, "SignFile", 0, file);
        assertEquals(0, CPKApi.VerifyFile(MATRIX, file, signature, signature.length));
        // Signing with slot 16 returns the text 5003 in place of a signature.
        assertEquals("5003", text(call(api, "SignFile", 16, file)));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void decryptDataAndFilesOfCPKApi(Object api, @TempDir Path dir) throws Exception {
        open(api);
        byte[] cipher = CPKApi.EncryptData(MATRIX, ALICE, "for alice");
        assertEquals("for alice", text(call(api, "Decrypt", 0, cipher, cipher.length)));
        // The ciphertext is for alice, so bob's slot 1 refuses it with 14008.
        assertEquals("14008", text(call(api, "Decrypt", 1, cipher, cipher.length)));

        String source = Files.writeString(dir.resolve("plain.txt"), "for alice and bob").toString();
        String target = dir.resolve("encrypted").toString();
        // Each position of the two lists pairs a matrix id with a recipient, so both slots can
        // decrypt the one target file on the loop below.
        assertEquals(0, CPKApi.EncryptFile("stubs/matrix", List.of("SAMPLE01", "SAMPLE01"), List.of(ALICE, BOB),
                source, target));
        for (int slot = 0; slot < 2; slot++) {
            Path out = dir.resolve("out" + slot);
            assertEquals(0, call(api, "DecryptFile", slot, target, out.toString()));
            assertEquals("for alice and bob", Files.readString(out));
        }
    }

    @ParameterizedTest
    @MethodSource("devices")
    void deviceCipher(Object api) throws Exception {
        open(api);
        // Slot 1's device cipher round-trips both a String and a byte array with an explicit
        // length.
        byte[] cipher = (byte[]) call(api, "SM1Encrypt", 1, "device text");
        assertEquals("device text", text(call(api, "SM1Decryt", 1, cipher, cipher.length)));
        cipher = (byte[]) call(api, "SM1Encrypt", 1, new byte[] { 9, 8, 7 }, 3);
        assertArrayEquals(new byte[] { 9, 8, 7 }, (byte[]) call(api, "SM1Decryt", 1, cipher, cipher.length));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void sha1(Object api) throws Exception {
        byte[] expected = MessageDigest.getInstance("SHA-1").digest("abc".getBytes(UTF_8));
        assertArrayEquals(expected, (byte[]) call(api, "SHA1", "abc"));
        // With length 3 only "abc" of "abcd" is hashed, so both results equal the JDK's SHA-1 of
        // "abc".
        assertArrayEquals(expected, (byte[]) call(api, "SHA1", "abcd".getBytes(UTF_8), 3));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void smsBetweenTwoIdentities(Object api) throws Exception {
        call(api, "Close");
        // SMSEncrypt needs an open device; while closed it returns the text 2003.
        assertEquals("2003", text(call(api, "SMSEncrypt", MATRIX, BOB, 0, "hello bob")));
        open(api);
        // Slot 0 holds alice, so alice writes to bob, and bob's slot 1 decrypts it naming alice as
        // the other side.
        byte[] cipher = (byte[]) call(api, "SMSEncrypt", MATRIX, BOB, 0, "hello bob");
        assertEquals("hello bob", call(api, "SMSDecrypt", MATRIX, ALICE, 1, cipher, cipher.length));

        // bob's note to himself, from another instance, reads back where slot 0's key with bob is kept
        cipher = (byte[]) call(api.getClass().getConstructor().newInstance(), "SMSEncrypt", MATRIX, BOB, 1, "note");
        assertEquals("note", call(api, "SMSDecrypt", MATRIX, BOB, 1, cipher, cipher.length));
    }

    @ParameterizedTest
    @MethodSource("devices")
    void readAnSmsTextOfCPKApi(Object api) throws Exception {
        open(api);
        String sms = CPKApi.SMSEncrypt(MATRIX, ALICE, "meet at noon");
        // The three-argument SMSDecrypt reads CPKApi's String output; slot 1 (bob) gets 14008 and
        // text that is not an SMS gets 11001.
        assertEquals("meet at noon", call(api, "SMSDecrypt", MATRIX, 0, sms));
        assertEquals("14008", call(api, "SMSDecrypt", MATRIX, 1, sms));
        assertEquals("11001", call(api, "SMSDecrypt", MATRIX, 0, "no SMS text"));
    }

    @ParameterizedTest
    @MethodSource("licensed")
    void licenceQueriesAreRefused(Object api) throws Exception {
        // For both licensed devices, ReadSymKey returns the text 6001 and QueryAuth a one-element
        // array holding 6001.
        assertEquals("6001", text(call(api, "ReadSymKey", "vid")));
        assertArrayEquals(new int[] { 6001 }, (int[]) call(api, "QueryAuth", "vid"));
    }

    @Test
    void skeyModifiesTheUserPin() {
        SKeyApi skey = SKeyApi.getInstance();
        assertEquals(0, skey.ModifyPin(USER_PIN, NEW_PIN));
        assertEquals(0, skey.Open(0, NEW_PIN)[0]);
        assertEquals(0, skey.ModifyPin(NEW_PIN, USER_PIN));
    }

    @Test
    void skeyKeyCardForTheRmc() throws Exception {
        SKeyApi skey = SKeyApi.getInstance();
        open(skey);
        // GenKeyCard returns Base64 text; once decoded, bob's slot 1 decrypts it to text that
        // includes the card id.
        byte[] card = CPKApi.Base64Decode(skey.GenKeyCard(MATRIX, "card-7", 12, 1, BOB));
        assertTrue(new String(skey.Decrypt(1, card, card.length), UTF_8).contains("card-7"));
        skey.Close();
        // With the device closed, GenKeyCard returns the text 2003 instead of Base64.
        assertEquals("2003", skey.GenKeyCard(MATRIX, "card-7", 12, 1, BOB));
    }

    @Test
    void skeyEnvelopeForTheAddressee() throws Exception {
        SKeyApi skey = SKeyApi.getInstance();
        open(skey);
        byte[] sessionKey = "0123456789abcdef".getBytes(UTF_8);
        byte[] envelope = skey.MakeEnvelope(MATRIX, sessionKey, sessionKey.length, BOB);
        // The envelope made for bob decrypts on slot 1 to exactly the session key passed in.
        assertArrayEquals(sessionKey, skey.Decrypt(1, envelope, envelope.length));
        // A null addressee is refused with the text 11001.
        assertEquals("11001", text(skey.MakeEnvelope(MATRIX, sessionKey, sessionKey.length, null)));
    }
}

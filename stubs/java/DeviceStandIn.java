/*
 * Stand-in for the native libraries of the four hardware tokens (ukeyjni, tcardjni, scardjni and
 * skeyjni), which these machines do not have (see README). Each library, built from
 * stubs/devicejni.c, forwards every native of its cpk.com.jni class that the api classes call to
 * the static method of the same name here, with its device name first. Each device keeps its own
 * state in memory for the life of the process, starting from stubs/token.properties: its PINs and
 * tries left, its open session, its files. Its key slots sign, decrypt and agree keys with the
 * identity secrets of CPKStandIn; its own cipher (SM1, TDES) is AES under a key that the device
 * draws when it starts. The licence queries always refuse.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;

public class DeviceStandIn extends CPKStandIn {
    static final Properties TOKEN = new Properties();
    static final Map<String, DeviceStandIn> DEVICES = new ConcurrentHashMap<>();
    static final int USER = 0, ADMIN = 1, NONE = -1;

    static {
        try (InputStream in = new FileInputStream("stubs/token.properties")) {
            TOKEN.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    final int tries = Integer.parseInt(TOKEN.getProperty("pin.tries"));
    final String[] pins = { TOKEN.getProperty("pin.user"), TOKEN.getProperty("pin.admin") };
    final int[] triesLeft = { tries, tries };
    final byte[] cipherKey = random(32);
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Integer> fileSizes = new HashMap<>();
    int session = NONE;

    static DeviceStandIn device(String name) {
        return DEVICES.computeIfAbsent(name, n -> new DeviceStandIn());
    }

    /** The device, when a session is open on it: 2003 when none is. */
    static DeviceStandIn opened(String name) throws Failure {
        DeviceStandIn device = device(name);
        if (device.session == NONE) {
            throw new Failure(2003);
        }
        return device;
    }

    static int pinUser(int pinType) {
        return pinType == 1 ? ADMIN : USER;
    }

    /** 0, and the PIN gets all its tries again; 3002 uses a try; 3004 with no tries left. */
    int checkPin(int user, byte[] pin, int pinLen) {
        if (triesLeft[user] == 0) {
            return 3004;
        }
        if (!pins[user].equals(text(pin, pinLen))) {
            triesLeft[user]--;
            return 3002;
        }
        triesLeft[user] = tries;
        return 0;
    }

    /** A key slot's id or matrix path: 5004 for an empty slot. */
    static String slot(int slot, String what) throws Failure {
        String value = TOKEN.getProperty("key." + slot + "." + what);
        if (value == null) {
            throw new Failure(5004);
        }
        return value;
    }

    public static synchronized byte[] GetJNIVersion(String device) {
        return utf8(device + " stand-in 1.0");
    }

    public static synchronized byte[] GetSn(String device) {
        return bytes(() -> head(hmac(utf8("serial number"), utf8(device)), 8));
    }

    public static synchronized int[] Open(String device, int pinType, byte[] pin, int pinLen) {
        DeviceStandIn token = device(device);
        int user = pinUser(pinType);
        int rv = token.checkPin(user, pin, pinLen);
        if (rv == 0) {
            token.session = user;
        }
        return new int[] { rv, token.triesLeft[user] };
    }

    public static synchronized void Close(String device) {
        device(device).session = NONE;
    }

    public static synchronized int[] PinStatus(String device) {
        DeviceStandIn token = device(device);
        return new int[] { 0, token.triesLeft[USER], token.triesLeft[ADMIN] };
    }

    public static synchronized int ModifyPin(String device, int pinType, byte[] oldPin, int oldLen, byte[] newPin,
            int newLen) {
        DeviceStandIn token = device(device);
        int user = pinUser(pinType);
        int rv = token.checkPin(user, oldPin, oldLen);
        if (rv == 0) {
            token.pins[user] = text(newPin, newLen);
        }
        return rv;
    }

    /** In an admin session, gives the user PIN all its tries again. */
    public static synchronized int UnlockPin(String device, int pinType) {
        DeviceStandIn token = device(device);
        if (token.session != ADMIN) {
            return 1012;
        }
        token.triesLeft[USER] = token.tries;
        return 0;
    }

    public static synchronized int CreateFile(String device, int type, int fileId, byte[] name, int nameLen,
            int size) {
        return code(() -> {
            DeviceStandIn token = opened(device);
            String file = text(name, nameLen);
            if (token.files.containsKey(file)) {
                throw new Failure(4002);
            }
            token.files.put(file, new byte[0]);
            token.fileSizes.put(file, size);
            return 0;
        });
    }

    /** The file's name, when the device has it: 4001 when it does not. */
    static String existing(DeviceStandIn token, byte[] name, int nameLen) throws Failure {
        String file = text(name, nameLen);
        if (!token.files.containsKey(file)) {
            throw new Failure(4001);
        }
        return file;
    }

    public static synchronized int WriteFile(String device, byte[] name, int nameLen, byte[] data, int dataLen) {
        return code(() -> {
            DeviceStandIn token = opened(device);
            String file = existing(token, name, nameLen);
            if (dataLen > token.fileSizes.get(file)) {
                throw new Failure(4008);
            }
            token.files.put(file, head(data, dataLen));
            return 0;
        });
    }

    public static synchronized byte[] ReadFile(String device, byte[] name, int nameLen) {
        return bytes(() -> {
            DeviceStandIn token = opened(device);
            return token.files.get(existing(token, name, nameLen));
        });
    }

    public static synchronized int DeleteFile(String device, byte[] name, int nameLen) {
        return code(() -> {
            DeviceStandIn token = opened(device);
            String file = existing(token, name, nameLen);
            token.files.remove(file);
            token.fileSizes.remove(file);
            return 0;
        });
    }

    public static byte[] GetRandom(String device, int len) {
        return random(len);
    }

    public static byte[] GetKeyId(String device, int slot) {
        return bytes(() -> utf8(slot(slot, "id")));
    }

    public static byte[] GetCertId(String device, int slot) {
        return GetKeyId(device, slot);
    }

    public static byte[] GetMatrixId(String device, int slot) {
        return bytes(() -> utf8(matrixId(slot(slot, "matrix"))));
    }

    public static synchronized byte[] Sign(String device, int slot, byte[] data, int dataLen) {
        return bytes(() -> {
            opened(device);
            return sign(slot(slot, "matrix"), slot(slot, "id"), head(data, dataLen));
        });
    }

    public static synchronized byte[] SignFile(String device, int slot, byte[] fileName, int nameLen) {
        return bytes(() -> {
            opened(device);
            String matrixPath = slot(slot, "matrix");
            return sign(matrixPath, slot(slot, "id"), Files.readAllBytes(Paths.get(text(fileName, nameLen))));
        });
    }

    public static synchronized byte[] Decrypt(String device, int slot, byte[] cipher, int cipherLen) {
        return bytes(() -> {
            opened(device);
            return decrypt(slot(slot, "matrix"), slot(slot, "id"), head(cipher, cipherLen));
        });
    }

    /** Opens the file key meant for the slot's identity: 14008 when none is. */
    public static synchronized int DecryptFile(String device, int slot, byte[] source, byte[] target) {
        return code(() -> {
            opened(device);
            String matrixPath = slot(slot, "matrix");
            String id = slot(slot, "id");
            byte[] data = Files.readAllBytes(Paths.get(text(source, source.length)));
            Blob file = Blob.unpack("FILE", data, data.length);
            for (String key : file.fields) {
                byte[] fileKey;
                try {
                    fileKey = decrypt(matrixPath, id, Base64.getDecoder().decode(key));
                } catch (Failure notForThisSlot) {
                    continue;
                }
                Files.write(Paths.get(text(target, target.length)), unseal(fileKey, file.tail));
                return 0;
            }
            throw new Failure(14008);
        });
    }

    static byte[] deviceCipher(int mode, String device, int keyType, byte[] data, int dataLen) throws Exception {
        DeviceStandIn token = opened(device);
        byte[] key = hmac(token.cipherKey, ByteBuffer.allocate(4).putInt(keyType).array());
        return symmetric(mode, utf8("AES-128-CBC"), data, dataLen, key, key.length);
    }

    public static synchronized byte[] SM1Encrypt(String device, int keyType, byte[] data, int dataLen) {
        return bytes(() -> deviceCipher(Cipher.ENCRYPT_MODE, device, keyType, data, dataLen));
    }

    public static synchronized byte[] SM1Decrypt(String device, int keyType, byte[] cipher, int cipherLen) {
        return bytes(() -> deviceCipher(Cipher.DECRYPT_MODE, device, keyType, cipher, cipherLen));
    }

    public static byte[] SHA1(String device, byte[] data, int dataLen) {
        return Hash(utf8("SHA1"), data, dataLen);
    }

    /** The same secret for slot A with peer B as for slot B with peer A. */
    public static synchronized byte[] CalDHKey(String device, byte[] matrix, int matrixLen, byte[] peerId, int idLen,
            int slot) {
        return bytes(() -> {
            opened(device);
            String matrixPath = text(matrix, matrixLen);
            byte[] own = secret(slot(slot, "matrix"), slot(slot, "id"));
            byte[] peer = secret(matrixPath, text(peerId, idLen));
            return hmac(xor(own, peer, own.length), utf8(matrixId(matrixPath)));
        });
    }

    /** The session key of a GenDE envelope expanded by EcPointEx, for the slot's identity. */
    public static synchronized byte[] OpenDE(String device, int slot, byte[] expanded, int len) {
        return bytes(() -> {
            opened(device);
            int start = len - 25;
            String matrixId = text(expanded, start);
            byte[] nonce = Arrays.copyOfRange(expanded, start, start + 9);
            byte[] pad = envelopePad(slot(slot, "matrix"), slot(slot, "id"), nonce, matrixId);
            return xor(Arrays.copyOfRange(expanded, start + 9, start + 25), pad, 16);
        });
    }

    public static byte[] ReadSymKey(String device, byte[] vid, int vidLen) {
        return utf8("6001");
    }

    public static int[] QueryAuth(String device, byte[] vid, int vidLen) {
        return new int[] { 6001 };
    }

    /** Fresh random key bytes bound to the key id, period and type. */
    public static synchronized byte[] GenKeyCard(String device, byte[] keyId, int period, int type) {
        return bytes(() -> {
            opened(device);
            return new Blob("KEYCARD", random(16), text(keyId, keyId.length), Integer.toString(period),
                    Integer.toString(type)).pack();
        });
    }

    public static byte[] MakeEnvelope(String device, byte[] matrix, byte[] sessionKey, int keyLen, byte[] addresseeId) {
        return EncryptData(matrix, addresseeId, sessionKey, keyLen);
    }
}

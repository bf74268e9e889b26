/*
 * Stand-in for the native cpkjni library (CPK crypto), which these machines do not have (see
 * README). libcpkjni.so (stubs/cpkjni.c) forwards every native of cpk.com.jni.CPK that the api
 * classes call to the static method of the same name here. It is not CPK: a public matrix is a
 * file whose name is its id, and an identity's secret is an HMAC-SHA256 of the identity keyed
 * with the matrix file's bytes, so anyone holding the matrix file can compute it. Signatures,
 * ciphertexts and envelopes are this stand-in's own formats; DeviceStandIn writes and reads them
 * too. A result that is an error is the decimal code as ASCII bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CPKStandIn {
    static final SecureRandom RANDOM = new SecureRandom();

    /** A failure with its CPK error code. */
    static class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    interface Work<T> {
        T run() throws Exception;
    }

    /** Runs work whose result is bytes: a failure gives its code as text. */
    static byte[] bytes(Work<byte[]> work) {
        try {
            return work.run();
        } catch (Exception e) {
            return utf8(Integer.toString(codeOf(e)));
        }
    }

    /** Runs work whose result is a code: 0, or the code of the failure. */
    static int code(Work<Integer> work) {
        try {
            return work.run();
        } catch (Exception e) {
            return codeOf(e);
        }
    }

    static int codeOf(Exception e) {
        if (e instanceof Failure) {
            return ((Failure) e).code;
        }
        if (e instanceof IOException) {
            return 11006; // a file that cannot be read or written
        }
        if (e instanceof GeneralSecurityException) {
            return 14003; // a ciphertext that does not decrypt
        }
        throw new IllegalStateException(e);
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] data, int len) {
        return new String(head(data, len), StandardCharsets.UTF_8);
    }

    /** The first len bytes, or all of them when there are fewer. */
    static byte[] head(byte[] data, int len) {
        return Arrays.copyOf(data, Math.max(0, Math.min(len, data.length)));
    }

    static byte[] random(int len) {
        byte[] data = new byte[len];
        RANDOM.nextBytes(data);
        return data;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** The first len bytes of a, each XORed with the byte of b at the same place. */
    static byte[] xor(byte[] a, byte[] b, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }

    static String matrixId(String matrixPath) {
        return new File(matrixPath).getName();
    }

    /** The secret of an identity on a matrix: 11008 when the matrix file is missing. */
    static byte[] secret(String matrixPath, String id) throws GeneralSecurityException, Failure {
        try {
            return hmac(Files.readAllBytes(Paths.get(matrixPath)), utf8(id));
        } catch (IOException e) {
            throw new Failure(11008);
        }
    }

    static Cipher gcm(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /** AES-GCM with the key's first 16 bytes: a 12-byte IV, then the ciphertext. */
    static byte[] seal(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = random(12);
        return concat(iv, gcm(Cipher.ENCRYPT_MODE, key, iv).doFinal(data));
    }

    static byte[] unseal(byte[] key, byte[] sealed) throws GeneralSecurityException {
        return gcm(Cipher.DECRYPT_MODE, key, head(sealed, 12)).doFinal(sealed, 12, sealed.length - 12);
    }

    /** The stand-in's own format: a kind, text fields, then the remaining bytes. */
    static class Blob {
        final String kind;
        final byte[] tail;
        final String[] fields;

        Blob(String kind, byte[] tail, String... fields) {
            this.kind = kind;
            this.tail = tail;
            this.fields = fields;
        }

        byte[] pack() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(kind);
            out.writeShort(fields.length);
            for (String field : fields) {
                out.writeUTF(field);
            }
            out.write(tail);
            return bytes.toByteArray();
        }

        /** 11005 when the data is not a blob of this kind. */
        static Blob unpack(String kind, byte[] data, int len) throws Failure {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(head(data, len)));
                if (!in.readUTF().equals(kind)) {
                    throw new Failure(11005);
                }
                String[] fields = new String[in.readUnsignedShort()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = in.readUTF();
                }
                return new Blob(kind, in.readAllBytes(), fields);
            } catch (IOException e) {
                throw new Failure(11005);
            }
        }
    }

    static byte[] signatureMac(String matrixPath, String id, String time, byte[] data) throws Exception {
        return hmac(secret(matrixPath, id), utf8(time), data);
    }

    /** A signature by identity id of the matrix, as a device's Sign and SignFile make it. */
    static byte[] sign(String matrixPath, String id, byte[] data) throws Exception {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        byte[] mac = signatureMac(matrixPath, id, time, data);
        return new Blob("SIGN", mac, matrixId(matrixPath), id, time).pack();
    }

    static int verify(String matrixPath, byte[] data, byte[] signature, int signatureLen) throws Exception {
        Blob sig = Blob.unpack("SIGN", signature, signatureLen);
        if (!sig.fields[0].equals(matrixId(matrixPath))) {
            throw new Failure(11003);
        }
        byte[] mac = signatureMac(matrixPath, sig.fields[1], sig.fields[2], data);
        return MessageDigest.isEqual(mac, sig.tail) ? 0 : 14005;
    }

    static byte[] encrypt(String matrixPath, String id, byte[] data) throws Exception {
        return new Blob("ENCRYPT", seal(secret(matrixPath, id), data), matrixId(matrixPath), id).pack();
    }

    /** Decrypts for identity id of the matrix: 14008 when the ciphertext is for another. */
    static byte[] decrypt(String matrixPath, String id, byte[] cipher) throws Exception {
        Blob blob = Blob.unpack("ENCRYPT", cipher, cipher.length);
        if (!blob.fields[0].equals(matrixId(matrixPath)) || !blob.fields[1].equals(id)) {
            throw new Failure(14008);
        }
        return unseal(secret(matrixPath, id), blob.tail);
    }

    /** The pad that hides a GenDE session key from all but the recipient. */
    static byte[] envelopePad(String matrixPath, String id, byte[] nonce, String matrixId) throws Exception {
        return hmac(secret(matrixPath, id), nonce, utf8(matrixId));
    }

    public static byte[] GetJNIVersion() {
        return utf8("cpkjni stand-in 1.0");
    }

    public static int VerifyData(byte[] matrix, byte[] data, int dataLen, byte[] sig, int sigLen) {
        return code(() -> verify(text(matrix, matrix.length), head(data, dataLen), sig, sigLen));
    }

    public static int VerifyFile(byte[] matrix, byte[] fileName, byte[] sig, int sigLen) {
        return code(() -> verify(text(matrix, matrix.length),
                Files.readAllBytes(Paths.get(text(fileName, fileName.length))), sig, sigLen));
    }

    public static byte[] GetSignerId(byte[] sig, int sigLen) {
        return bytes(() -> utf8(Blob.unpack("SIGN", sig, sigLen).fields[1]));
    }

    public static byte[] GetSignTime(byte[] sig, int sigLen) {
        return bytes(() -> utf8(Blob.unpack("SIGN", sig, sigLen).fields[2]));
    }

    public static byte[] GetSignMatrixId(byte[] sig, int sigLen) {
        return bytes(() -> utf8(Blob.unpack("SIGN", sig, sigLen).fields[0]));
    }

    public static byte[] EncryptData(byte[] matrix, byte[] recipientId, byte[] data, int dataLen) {
        return bytes(() -> encrypt(text(matrix, matrix.length), text(recipientId, recipientId.length),
                head(data, dataLen)));
    }

    public static byte[] GetEncId(byte[] cipher, int cipherLen) {
        return bytes(() -> utf8(Blob.unpack("ENCRYPT", cipher, cipherLen).fields[1]));
    }

    public static byte[] GetEncMatrixId(byte[] cipher, int cipherLen) {
        return bytes(() -> utf8(Blob.unpack("ENCRYPT", cipher, cipherLen).fields[0]));
    }

    /**
     * The file's content sealed with a fresh file key; the file key encrypted for each recipient,
     * whose matrix is the file named by its matrix id in the matrix folder.
     */
    public static int EncryptFile(byte[] matrixFolder, byte[][] matrixIds, byte[][] recipientIds, int count,
            byte[] source, byte[] target) {
        return code(() -> {
            byte[] content = Files.readAllBytes(Paths.get(text(source, source.length)));
            byte[] fileKey = random(16);
            String[] keys = new String[count];
            for (int i = 0; i < count; i++) {
                String matrixPath = new File(text(matrixFolder, matrixFolder.length),
                        text(matrixIds[i], matrixIds[i].length)).getPath();
                byte[] key = encrypt(matrixPath, text(recipientIds[i], recipientIds[i].length), fileKey);
                keys[i] = Base64.getEncoder().encodeToString(key);
            }
            Files.write(Paths.get(text(target, target.length)), new Blob("FILE", seal(fileKey, content), keys).pack());
            return 0;
        });
    }

    /** AES with the key's first 16 bytes; CBC has an IV of zeros. */
    static byte[] symmetric(int mode, byte[] alg, byte[] data, int dataLen, byte[] key, int keyLen)
            throws Exception {
        String name = text(alg, alg.length);
        if (!name.equals("AES-128-CBC") && !name.equals("AES-128-ECB")) {
            throw new Failure(11004);
        }
        if (Math.min(keyLen, key.length) < 16) {
            throw new Failure(5002);
        }
        SecretKeySpec aes = new SecretKeySpec(key, 0, 16, "AES");
        Cipher cipher;
        if (name.endsWith("CBC")) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, aes, new IvParameterSpec(new byte[16]));
        } else {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, aes);
        }
        return cipher.doFinal(head(data, dataLen));
    }

    public static byte[] SymEncrypt(byte[] alg, byte[] data, int dataLen, byte[] key, int keyLen) {
        return bytes(() -> symmetric(Cipher.ENCRYPT_MODE, alg, data, dataLen, key, keyLen));
    }

    public static byte[] SymDecrypt(byte[] alg, byte[] data, int dataLen, byte[] key, int keyLen) {
        return bytes(() -> symmetric(Cipher.DECRYPT_MODE, alg, data, dataLen, key, keyLen));
    }

    public static byte[] Hash(byte[] alg, byte[] data, int dataLen) {
        return bytes(() -> {
            String name = switch (text(alg, alg.length)) {
            case "MD5" -> "MD5";
            case "SHA1" -> "SHA-1";
            case "SHA256" -> "SHA-256";
            default -> throw new Failure(11004);
            };
            return MessageDigest.getInstance(name).digest(head(data, dataLen));
        });
    }

    /**
     * [0] a fresh 16-byte session key, [1] a 27-byte envelope: a 9-byte nonce, then the key under
     * a pad that only the recipient's secret gives; the caller fills bytes 25 and 26.
     */
    public static byte[][] GenDE(byte[] matrix, int matrixLen, byte[] recipientId, int idLen) {
        try {
            String matrixPath = text(matrix, matrixLen);
            byte[] key = random(16);
            byte[] envelope = Arrays.copyOf(random(9), 27);
            byte[] pad = envelopePad(matrixPath, text(recipientId, idLen), head(envelope, 9), matrixId(matrixPath));
            System.arraycopy(xor(key, pad, 16), 0, envelope, 9, 16);
            return new byte[][] { key, envelope };
        } catch (Exception e) {
            return new byte[][] { utf8(Integer.toString(codeOf(e))) };
        }
    }

    /** The envelope's 25 bytes behind the id of the matrix it is on, as a device's OpenDE takes it. */
    public static byte[] EcPointEx(byte[] matrix, int matrixLen, byte[] envelope, int envelopeLen) {
        return bytes(() -> {
            String matrixPath = text(matrix, matrixLen);
            if (!new File(matrixPath).isFile()) {
                throw new Failure(11008);
            }
            return concat(utf8(matrixId(matrixPath)), head(envelope, envelopeLen));
        });
    }

    public static byte[] Base64Encode(byte[] data, int len) {
        return Base64.getEncoder().encode(head(data, len));
    }

    public static byte[] Base64Decode(byte[] text, int len) {
        return bytes(() -> {
            try {
                return Base64.getDecoder().decode(head(text, len));
            } catch (IllegalArgumentException e) {
                throw new Failure(12005);
            }
        });
    }
}

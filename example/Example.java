import cpk.com.api.CPKApi;
import cpk.com.api.UKeyApi;

/**
 * A calling program of the library, run against the stand-ins of stubs/ (see README): it opens a
 * UKey with the user PIN of stubs/token.properties, signs a text with key slot 0 and verifies it,
 * then encrypts a text for the slot's identity and decrypts it on the device.
 */
public class Example {
    public static void main(String[] args) {
        String matrix = "stubs/matrix/SAMPLE01";
        UKeyApi ukey = new UKeyApi();

        System.out.println("Open: " + ukey.Open(0, "12345678")[0]);
        String id = ukey.GetKeyId(0);

        byte[] signature = ukey.SignString(0, "hello, CPK");
        System.out.println("VerifyData: " + CPKApi.VerifyData(matrix, "hello, CPK", signature, signature.length));
        System.out.println("Signer: " + CPKApi.GetSignerId(signature, signature.length));
        System.out.println("Signed at: " + CPKApi.GetSignTime(signature, signature.length));

        byte[] cipher = CPKApi.EncryptData(matrix, id, "a secret for " + id);
        System.out.println("Decrypted: " + new String(ukey.Decrypt(0, cipher, cipher.length)));

        ukey.Close();
    }
}

package cpk.com.jni;

/**
 * Static bindings to the cpkjni library. Every method is native, so none of them has a Java body.
 */
public class CPK {
    static {
        // Runs once, when the class is first used. If cpkjni is not on java.library.path, this
        // throws UnsatisfiedLinkError and every later use of the class fails with
        // NoClassDefFoundError. A library can be loaded by only one class loader, so loading this
        // class from a second loader also fails.
        System.loadLibrary("cpkjni");
    }

    /**
     * The version comes back as raw bytes, and no charset is applied on the Java side.
     */
    public native static byte[] GetJNIVersion();

    /**
     * 验签
     * 
     * @param data
     * @param signature
     * @param signatureLen
     * @param signerCert
     * @param certLen
     * @return
     */
    public native static int VerifyData(byte[] data, byte[] signature, int signatureLen, byte[] signerCert,
            int certLen);

    /**
     * 验签 - 文件签名
     * 
     * @param file
     * @param signature
     * @param signerCert
     * @param certLen
     * @return
     */
    public native static int VerifyFile(byte[] file, byte[] signature, byte[] signerCert, int certLen);

    /**
     * 获取签名的证书ID
     * 
     * @param data
     * @param dataLen
     * @return
     */
    public native static byte[] GetSignerId(byte[] data, int dataLen);

    /**
     * 获取签名时间
     * 
     * @param data
     * @param dataLen
     * @return
     */
    public native static byte[] GetSignTime(byte[] data, int dataLen);

    /**
     * 获取用户签名使用的密钥矩阵ID
     * 
     * @param data
     * @param dataLen
     * @return
     */
    public native static byte[] GetSignMatrixId(byte[] data, int dataLen);

    /**
     * 加密数据
     * 
     * @param data
     * @param recipientCert
     *            加密证书
     * @param matrixId
     *            传入的加密密钥矩阵ID
     * @param dataLen
     * @return
     */
    public native static byte[] EncryptData(byte[] data, byte[] recipientCert, byte[] matrixId, int dataLen);

    /**
     * 加密文件
     * 
     * @param source
     *            原文文件
     * @param recipientCerts
     *            加密证书
     * @param matrixIds
     * @param encryptedDataLen
     * @param outFile
     *            密文文件
     * @param encryptedData
     * @return
     */
    public native static int EncryptFile(byte[] source, byte[][] recipientCerts, byte[][] matrixIds,
            int encryptedDataLen, byte[] outFile, byte[] encryptedData);

    /**
     * 获取加密证书的ID
     * 
     * @param data
     * @param dataLen
     * @return
     */
    public native static byte[] GetEncId(byte[] data, int dataLen);

    /**
     * 获取用户加密时使用的密钥矩阵ID
     * 
     * @param data
     * @param dataLen
     * @return
     */
    public native static byte[] GetEncMatrixId(byte[] data, int dataLen);

    /**
     * 对称加密
     * 
     * @param algorithm
     *            支持 SM1, SSF33
     * @param key
     * @param mode
     * @param iv
     * @param data
     * @return
     */
    public native static byte[] SymEncrypt(byte[] algorithm, byte[] key, int mode, byte[] iv, int data);

    /**
     * 对称解密
     */
    public native static byte[] SymDecrypt(byte[] algorithm, byte[] key, int mode, byte[] iv, int data);

    /**
     * 计算哈希
     * 
     * @param algorithm
     * @param data
     * @param datalen
     * @return
     */
    public native static byte[] Hash(byte[] algorithm, byte[] data, int datalen);

    /**
     * SessionKey的操作：生成信封
     */
    public native static byte[][] GenEnvelope(byte[] algorithm, int sessionKeyLen, byte[] sessionKey, int sessionKey2);

    /**
     * SessionKey的操作：生成数字信封
     *
     * @返回值 数字信封
     */
    public native static byte[][] GenDE(byte[] sessionKey, int sessionKeyLen, byte[] keylen, int keyLen2);

    /**
     * ECC点操作
     */
    public native static byte[] EcPointEx(byte[] pointData, int oid, byte[] ecPoint, int ecdata);

    /**
     * Base64加密
     */
    public native static byte[] Base64Encode(byte[] data, int datalen);

    /**
     * Base64解密
     */
    public native static byte[] Base64Decode(byte[] data, int datalen);
}

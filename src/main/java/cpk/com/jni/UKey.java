package cpk.com.jni;

/**
 * Static bindings to the ukeyjni library. The method set matches TCard, including ReadSymKey and
 * QueryAuth, but each class loads its own library, so results come from different native code.
 */
public class UKey {
    static {
        // Runs once, when the class is first used. If ukeyjni is missing, this throws
        // UnsatisfiedLinkError, and every later use of UKey fails with NoClassDefFoundError.
        System.loadLibrary("ukeyjni");
    }

    /**
     * 获取JNI版本信息
     * 
     * @return
     */
    public static native byte[] GetJNIVersion();

    /**
     * 同步打开
     * 
     * @param index
     *            设备索引号
     * @param user
     *            用户， 0：普通用户， 1：管理员用户
     * @param pin
     *            用户口令
     * @return
     */
    public native static int[] Open(int index, byte[] user, int pin);

    /**
     * 关闭设备
     */
    public native static void Close();

    /**
     * 获取设备序列号
     * 
     * @return
     */
    public native static byte[] GetSn();

    /**
     * 修改用户口令
     * 
     * @param index
     * @param pin
     * @param pinlen
     * @param newpin
     * @param newpinlen
     * @return
     */
    public native static int ModifyPin(int index, byte[] pin, int pinlen, byte[] newpin, int newpinlen);

    /**
     * 解锁口令
     * 
     * @param index
     *            设备索引号
     * @return
     */
    public native static int UnlockPin(int index);

    /**
     * The length and meaning of the returned int array are fixed entirely by the native side.
     */
    public native static int[] PinStatus();

    /**
     * 创建文件
     * 
     * @param index
     *            设备索引号，目前0
     * @param writeable
     *            0：只读，否则读写
     * @param filename
     * @param filenamelen
     * @param filesize
     *            文件大小
     * @return
     */
    public native static int CreateFile(int index, int writeable, byte[] filename, int filenamelen, int filesize);

    /**
     * 写文件
     * 
     * @param filename
     * @param filenamelen
     * @param data
     * @param datalen
     * @return
     */
    public native static int WriteFile(byte[] filename, int filenamelen, byte[] data, int datalen);

    /**
     * 读文件
     * 
     * @param filename
     * @param filenamelen
     * @return
     */
    public native static byte[] ReadFile(byte[] filename, int filenamelen);

    /**
     * 删除文件
     * 
     * @param filename
     * @param filenamelen
     * @return
     */
    public native static int DeleteFile(byte[] filename, int filenamelen);

    /**
     * 产生随机数
     * 
     * @param len
     * @return
     */
    public native static byte[] GetRandom(int len);

    /**
     * 获取签名证书ID
     * 
     * @param index
     * @return
     */
    public native static byte[] GetKeyId(int index);

    /**
     * 获取签名使用的密钥矩阵ID
     * 
     * @param index
     * @return
     */
    public native static byte[] GetMatrixId(int index);

    /**
     * 用证书签名数据后返回签名结果和证书
     * 
     * @param index
     *            设备索引号，取值为0
     * @param data
     * @param datalen
     * @return
     */
    public native static byte[] Sign(int index, byte[] data, int datalen);

    /**
     * 签名文件
     * 
     * @param index
     * @param inputFilePath
     * @param outputFilePath
     * @return
     */
    public native static byte[] SignFile(int index, byte[] inputFilePath, int outputFilePath);

    /**
     * 解密数据
     * 
     * @param index
     *            设备索引号，取值为0
     * @param recipientCertId
     * @param envelope
     * @return
     */
    public native static byte[] Decrypt(int index, byte[] recipientCertId, int envelope);

    /**
     * 解密文件
     * 
     * @param index
     * @param envelope
     * @param dstFilePath
     * @return
     */
    public native static int DecryptFile(int index, byte[] envelope, byte[] dstFilePath);

    /**
     * 对称加密
     * 
     * @param index
     *            设备索引号
     * @param key
     * @param data
     * @return
     */
    public native static byte[] SM1Encrypt(int index, byte[] key, int data);

    /**
     * 对称解密
     * 
     * @param index
     *            设备索引号
     * @param key
     * @param data
     * @return
     */
    public native static byte[] SM1Decrypt(int index, byte[] key, int data);

    /**
     * 计算哈希
     * 
     * @param data
     * @param datalen
     * @return
     */
    public native static byte[] SHA1(byte[] data, int datalen);

    /**
     * The native function reads arguments by position and type, so the order and types must match
     * the library exactly. Reordering them compiles but breaks the call.
     */
    public native static byte[] SMSEncrypt(byte[] data, int oid, byte[] icvLen, int icv, int mode, byte[] iv, int ivLen);

    /**
     * Shares the parameter list of SMSEncrypt, so the same positional rule applies.
     */
    public native static byte[] SMSDecrypt(byte[] data, int oid, byte[] icvLen, int icv, int mode, byte[] iv, int ivLen);

    /**
     * The native side sets this parameter list. Changing a type or the count compiles but breaks
     * the native call at run time.
     */
    public native static byte[] CalDHKey(byte[] baseKey, int baseKeyLen, byte[] key, int keyLen, int unknown);

    /**
     * @param index
     *            rec id
     * @param cert
     *            recipient cert
     * @param sessionKey
     *            rec
     * @return env ; [0] = envelope
     */
    public native static byte[] OpenEnvelope(int index, byte[] cert, int sessionKey);

    /**
     * @param index
     *            rec id
     * @param cert
     *            recipient cert
     * @param keyLen
     *            rec
     * @return dec data; [1] = sender info
     */
    public native static byte[] OpenDE(int index, byte[] cert, int keyLen);

    /**
     * Takes the key name as bytes together with an explicit length, so the length must not exceed
     * the array size.
     */
    public native static byte[] ReadSymKey(byte[] keyName, int keyNameLen);

    /**
     * The length and meaning of the returned int array are fixed entirely by the native side.
     */
    public native static int[] QueryAuth(byte[] authData, int authDataLen);
}

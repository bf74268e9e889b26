/*
 * Wraps the native CPK bridge so Java callers can pass strings and lists and get back strings,
 * byte arrays or integer result codes for signature checks, asymmetric and symmetric encryption,
 * hashing, Base64 and SMS encryption. Each method turns its arguments into byte arrays, calls the
 * matching static CPK method and hands back the native result with at most a conversion through
 * Tool. No state is shared between calls, so the methods can be called in any order. EncryptFile
 * and SMSEncrypt add their own logic: a list-size check and the building of a prefixed text
 * message.
 */
package cpk.com.api;

import cpk.com.jni.CPK;

import java.util.List;

/**
 * 
 * @类功能说明 P10P接口封装类,实现CPK 的封装
 * 
 */

public class CPKApi {

	/*
	 * 功能说明：获得CPKJNI模块的版本号。
	 */
	public static String GetJNIVersion() {
		// The native layer answers in bytes; Tool.Bytes2String turns them into the returned text.
		byte[] version = CPK.GetJNIVersion();
		return Tool.Bytes2String(version);
	}

	/*
	 * 功能说明：验证字符串数据的合法性
	 */
	public static int VerifyData(String pubmatrix, String data,
			byte[] signval, int signvalLen) {
		int rv = 0;
		// The matrix name is encoded with String.getBytes() in the platform default charset, while
		// data goes through Tool.String2Bytes, so changing either conversion changes the bytes the
		// native verifier sees.
		byte[] pubmatrix_b = pubmatrix.getBytes();
		byte[] data_b = Tool.String2Bytes(data);
		// The length passed is that of the converted byte array, not the character count of data.
		// The native result code comes back unchanged.
		rv = CPK.VerifyData(pubmatrix_b, data_b, data_b.length, signval, signvalLen);
		return rv;
	}

	
	/*
	 * 功能说明：验证二进制数据的合法性
	 */
	public static int VerifyData(String pubmatrix, byte[] data,int dataLen,
			byte[] signval, int signvalLen) {
		int rv = 0;
		byte[] pubmatrix_b = pubmatrix.getBytes();
		// dataLen is passed through without being checked against data.length, so the caller must
		// keep it within the array.
		rv = CPK.VerifyData(pubmatrix_b, data,dataLen, signval, signvalLen);
		return rv;
	}

	/*
	 * 功能说明：验证文件的合法性
	 * 
	 */
	public static int VerifyFile(String pubmatrix, String filename,
			byte[] signval, int signvalLen) {
		int rv = 0;
		byte[] pubmatrix_b = pubmatrix.getBytes();
		byte[] filename_b = filename.getBytes();
		// Only the file name is converted here; reading the file is left to the native call.
		rv = CPK.VerifyFile(pubmatrix_b, filename_b, signval, signvalLen);
		return rv;
	}

	/*
	 * 功能说明：获得签名者ID
	 */
	public static String GetSignerId(byte[] signval, int signvalLen) {
		// The signer ID is read out of the signature value itself, so no matrix is needed.
		byte[] signerId_b = CPK.GetSignerId(signval, signvalLen);
		return Tool.Bytes2String(signerId_b);
	}

	/*
	 * 功能说明：获得签名时间
	 */
	public static String GetSignTime(byte[] signval, int signvalLen) {
		byte[] signTime_b = CPK.GetSignTime(signval, signvalLen);
		return Tool.Bytes2String(signTime_b);
	}

	/*
	 * 功能说明：获得签名矩阵Id
	 * @param signval 签名结果数据
	 * @param signvalLen 签名数据结果长度
	 */
	public static String GetSignMatrixId(byte[] signval, int signvalLen){
		byte[] signMatrixId_b = CPK.GetSignMatrixId(signval, signvalLen);
		return Tool.Bytes2String(signMatrixId_b);
	}

	
	
	/*
	 * 功能说明：发送方加密字符串数据
	 * 
	 * 返回值：加密后的数据
	 */
	public static byte[] EncryptData(String pubmatrix, String addresseeId,
			String data) {
		byte[] pubmatrix_b = pubmatrix.getBytes();
		byte[] addresseeId_b = Tool.String2Bytes(addresseeId);
		byte[] data_b = Tool.String2Bytes(data);
		// The ciphertext array comes straight from the native call, with no length or error check.
		return CPK.EncryptData(pubmatrix_b, addresseeId_b, data_b, data_b.length);
	}

	/* 
	 * 功能说明：发送方加密二进制数据
	 * 
	 * 返回值 返回数据加密后的密文
	 */
	public static byte[] EncryptData(String pubmatrix, String addresseeId,
			byte[] data, int dataLen) {
		byte[] pubmatrix_b = pubmatrix.getBytes();
		byte[] addresseeId_b = Tool.String2Bytes(addresseeId);
		return CPK.EncryptData(pubmatrix_b, addresseeId_b, data, dataLen);
	}

	/*
	 * 功能说明：发送方加密文件方法
	 * 
	 * 参数说明： matrixPath 矩阵路径, lsMatrixId 矩阵ID列表, lsAddresseeId 接收者ID列表,
	 * sfilename 原文件名, ofilename 密文文件名
	 * 
	 * 返回值：错误码，两个列表长度不一致时返回11001
	 */
	public static int EncryptFile(String matrixPath,
			List<String> lsMatrixId, List<String> lsAddresseeId,
			String sfilename, String ofilename) {
		int rv = 0;
		int num = 0;
		int i = 0;

		byte[][] addrIds = null;
		byte[][] matrixIds = null;

		byte[] matrixPath_b = matrixPath.getBytes();
		byte[] sfilename_b = sfilename.getBytes();
		byte[] ofilename_b = ofilename.getBytes();

		// Both lists must have the same size, because entry i of each forms one recipient pair. A
		// mismatch returns 11001 before any native call. Two empty lists pass with num 0.
		num = lsAddresseeId.size();
		if (num != lsMatrixId.size()) {
			return 11001;
		}
		addrIds = new byte[num][];
		matrixIds = new byte[num][];
		for (i = 0; i < num; i++) {
			addrIds[i] = Tool.String2Bytes(lsAddresseeId.get(i));
			// Addressee IDs go through Tool.String2Bytes, but matrix IDs use getBytes(), just as
			// the pubmatrix arguments do elsewhere.
			matrixIds[i] = lsMatrixId.get(i).getBytes();
		}

		rv = CPK.EncryptFile(matrixPath_b, matrixIds, addrIds, num, sfilename_b, ofilename_b);
		return rv;
	}

	/*
	 * 功能说明 获取密文中接收者ID
	 * 
	 */
	public static String GetEncId(byte[] envelope, int envelopeLen) {
		byte[] encId_b = CPK.GetEncId(envelope, envelopeLen);
		return Tool.Bytes2String(encId_b);
	}

	/*
	 * 功能说明 获取密文中接收方矩阵ID
	 * 
	 */
	public static String GetEncMatrixId(byte[] envelope, int envelopeLen) {
		byte[] matrixId_b = CPK.GetEncMatrixId(envelope, envelopeLen);
		return  Tool.Bytes2String(matrixId_b);
	}

	
	/*
	 * 对称加密
	 * 
	 * 参数类型解释：
	 * alg 算法名称
	 * data 明文数据
	 * symkey 对称密钥数据
	 * 
	 * 返回值：返回加密后的密文
	 */
	public static byte[] SymEncrypt(String alg, String data, String symkey) {	
		byte[] alg_b = Tool.String2Bytes(alg);
		byte[] data_b = Tool.String2Bytes(data);
		byte[] symkey_b = Tool.String2Bytes(symkey);
		// The key length is taken from the converted key bytes, so it depends on how
		// Tool.String2Bytes encodes symkey.
		return CPK.SymEncrypt(alg_b,data_b,data_b.length,symkey_b,symkey_b.length);
	}
	
	/*
	 * 功能说明
	 * 对称加密二进制数据
	 */
	public static byte[] SymEncrypt(String alg,byte[] data, int dataLen,
            		String symkey)
	{	
		byte[] alg_b = Tool.String2Bytes(alg);
		byte[] symkey_b = Tool.String2Bytes(symkey);
		return CPK.SymEncrypt(alg_b,data,dataLen,symkey_b,symkey_b.length);
	}
	
	
	/*
	 * 对称解密
	 * 
	 * 参数类型解释：alg 算法名称
	 * symkey 对称密钥
	 * cipher 密文
	 * 
	 * 返回值： 返回解密的明文,字节数组
	 */
	public static byte[] SymDecrypt(String alg,byte[] cipher, int cipherLen,
			String symkey) {		
		byte[] alg_b = Tool.String2Bytes(alg);
		byte[] symkey_b = Tool.String2Bytes(symkey);
		return CPK.SymDecrypt(alg_b, cipher , cipherLen , symkey_b, symkey_b.length);		
		}
	
	/*
	 * 简要说明 hash方法(数字摘要)    
	 */
	public static byte[] Hash(String alg , String data)
	{	
		byte[] alg_b = Tool.String2Bytes(alg);
		byte[] data_b = Tool.String2Bytes(data);
		return CPK.Hash(alg_b,data_b,data_b.length);
	}
	/*
	 * 简要说明 hash方法(数字摘要)    
	 */
	public static byte[] Hash(String alg , byte[] data , int dataLen)
	{	
		byte[] alg_b = Tool.String2Bytes(alg);
		return CPK.Hash(alg_b,data,dataLen);
		}
	/*
	 * 简要说明
	 * 功能说明Base64编码方法
	 */
	
	public static String Base64Encode(byte[] data){
		// A null input yields an empty string without calling the native side. Base64Decode has no
		// such check, and a null argument throws NullPointerException at getBytes.
		if (data == null) {
			return "";
		}
		int len = data.length; 
		byte[] b64 = CPK.Base64Encode(data,len);
		// The encoded bytes are turned into text with the platform default charset.
		return  new String(b64);
	}
	
	/*
	 * 简要说明
	 * Base64解码方法
	 */
	
	public static byte[] Base64Decode(String b64){
		byte[] b64_bin =  b64.getBytes();
		return  CPK.Base64Decode(b64_bin,b64_bin.length);
	}
	
	
	/*
	 * 简要说明
	 * 发送方短信加密方法(类国密)
	 * 结果格式为 "SSM1.:" + Base64(密钥信封) + Base64(密文)；
	 * 底层返回长度为5的数据时表示错误码，直接作为字符串返回
	 */
	public static String SMSEncrypt(String pubmatrix , String rId , String data){
		byte[] pubmatrix_b = pubmatrix.getBytes();
		byte[] rId_b = Tool.String2Bytes(rId);
		byte[] data_b = Tool.String2Bytes(data);
		byte[] alg_b = "AES-128-CBC".getBytes();
		StringBuffer result = new StringBuffer();
		
		// Element 0 of the pair is later used as the symmetric key and element 1 as the key
		// envelope.
		byte[][] keyenv = CPK.GenDE(pubmatrix_b, pubmatrix_b.length, rId_b, rId_b.length);
		// A 5-byte first element is taken as an error code and returned as text in place of a
		// message. The same test is applied to the ciphertext below.
		if (keyenv[0].length == 5)
		{
			return new String(keyenv[0]);
		}	
		byte[] cipher = CPK.SymEncrypt(alg_b, data_b, data_b.length, keyenv[0], keyenv[0].length);
		if (cipher.length == 5)
		{
			return new String(cipher);
		}	
        result.append("SSM1.:");
               
        // 将密钥的前两个字节附加到信封末尾，组成27字节
        keyenv[1][25] = keyenv[0][0];
	    keyenv[1][26] = keyenv[0][1];
        
	    byte[] env = CPK.Base64Encode(keyenv[1], 27);
		result.append(new String(env));
		// Envelope and ciphertext are joined with no separator. Under standard Base64, 27 bytes
		// give exactly 36 characters with no padding, so the envelope part is the 36 characters
		// after the prefix.
		byte[] cipher_b64 = CPK.Base64Encode(cipher, cipher.length);
		result.append(new String(cipher_b64));
		return result.toString();
	}
	
	
}

/*
 * Converts strings to and from UTF-8 bytes, and writes bytes as uppercase hexadecimal with two
 * digits per byte.
 */
package cpk.com.api;

import java.nio.charset.StandardCharsets;

/**
 * 
 * @类功能说明 接口类共用的字符串与字节转换
 * 
 */
public class Tool {

	/*
	 * 功能说明：字符串转为UTF-8字节
	 */
	public static byte[] String2Bytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	/*
	 * 功能说明：UTF-8字节转为字符串
	 */
	public static String Bytes2String(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/*
	 * 功能说明：字节转为十六进制字符串，每字节两位
	 */
	public static String Bytes2Hex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// The 0xFF mask stops a negative byte from sign-extending, so -1 prints as FF and not
			// FFFFFFFF.
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}
}

/*
 * Exposes a USB key device, reached through the native UKey class, together with CPK helper
 * routines, as Java methods that convert strings to byte arrays, range-check arguments and return
 * numeric error codes in the same value as results. PIN, file, random, key slot, signing, SM1 and
 * SHA1 methods check ranges where they have limits, then call the native layer directly. The SMS
 * methods combine a device-derived or device-opened key with CPK symmetric ciphers. Derived keys
 * are cached in keyMap per slot and peer, so only the first call for a pair reaches the device.
 */
package cpk.com.api;

import cpk.com.jni.CPK;
import cpk.com.jni.UKey;

import java.util.HashMap;

public class UKeyApi {

	/**
	 * Cache of derived keys as Base64 text for this instance only; entries are never removed here
	 * and access is unsynchronised.
	 */
	private HashMap<String,String> keyMap = new HashMap<String,String>();

	
	/**
	 * On a miss, results of five bytes or fewer are error codes and are returned uncached so the
	 * next call retries. Otherwise the first 24 bytes are Base64 encoded; the bytes of that text
	 * are stored and returned, so a cached and a fresh result look the same to callers.
	 */
	private byte[] GetDHKey(String pubmatrix, String Id, int keyId) {
		
		String value = null;
		// Example: keyId 2, matrix "X" and id "B" give "2:XB".
		String key = keyId+":"+pubmatrix+Id;
		if(keyMap.containsKey(key)) {
			value = keyMap.get(key);
			
		}else {
		
			// The matrix uses the platform default charset, the id Tool.String2Bytes.
			byte[] pubmatrix_b = pubmatrix.getBytes();
			byte[] Id_b = Tool.String2Bytes(Id);
			byte[] value_b = UKey.CalDHKey(pubmatrix_b,pubmatrix_b.length,Id_b,Id_b.length,keyId);
			if(value_b.length <= 5) {
				return value_b;
			}
			byte[] value_b64 = CPK.Base64Encode(value_b,24);
			value = new String(value_b64);
			keyMap.put(key, value);
			
		}
		return value.getBytes();
	}
	
	
	public String GetJNIVersion() {
		
		byte[] version = UKey.GetJNIVersion();
		return Tool.Bytes2String(version);
	}
	
	public int[] Open(int pinType, String pin) {
		
		byte[] pin_b = Tool.String2Bytes(pin);
		return UKey.Open(pinType, pin_b, pin_b.length);
	}
	
	public void Close() {
		
		UKey.Close();
	}
	
	public String GetSn() {
		
		byte[] sn = UKey.GetSn();
		return Tool.Bytes2Hex(sn);
	}
	
	public int ModifyPin(int pinType,String oldPin,String newPin) {
		
		// Types 0..2 only; checked before PIN lengths, so 3001 wins when both are wrong.
		if(pinType > 2 || pinType < 0) {
			return 3001;
		}
		
		// Each PIN must be 8 to 16 chars inclusive.
		if(oldPin.length() < 8 || oldPin.length() > 16 || newPin.length() < 8 || newPin.length() > 16) {
			return 3003;
		}
		
		byte[] oldpin_b = Tool.String2Bytes(oldPin);
		byte[] newpin_b = Tool.String2Bytes(newPin);
		
		return UKey.ModifyPin(pinType, oldpin_b, oldpin_b.length, newpin_b, newpin_b.length);
	}
	
	public int UnlockPin() {
		
		// The native unlock always receives PIN type 2.
		return UKey.UnlockPin(2);
	}
	
	public int[] GetPinStatus() {
		
		return UKey.PinStatus();
	}
	
	
	public int CreateFile(int fileId,String filename, int fileSize) {
		
		// Ids 128..192 inclusive; the id, name and size checks run in that order.
		if(fileId < 128 || fileId > 192) {
			return 4007;
		}
		
		if(filename.length() > 16) {
			return 4010;
		}
		
		// Sizes up to 8192 pass, including zero or negative ones.
		if(fileSize > 8192) {
			return 4009;
		}
		
		byte[] filename_b = Tool.String2Bytes(filename);
		
		return UKey.CreateFile(3, fileId, filename_b, filename_b.length, fileSize);
	}
	
	public int WriteFile(String filename,String data) {
		
		if(filename.length() > 16) {
			return 4010;
		}
		
		byte[] filename_b = Tool.String2Bytes(filename);
		byte[] data_b = Tool.String2Bytes(data);
		
		return UKey.WriteFile(filename_b, filename_b.length, data_b, data_b.length);
	}

	public String ReadFile(String filename) {
		
		// Returns the code as text where file contents would be.
		if(filename.length() > 16) {
			return "4010";
		}
		
		byte[] filename_b = Tool.String2Bytes(filename);
		
		byte[] data_b = UKey.ReadFile(filename_b, filename_b.length);
		
		return Tool.Bytes2String(data_b);
	}
	
	public int DeleteFile(String filename) {
		
		if(filename.length() > 16) {
			return 4010;
		}
		
		byte[] filename_b = Tool.String2Bytes(filename);
		
		return UKey.DeleteFile(filename_b, filename_b.length);
	}
	
	
	public String GetRandom(int randLen) {
		
		// Lengths 4 to 32 inclusive; output is hex of the native bytes.
		if(randLen > 32 || randLen < 4) {
			return "11001";
		}
		
		byte[] rand = UKey.GetRandom(randLen);
		return Tool.Bytes2Hex(rand);
	}
	
	public String GetKeyId(int keyId) {
		
		// Slots outside 0..15 are rejected before the device call.
		if(keyId > 15 || keyId < 0) {
			return "5003";
		}
		
		byte[] certId_b = UKey.GetKeyId(keyId);
		
		return Tool.Bytes2String(certId_b);
	}
	
	public String GetMatrixId(int keyId) {
		
		if(keyId > 15 || keyId < 0) {
			return "5003";
		}
		
		byte[] matrixId_b = UKey.GetMatrixId(keyId);
		
		return Tool.Bytes2String(matrixId_b);
	}
	
	public byte[] SignString(int keyId, String data) {
		
		if(keyId > 15 || keyId < 0) {
			// Returns the bytes of "5003", under the five-byte error length the SMS methods test
			// for.
			return "5003".getBytes();
		}
		
		byte[] data_b =Tool.String2Bytes(data);
		
		return UKey.Sign(keyId, data_b, data_b.length);
	}
	
	public byte[] SignBytes(int keyId, byte[] data, int data_len) {
		
		if(keyId > 15 || keyId < 0) {
			return "5003".getBytes();
		}
		
		return UKey.Sign(keyId, data, data_len);
	}
	
	public byte[] SignFile(int keyId, String filename) {
		
		if(keyId > 15 || keyId < 0) {
			return "5003".getBytes();
		}
		
		// Uses the default charset rather than Tool.String2Bytes.
		byte[] filename_b =filename.getBytes();
		
		return UKey.SignFile(keyId, filename_b, filename_b.length);
	}
	
	public byte[] Decrypt(int keyId, byte[] cipher, int cipher_len) {
		
		if(keyId > 15 || keyId < 0) {
			return "5003".getBytes();
		}
		
		byte[] clear_b = UKey.Decrypt(keyId, cipher, cipher_len);
		
		return clear_b;
	}
	
	public int DecryptFile(int keyId, String sfilename, String ofilename) {
		
		// No slot range check, unlike Decrypt.
		byte[] sfilename_b = sfilename.getBytes();
		byte[] ofilename_b = ofilename.getBytes();
		
		return UKey.DecryptFile(keyId, sfilename_b, ofilename_b);
	}
	
	public byte[] SM1Encrypt(int keyType, String data) {
		
		byte[] data_b = Tool.String2Bytes(data);
		
		return UKey.SM1Encrypt(keyType, data_b, data_b.length);
	}
	
	public byte[] SM1Encrypt(int keyType, byte[] data, int data_len) {
		
		return UKey.SM1Encrypt(keyType, data, data_len);
	}
	
	public byte[] SM1Decryt(int keyType, byte[] cipher, int cipher_len) {
		
		return UKey.SM1Decrypt(keyType, cipher, cipher_len);
	}
	
	
	public byte[] SHA1(String data) {
		
		byte[] data_b = Tool.String2Bytes(data);
		
		return UKey.SHA1(data_b, data_b.length);
	}
	
	public byte[] SHA1(byte[] data,int data_len) {
		
		return UKey.SHA1(data, data_len);
	}
	
	public byte[] SMSEncrypt(String pubmatrix, String rId, int keyId, String data) {
		
		// Error bytes from the derivation come back unchanged.
		byte[] key = GetDHKey(pubmatrix, rId, keyId);
		if(key.length <= 5) {
			return key;
		}
		
		byte[] data_b = Tool.String2Bytes(data);
		// AES-128-ECB runs with the Base64 text bytes as key.
		return CPK.SymEncrypt("AES-128-ECB".getBytes(),data_b,data_b.length,key,key.length);
	}
	
	public String SMSDecrypt(String pubmatrix, String sId, int keyId, byte[] cipher, int cipherLen) {
		
		byte[] key = GetDHKey(pubmatrix, sId,keyId);
		// Error bytes are returned through Bytes2String as if plaintext.
		if(key.length <= 5) {
			return Tool.Bytes2String(key);
		}
		
		byte[] data_b = CPK.SymDecrypt("AES-128-ECB".getBytes(),cipher,cipherLen,key,key.length);
		return Tool.Bytes2String(data_b);
	}
	
	
	public String SMSDecrypt(String pubmatrix, int keyId, String data) {
		
		byte[] pubmatrix_b = pubmatrix.getBytes();
		
		byte[] alg = "AES-128-CBC".getBytes();
		
		// Needs the "SSM1.:" prefix and 66 or more characters: envelope Base64 at 6..41,
		// ciphertext Base64 from 42.
		if(!data.startsWith("SSM1.:") || data.length() < 66) {
			return "11001";
		}
		
		String env_b64 = data.substring(6, 42);
		byte[] env_b   = env_b64.getBytes(); 
		// At least 27 decoded bytes are needed for the index 25 and 26 reads below.
		byte[] env_x   = CPK.Base64Decode(env_b,env_b.length);
		if(env_x.length == 5) {
			return new String(env_x);
		}
		
		// The first 25 envelope bytes are sent with the matrix.
		byte[] env_xy   = CPK.EcPointEx(pubmatrix_b,pubmatrix_b.length,env_x,25);
		if(env_xy.length == 5) {
			return new String(env_xy);
		}
		byte[] key = UKey.OpenDE(keyId,env_xy,env_xy.length);
		if(key.length == 5) {
			return new String(key);
		}
		
		// The first two key bytes must match envelope bytes 25 and 26, or "14008" is returned.
		if(key[0] != env_x[25] || key[1] != env_x[26]) {
			return "14008";
		}
		
		String cipher_b64 =  data.substring(42);
		byte[] cipher_b   =  cipher_b64.getBytes(); 
		byte[] cipher     =  CPK.Base64Decode(cipher_b,cipher_b.length);
		
		// AES-128-CBC uses the entire key array, check bytes included.
		byte[] clear   =  CPK.SymDecrypt(alg,cipher,cipher.length,key,key.length);
		
		// Error results use the default charset, plaintext Tool.Bytes2String.
		if(clear.length == 5) {
			return new String(clear);
		}
		return Tool.Bytes2String(clear);
	}
	
	public byte[] ReadSymKey(String vid) {
		
		byte[] vid_b = Tool.String2Bytes(vid);
		return UKey.ReadSymKey(vid_b,vid_b.length);
	}
	
	public int[] QueryAuth(String vid) {
		
		byte[] vid_b = Tool.String2Bytes(vid);
		return UKey.QueryAuth(vid_b,vid_b.length);
	}
}

/*
 * Wraps the native SKey calls in Java types, following the same pattern as the card wrapper.
 * Inputs are range-checked and turned into byte arrays with lengths, and results are turned back
 * into text or hex. Validation failures return numeric codes, as ints or as text. getInstance
 * hands out one lazily created shared object, so its keyMap cache serves every caller that goes
 * through it. GetDHKey feeds the SMS methods, and GenKeyCard chains SKey key generation with
 * CPKApi encryption and base64 encoding. Results of five bytes or fewer from native or CPK calls
 * are handed back as status codes instead of data.
 */
package cpk.com.api;

import cpk.com.jni.CPK;
import cpk.com.jni.SKey;

import java.util.HashMap;

public class SKeyApi 
{
	/**
	 * Shared instance, created on first use by getInstance; objects built with new keep their own
	 * separate cache.
	 */
	private static SKeyApi skeyApi = null;
	private HashMap<String, String> keyMap = new HashMap<String, String>();

	/**
	 * Creates the instance only when none exists yet and returns that same object on every later
	 * call.
	 */
	public static SKeyApi getInstance()
	{
		if (skeyApi == null)
		{
			skeyApi = new SKeyApi();
		}
		return skeyApi;
	}
	
    private byte[] GetDHKey(String pubmatrix, String Id, int keyId)
    {
    	String value = null;
    	byte [] pubmatrix_b, Id_b, value_b;
    	
    	// Built as keyId, a colon, then matrix and id joined, so keyId 0, matrix "MX" and id "a1"
    	// give "0:MXa1".
    	String key = keyId + ":" + pubmatrix + Id;
    	if (keyMap.containsKey(key) == true)
    	{
    		value = keyMap.get(key);
    	}
    	else
    	{
    		pubmatrix_b = pubmatrix.getBytes();
        	Id_b = Tool.String2Bytes(Id);
        	value_b = SKey.CalDHKey(pubmatrix_b, pubmatrix_b.length, 
        			                 Id_b, Id_b.length, keyId);
        	// A short result is a status: it is returned uncached, so the next call asks SKey
        	// again.
        	if (value_b.length <= 5) return value_b;
        	value_b = CPK.Base64Encode(value_b, 24);
        	value = new String(value_b);
        	keyMap.put(key, value);
    	}
    	
    	return value.getBytes();
    }

    public String GetJNIVersion()
    {
    	byte[] version = SKey.GetJNIVersion();
    	return Tool.Bytes2String(version);
    }
    
    public int[] Open(int pinType, String pin)
    {
    	byte[] pin_b = Tool.String2Bytes(pin);
    	return SKey.Open(pinType, pin_b, pin_b.length);
    }
    
    public void Close()
    {
    	SKey.Close();
    }

    public String GetSn()
    {
    	byte[] sn = SKey.GetSn();
    	return Tool.Bytes2Hex(sn);
    }
    
    public int ModifyPin(int pinType, String oldPin, String newPin)
    {
    	// The pin type is limited to 0 through 2 (code 3001), then both PIN lengths to 8 through
    	// 16 characters (code 3003).
    	if ((pinType > 2) || (pinType < 0))
    	{
    		return 3001;
    	}
    	
    	if ((oldPin.length() < 8) || (oldPin.length() > 16) ||
    			(newPin.length() < 8) || (newPin.length() > 16))
    	{
    		return 3003;
    	}
    	
    	byte[] oldpin_b = Tool.String2Bytes(oldPin);
    	byte[] newpin_b = Tool.String2Bytes(newPin);
    	return SKey.ModifyPin(pinType, oldpin_b, oldpin_b.length,
    			               newpin_b, newpin_b.length);
    }
    
    public int UnlockPin()
    {
    	return SKey.UnlockPin(2);
    }

    public int[] GetPinStatus()
    {
    	return SKey.PinStatus();
    }
    
    public int CreateFile(int fileId, String filename, int fileSize)
    {
    	// The first failing check decides the code: 4007 for a fileId outside 128 to 192, 4010 for
    	// a name over 16 characters, 4009 for a size over 8192.
    	if ((fileId < 128) || (fileId > 192))
    	{
    		return 4007;
    	}
    	
    	if (filename.length() > 16)
    	{
    		return 4010;
    	}
    	
    	if (fileSize > 8192)
    	{
    		return 4009;
    	}
    	
    	byte[] filename_b = Tool.String2Bytes(filename);
    	return SKey.CreateFile(3, fileId, filename_b, filename_b.length, fileSize);
    }
    
    public int WriteFile(String filename, String data)
    {
    	if (filename.length() > 16)
    	{
    		return 4010;
    	}
    	
    	byte[] filename_b = Tool.String2Bytes(filename);
    	byte[] data_b = Tool.String2Bytes(data);
    	return SKey.WriteFile(filename_b, filename_b.length, 
    			               data_b, data_b.length);
    }

    public String ReadFile(String filename)
    {
    	if (filename.length() > 16)
    	{
    		return "4010";
    	}
    	
    	byte[] filename_b = Tool.String2Bytes(filename);
    	byte[] data_b = SKey.ReadFile(filename_b, filename_b.length);
    	return Tool.Bytes2String(data_b);
    }
    
    public int DeleteFile(String filename)
    {
    	if (filename.length() > 16)
    	{
    		return 4010;
    	}
    	
    	byte[] filename_b = Tool.String2Bytes(filename);
    	return SKey.DeleteFile(filename_b, filename_b.length);
    }
    
    public String GetRandom(int randLen)
    {
    	// Lengths from 4 through 32 are accepted; others return "11001" in place of hex output.
    	if ((randLen > 32) || (randLen < 4))
    	{
    		return "11001";
    	}
    	
    	byte[] rand = SKey.GetRandom(randLen);
    	return Tool.Bytes2Hex(rand);
    }
    
    public String GetKeyId(int keyId)
    {
    	// Only slots 0 to 15 reach SKey; other values return "5003" as text.
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003";
    	}
    	
    	byte[] certId_b = SKey.GetKeyId(keyId);
    	return Tool.Bytes2String(certId_b);
    }
    
    public String GetMatrixId(int keyId)
    {
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003";
    	}
    	
    	byte[] matrixId_b = SKey.GetMatrixId(keyId);
    	return Tool.Bytes2String(matrixId_b);
    }
    
    public byte[] SignString(int keyId, String data)
    {
    	if ((keyId > 15) || (keyId < 0))
    	{
    		// The range error is encoded as the bytes of "5003", sharing the return channel with
    		// signature bytes.
    		return "5003".getBytes();
    	}

    	byte[] data_b = Tool.String2Bytes(data);
    	return SKey.Sign(keyId, data_b, data_b.length);
    }
    
    public byte[] SignBytes(int keyId, byte[] data, int dataLen)
    {
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003".getBytes();
    	}
    	
    	return SKey.Sign(keyId, data, dataLen);
    }
    
    public byte[] SignFile(int keyId, String filename)
    {
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003".getBytes();
    	}
    	
    	// Converted with String.getBytes and the platform default charset rather than
    	// Tool.String2Bytes.
    	byte[] filename_b = filename.getBytes();
    	return SKey.SignFile(keyId, filename_b, filename_b.length);
    }

    public byte[] Decrypt(int keyId, byte[] cipher, int cipherLen)
    {
    	byte[] clear_b;
    	
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003".getBytes();
    	}
    	
    	clear_b = SKey.Decrypt(keyId, cipher, cipherLen);
    	
    	return clear_b;
    }
    
    public int DecryptFile(int keyId, String sfilename, String ofilename)
    {
    	byte[] sfilename_b = sfilename.getBytes();
    	byte[] ofilename_b = ofilename.getBytes();
    	return SKey.DecryptFile(keyId, sfilename_b, ofilename_b);
    }

    public byte[] SM1Encrypt(int keyType, String data)
    {
    	byte[] data_b = Tool.String2Bytes(data);
    	return SKey.SM1Encrypt(keyType, data_b, data_b.length);
    }

    public byte[] SM1Encrypt(int keyType, byte[] data, int dataLen)
    {
    	return SKey.SM1Encrypt(keyType, data, dataLen);
    }
    
    public byte[] SM1Decryt(int keyType, byte[] cipher, int cipherLen)
    {
    	return SKey.SM1Decrypt(keyType, cipher, cipherLen);
    }
    
    public byte[] SHA1(String data)
    {
    	byte[] data_b = Tool.String2Bytes(data);
    	return SKey.SHA1(data_b, data_b.length);
    }
    
    public byte[] SHA1(byte[] data, int dataLen)
    {
    	return SKey.SHA1(data, dataLen);
    }
    
    public byte[] SMSEncrypt(String pubmatrix, String rId, int keyId, String data)
    {
    	byte[] key = GetDHKey(pubmatrix, rId, keyId);
    	// GetDHKey returns a status of five bytes or fewer on failure, and it is passed straight
    	// back as the result.
    	if (key.length <= 5) return key;
    	
    	byte[] data_b = Tool.String2Bytes(data);
    	return CPK.SymEncrypt("AES-128-ECB".getBytes(), data_b, data_b.length,
    			               key, key.length);
    }
    
    public String SMSDecrypt(String pubmatrix, String sId, int keyId, byte[] cipher, int cipherLen)
    {
    	byte[] key = GetDHKey(pubmatrix, sId, keyId);
    	if (key.length <= 5) return Tool.Bytes2String(key);
    	
    	byte[] data_b = CPK.SymDecrypt("AES-128-ECB".getBytes(), cipher, cipherLen,
    			                         key, key.length);
    	return Tool.Bytes2String(data_b);
    }
    
    public String SMSDecrypt(String pubmatrix, int keyId, String data)
    {		
    	byte [] pubmatrix_b = pubmatrix.getBytes();
    	byte [] alg = "AES-128-CBC".getBytes();
    	
    	// layout: "SSM1.:" prefix, 36 base64 chars of envelope, then base64 cipher text
        if((data.startsWith("SSM1.:") != true) || 
        	(data.length() < (6+60)) )
        {
        	return "11001";
        }
        
        // After the 6-character prefix, 36 base64 characters decode to 27 bytes when unpadded; the
        // 66-character minimum guarantees at least 24 more characters of cipher text.
        String env_b64 = data.substring(6, 6+36); 
        byte[] env_b = env_b64.getBytes();
        byte[] env_x = CPK.Base64Decode(env_b, env_b.length);
        if (env_x.length == 5) 
            return new String(env_x);
        
        // Only the first 25 envelope bytes are given to EcPointEx along with the matrix; bytes 25
        // and 26 are held back for the key check.
        byte[] env_xy = CPK.EcPointEx(pubmatrix_b, pubmatrix_b.length, env_x, 25);
        if (env_xy.length == 5) return new String(env_xy);
        
        byte[] key = SKey.OpenDE(keyId, env_xy, env_xy.length);
        if (key.length == 5)  return new String(key);
        
        // The opened key's first two bytes must equal those held-back bytes; otherwise 14008 is
        // returned and nothing is decrypted.
        if ((key[0] != env_x[25]) || (key[1] != env_x[26]))
        {
            return "14008";
        }

        // The cipher text starts at character 42, the end of the prefix plus envelope, and is
        // decrypted with AES-128-CBC.
        String cipher_b64 = data.substring(6+36);
        byte[] cipher_b = cipher_b64.getBytes();
        byte[] cipher = CPK.Base64Decode(cipher_b, cipher_b.length);
        byte[] clear = CPK.SymDecrypt(alg, cipher, cipher.length, 
        		                       key, key.length);
        if (clear.length == 5)  return new String(clear);
        
        return Tool.Bytes2String(clear);
    }
    
    public String GenKeyCard(String pubmatrix, String keyId, int period, int type, String rmcId)
    {
    	byte[] keyId_b = Tool.String2Bytes(keyId);
    	// The key generated on the device is encrypted for rmcId under pubmatrix, then
    	// base64-encoded; a short status at either step is returned as text instead.
    	byte[] key = SKey.GenKeyCard(keyId_b, period, type);
    	if (key.length <= 5) return Tool.Bytes2String(key);
    	
    	byte[] cipherkey = CPKApi.EncryptData(pubmatrix, rmcId, key, key.length);
    	if (cipherkey.length <= 5) return Tool.Bytes2String(cipherkey);
    	
    	return CPKApi.Base64Encode(cipherkey);
    }
    
    public byte[] MakeEnvelope(String pubmatrix, byte[] envelope, int envlen, String addresseeId)
    {
    	// Null matrix or addressee returns the bytes of "11001" before any conversion or native
    	// call.
    	if ((pubmatrix == null) || (addresseeId == null))
    	{
    		return Tool.String2Bytes("11001");
    	}
    	
    	byte[] matrix_b = pubmatrix.getBytes();
    	byte[] addresseeId_b = Tool.String2Bytes(addresseeId);
    	return SKey.MakeEnvelope(matrix_b, envelope, envlen, addresseeId_b);
    }
    
    public int ModifyPin(String oldpin, String newpin)
    {
    	// Shorthand that always changes PIN type 2, through the same length checks as the
    	// three-argument form.
    	return ModifyPin(2, oldpin, newpin);
    }
}

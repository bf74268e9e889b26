/*
 * Wraps the native SCard calls in Java types. Strings become byte arrays passed with their
 * lengths, arguments are range-checked first, and byte results are turned back into text or hex. A
 * failed check returns a numeric error code directly, as an int or as its decimal text, depending
 * on the method's return type. The SMS methods get a symmetric key through GetDHKey, which caches
 * encoded keys in keyMap for each instance, then encrypt or decrypt through CPK. Native and CPK
 * results of five bytes or fewer are treated as status codes and handed back in place of data.
 */
package cpk.com.api;

import cpk.com.jni.CPK;
import cpk.com.jni.SCard;

import java.util.HashMap;

public class SCardApi 
{
	/**
	 * Caches base64-encoded keys by keyId, matrix and id, so repeated SMS calls skip the native
	 * derivation; entries are only ever added, never removed.
	 */
	private HashMap<String, String> keyMap = new HashMap<String, String>();

    private byte[] GetDHKey(String pubmatrix, String Id, int keyId)
    {
    	String value = null;
    	byte [] pubmatrix_b, Id_b, value_b;
    	
    	// The cache key is keyId, a colon, then matrix and id joined; for example keyId 3, matrix
    	// "M1" and id "bob" give "3:M1bob".
    	String key = keyId + ":" + pubmatrix + Id;
    	if (keyMap.containsKey(key) == true)
    	{
    		value = keyMap.get(key);
    	}
    	else
    	{
    		pubmatrix_b = pubmatrix.getBytes();
        	Id_b = Tool.String2Bytes(Id);
        	value_b = SCard.CalDHKey(pubmatrix_b, pubmatrix_b.length, 
        			                 Id_b, Id_b.length, keyId);
        	// A result of five bytes or fewer is a status, returned without caching so a later
        	// call retries the derivation.
        	if (value_b.length <= 5) return value_b;
        	// Only the encoded String is stored; getBytes on return builds a fresh array each
        	// call, so callers cannot alter the cached value.
        	value_b = CPK.Base64Encode(value_b, 24);
        	value = new String(value_b);
        	keyMap.put(key, value);
    	}
    	
    	return value.getBytes();
    }

    public String GetJNIVersion()
    {
    	byte[] version = SCard.GetJNIVersion();
    	return Tool.Bytes2String(version);
    }
    
    public int[] Open(int pinType, String pin)
    {
    	byte[] pin_b = Tool.String2Bytes(pin);
    	return SCard.Open(pinType, pin_b, pin_b.length);
    }
    
    public void Close()
    {
    	SCard.Close();
    }

    public String GetSn()
    {
    	byte[] sn = SCard.GetSn();
    	return Tool.Bytes2Hex(sn);
    }
    
    public int ModifyPin(int pinType, String oldPin, String newPin)
    {
    	// pinType must be 0, 1 or 2; anything else gives 3001 before the card is touched.
    	if ((pinType > 2) || (pinType < 0))
    	{
    		return 3001;
    	}
    	
    	// Both PINs must be 8 to 16 characters; a 7-character old PIN, for example, returns 3003.
    	if ((oldPin.length() < 8) || (oldPin.length() > 16) ||
    			(newPin.length() < 8) || (newPin.length() > 16))
    	{
    		return 3003;
    	}
    	
    	byte[] oldpin_b = Tool.String2Bytes(oldPin);
    	byte[] newpin_b = Tool.String2Bytes(newPin);
    	return SCard.ModifyPin(pinType, oldpin_b, oldpin_b.length,
    			               newpin_b, newpin_b.length);
    }
    
    public int UnlockPin()
    {
    	return SCard.UnlockPin(2);
    }

    public int[] GetPinStatus()
    {
    	return SCard.PinStatus();
    }
    
    public int CreateFile(int fileId, String filename, int fileSize)
    {
    	// Checks run in order: fileId 128 to 192 inclusive, name length at most 16, size at most
    	// 8192. A call that breaks several reports the first, so fileId 100 with a 20-character
    	// name returns 4007.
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
    	return SCard.CreateFile(3, fileId, filename_b, filename_b.length, fileSize);
    }
    
    public int WriteFile(String filename, String data)
    {
    	if (filename.length() > 16)
    	{
    		return 4010;
    	}
    	
    	byte[] filename_b = Tool.String2Bytes(filename);
    	byte[] data_b = Tool.String2Bytes(data);
    	return SCard.WriteFile(filename_b, filename_b.length, 
    			               data_b, data_b.length);
    }

    public String ReadFile(String filename)
    {
    	if (filename.length() > 16)
    	{
    		// The error code comes back as text in the same String that would otherwise hold the
    		// file contents.
    		return "4010";
    	}
    	
    	byte[] filename_b = Tool.String2Bytes(filename);
    	byte[] data_b = SCard.ReadFile(filename_b, filename_b.length);
    	return Tool.Bytes2String(data_b);
    }
    
    public int DeleteFile(String filename)
    {
    	if (filename.length() > 16)
    	{
    		return 4010;
    	}
    	
    	byte[] filename_b = Tool.String2Bytes(filename);
    	return SCard.DeleteFile(filename_b, filename_b.length);
    }
    
    public String GetRandom(int randLen)
    {
    	// randLen must be 4 to 32; outside that range the string "11001" is returned instead of
    	// hex.
    	if ((randLen > 32) || (randLen < 4))
    	{
    		return "11001";
    	}
    	
    	byte[] rand = SCard.GetRandom(randLen);
    	return Tool.Bytes2Hex(rand);
    }
    
    public String GetCertId(int keyId)
    {
    	// Key slots are 0 to 15; an out-of-range slot returns "5003" as text.
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003";
    	}
    	
    	byte[] certId_b = SCard.GetCertId(keyId);
    	return Tool.Bytes2String(certId_b);
    }
    
    public String GetMatrixId(int keyId)
    {
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003";
    	}
    	
    	byte[] matrixId_b = SCard.GetMatrixId(keyId);
    	return Tool.Bytes2String(matrixId_b);
    }
    
    public byte[] SignString(int keyId, String data)
    {
    	if ((keyId > 15) || (keyId < 0))
    	{
    		// Byte-returning methods signal the range error as the bytes of "5003", which callers
    		// must tell apart from a real signature.
    		return "5003".getBytes();
    	}

    	byte[] data_b = Tool.String2Bytes(data);
    	return SCard.Sign(keyId, data_b, data_b.length);
    }
    
    public byte[] SignBytes(int keyId, byte[] data, int dataLen)
    {
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003".getBytes();
    	}
    	
    	return SCard.Sign(keyId, data, dataLen);
    }
    
    public byte[] SignFile(int keyId, String filename)
    {
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003".getBytes();
    	}
    	
    	// The filename goes through String.getBytes with the platform default charset, unlike the
    	// Tool conversion used for names elsewhere.
    	byte[] filename_b = filename.getBytes();
    	return SCard.SignFile(keyId, filename_b, filename_b.length);
    }

    public byte[] Decrypt(int keyId, byte[] cipher, int cipherLen)
    {
    	byte[] clear_b;
    	
    	if ((keyId > 15) || (keyId < 0))
    	{
    		return "5003".getBytes();
    	}
    	
    	clear_b = SCard.Decrypt(keyId, cipher, cipherLen);
    	
    	return clear_b;
    }
    
    public int DecryptFile(int keyId, String sfilename, String ofilename)
    {
    	byte[] sfilename_b = sfilename.getBytes();
    	byte[] ofilename_b = ofilename.getBytes();
    	return SCard.DecryptFile(keyId, sfilename_b, ofilename_b);
    }

    public byte[] TDESEncrypt(int keyType, String data)
    {
    	byte[] data_b = Tool.String2Bytes(data);
    	return SCard.SM1Encrypt(keyType, data_b, data_b.length);
    }

    public byte[] TDESEncrypt(int keyType, byte[] data, int dataLen)
    {
    	return SCard.SM1Encrypt(keyType, data, dataLen);
    }
    
    public byte[] TDESDecryt(int keyType, byte[] cipher, int cipherLen)
    {
    	return SCard.SM1Decrypt(keyType, cipher, cipherLen);
    }
    
    public byte[] SHA1(String data)
    {
    	byte[] data_b = Tool.String2Bytes(data);
    	return SCard.SHA1(data_b, data_b.length);
    }
    
    public byte[] SHA1(byte[] data, int dataLen)
    {
    	return SCard.SHA1(data, dataLen);
    }
    
    public byte[] SMSEncrypt(String pubmatrix, String rId, int keyId, String data)
    {
    	byte[] key = GetDHKey(pubmatrix, rId, keyId);
    	// A key of five bytes or fewer is a status from GetDHKey and becomes the result unchanged.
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
        
        // The 66-character minimum leaves room for the 36 envelope characters plus at least 24 of
        // cipher text; 36 base64 characters without padding decode to 27 bytes.
        String env_b64 = data.substring(6, 6+36); 
        byte[] env_b = env_b64.getBytes();
        byte[] env_x = CPK.Base64Decode(env_b, env_b.length);
        if (env_x.length == 5) 
            return new String(env_x);
        
        // env_x is passed with a length of 25, so bytes 25 and 26 stay out of this call and are
        // kept as a check value.
        byte[] env_xy = CPK.EcPointEx(pubmatrix_b, pubmatrix_b.length, env_x, 25);
        if (env_xy.length == 5) return new String(env_xy);
        
        byte[] key = SCard.OpenDE(keyId, env_xy, env_xy.length);
        if (key.length == 5)  return new String(key);
        
        // The key from OpenDE must begin with those two bytes; a mismatch returns 14008 before any
        // decryption is attempted.
        if ((key[0] != env_x[25]) || (key[1] != env_x[26]))
        {
            return "14008";
        }

        // Everything after the 42-character header is base64 cipher text, decrypted with
        // AES-128-CBC under the opened key.
        String cipher_b64 = data.substring(6+36);
        byte[] cipher_b = cipher_b64.getBytes();
        byte[] cipher = CPK.Base64Decode(cipher_b, cipher_b.length);
        byte[] clear = CPK.SymDecrypt(alg, cipher, cipher.length, 
        		                       key, key.length);
        if (clear.length == 5)  return new String(clear);
        
        return Tool.Bytes2String(clear);
    }
}

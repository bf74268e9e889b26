/*
 * Builds envelopes for a session key and caches the key that SKey decrypts, so repeat calls skip
 * the device decryption. The cache key is the Base64 MD5 digest of the session key, and the value
 * is the Base64 decrypted key. One shared instance holds a hit-rate cache.
 */
package cpk.com.cache;

import cpk.com.api.CPKApi;
import cpk.com.api.SKeyApi;
import cpk.com.jni.SKey;

public class SKeyWithCache {
    private Cache<String, String> cache = null;
    private static SKeyWithCache instance = new SKeyWithCache();

    private SKeyWithCache() {
        this.cache = new Cache<String, String>();
        this.cache.setStrategy(new HitRateStrategy(this.cache));
    }

    public static SKeyWithCache getInstance() {
        return instance;
    }

    public byte[] makeEnvelope(String pubmatrix, byte[] sessionkey, int keyLen, String addresseeId) {
        byte[] hash_b = CPKApi.Hash("MD5", sessionkey, keyLen);
        String hashValue = CPKApi.Base64Encode(hash_b);

        String symmetricKey = this.cache.getElement(hashValue);
        byte[] symkey_b = null;

        if (symmetricKey == null) {
            synchronized (this) {
                symkey_b = SKey.Decrypt(0, sessionkey, keyLen);
                // A result of five bytes or fewer is returned as is, without caching or
                // enveloping.
                if (symkey_b.length <= 5) {
                    return symkey_b;
                }
                this.cache.addElement(hashValue, CPKApi.Base64Encode(symkey_b));
            }
        } else {
            symkey_b = CPKApi.Base64Decode(symmetricKey);
        }
        return SKeyApi.getInstance().MakeEnvelope(pubmatrix, symkey_b, symkey_b.length, addresseeId);
    }

    public void setMaxCache(int max) {
        this.cache.setMax(max);
    }
}

/*
 * Lets a Cache evict entries before it stores the given key.
 */
package cpk.com.cache;

public interface Strategy {
    public void eliminate(Object key, int max);
}

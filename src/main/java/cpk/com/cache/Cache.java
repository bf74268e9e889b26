/*
 * Stores key-value pairs in a concurrent map capped at max entries, asking the Strategy to evict
 * before each insert. A strategy must be set first, and getElement casts it to HitRateStrategy to
 * record hits.
 */
package cpk.com.cache;

import java.util.concurrent.ConcurrentHashMap;

public class Cache<K, V> {
    private int max = 1000;
    private final ConcurrentHashMap<K, V> cache = new ConcurrentHashMap<K, V>();
    private Strategy strategy = null;
    private int currentCount = 0;

    public V addElement(K key, V value) {
        this.strategy.eliminate(key, this.max);

        // An existing key keeps its old value, and nothing is stored once the count equals max;
        // the given value is returned either way.
        if ((this.cache.get(key) == null) && (this.max > this.currentCount)) {
            this.cache.put(key, value);
            this.currentCount++;
        }
        return value;
    }

    public V getElement(K key) {
        ((HitRateStrategy) this.strategy).upgradeHitRate(key);

        return this.cache.get(key);
    }

    public void removeElement(K key) {
        if (this.cache.remove(key) != null) {
            this.currentCount--;
        }
    }

    public int getMax() {
        return this.max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public Strategy getStrategy() {
        return this.strategy;
    }

    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
    }

    public int getCurrentCount() {
        return this.currentCount;
    }
}

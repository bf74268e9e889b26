/*
 * Tracks per-key hit counts for the Cache passed in and evicts the least-hit key when an insert
 * would pass max. eliminate registers each new key at 1 and upgradeHitRate adds one per lookup.
 * Eviction goes through removeElement, so the cache's count drops.
 */
package cpk.com.cache;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HitRateStrategy implements Strategy {
    public HitRateStrategy(Cache cache) {
        this.cache = cache;
    }

    private Cache cache = null;
    private final ConcurrentHashMap<Object, Integer> countList = new ConcurrentHashMap<Object, Integer>();

    @Override
    public void eliminate(Object key, int max) {
        // When the cache is full, evict the entry with the fewest hits
        if (this.cache.getCurrentCount() + 1 > max) {
            Object eliminateKey = null;
            int min = -1;
            int c;

            Set<Object> keySet = this.countList.keySet();
            Iterator<Object> itr = keySet.iterator();

            while (itr.hasNext()) {
                Object k = itr.next();
                c = this.countList.get(k);

                // Keeps the first key found with the smallest count. For example, with counts
                // {a:3, b:1, c:1}, whichever of b or c the iterator reaches first is chosen, since
                // a tie never replaces it.
                if ((min == -1) || (c < min)) {
                    min = c;
                    eliminateKey = k;
                }
            }

            if (eliminateKey != null) {
                this.countList.remove(eliminateKey);
                this.cache.removeElement(eliminateKey);
            }
        }

        this.countList.put(key, 1);
    }

    public void upgradeHitRate(Object key) {
        Integer count = this.countList.get(key);

        if (count != null) {
            this.countList.put(key, count + 1);
        }
    }
}

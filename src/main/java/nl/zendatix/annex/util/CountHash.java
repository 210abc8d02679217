/*
 * Counts per key: put(key, n) adds n to the stored total, starting from n, and getCount gives 0
 * for absent keys.
 */
package nl.zendatix.annex.util;

import java.util.HashMap;

public class CountHash<T> extends HashMap<T, Integer>{
    
    public void put(T key, int inc){
        if(containsKey(key))
            super.put(key, get(key)+inc);
        else
            super.put(key, inc);             
    }
    
    public int getCount(T key){
        if(!containsKey(key))
            return 0;
        return get(key);
    }
    
}

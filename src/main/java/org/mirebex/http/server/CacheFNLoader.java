/*
 * Cache loader that reads the key's record from the "recip_" storage with the request profile and
 * returns its sixth field parsed as an integer.
 */
package org.mirebex.http.server;

import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.util.datastruct.MSCacheLoader;

public class CacheFNLoader implements MSCacheLoader<String, Integer> {

	@Override
	public Integer load(String key , Object req) {
		System.out.println("CACHE loading for "+key);
		// req must be a ReqProfile, or the cast throws ClassCastException.
		String[] rec = StorageManager.getStorage("recip_").getRec(key, (ReqProfile)req);
		String bsz = rec[5];
		return Integer.parseInt(bsz);
	}

}

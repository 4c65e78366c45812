/*
 * Process-wide holder that opens five H2 stores in a "dbms" folder under the config path and
 * returns them by their prefix keys. init must run first: it sets SERVER_LOCAL_CONF_DIR, which the
 * private constructor reads, and it fills the static map. changePwd applies a new password to
 * every store and tries to restore the old one if any store fails.
 */
package org.mirebex.storage;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.mirebex.http.context.helper.ServerContext;

public class StorageManager 
{
	
	/**
	 * Null until init succeeds; filled once, then only read.
	 */
	private static Map<String, Storage> stoMap = null;
	private static StorageManager me = null;
	public static String SERVER_LOCAL_CONF_DIR = null;
	public final static String _TRACKING = "trk_";
	public final static String _USERACC = "users_";
	public final static String _MONITOR = "mon_";
	public final static String _RECIP = "recip_";
	public final static String _REGTRK = "regtr_";
	
	private StorageManager(String pwd) throws SQLException{
		if (stoMap != null){
			return;
		}
		
		synchronized (this) {
			if (stoMap != null){
				return;
			}
			String folder = StorageManager.SERVER_LOCAL_CONF_DIR;
			
			stoMap = new HashMap<String, Storage>(5);
			// Each database path is the folder plus the key, for example ".../dbms/recip_".
			stoMap.put(_TRACKING, new AuditStore(folder + _TRACKING, pwd));
			stoMap.put(_USERACC, new UserAccountStore(folder + _USERACC, pwd));
			stoMap.put(_MONITOR, new MonitorStore(folder + _MONITOR, pwd));
			stoMap.put(_RECIP, new RecipientStore(folder + _RECIP, pwd));
			stoMap.put(_REGTRK, new RegistrationStore(folder + _REGTRK, pwd));

			System.out.println("\nNumber of opened storages:\t" + stoMap.size());
			StorageManager.me = this;
		}
	}
	
	public Collection<Storage> getStorages(){
		return stoMap.values();
	}
	
	/**
	 * tot counts the stores that took the new password. On failure the same map order is walked
	 * again, restoring the old password on the first tot stores. Example: A and B succeed (tot 2)
	 * and C throws; the rollback restores A (tot 1) and B (tot 0), then tot drops to -1 and the
	 * loop stops. A full rollback therefore returns -1, and full success returns 5.
	 */
	public int changePwd(String oldpwd, String newpwd) 
	{
		int tot = 0;
		if (stoMap == null) {
			return tot;
		}
		synchronized (stoMap){
			try{
				for (Storage sto: stoMap.values()){
					tot += sto.changePwd(newpwd);
				}
				System.out.println("\nDBMS password change was ok.");
			}
			catch (Exception ex) {
				System.out.println("\nException when password changing: " + ex.getMessage() + ". Rollback...");
				try{
					for (Storage sto: stoMap.values()){
						if (--tot < 0){
							break;
						}
						sto.changePwd(oldpwd);
					}
				}
				catch (Exception ex2) {
					System.out.println("\nException when rollbacking: " + ex2.getMessage());
				}
			}
		}
		
		
		return tot;
	}
	
	
	/**
	 * Later calls return the existing instance and ignore ctx.
	 */
	public static StorageManager init(ServerContext ctx) throws SQLException{
		if (me == null) {
			SERVER_LOCAL_CONF_DIR = ctx.getConfigPath() + "dbms" + File.separator;
			me = new StorageManager(ctx.getContextPwd());
		}
		return me;
	}
	
	/**
	 * Keys are the prefix constants such as _RECIP; before init, stoMap is null and this call
	 * throws NullPointerException.
	 */
	public static Storage getStorage(String type){
		return stoMap.get(type);
	}
	
}

/*
 * Abstract base for the H2-backed stores; each store exchanges records as String arrays and sets
 * cols to its table's column definitions in its constructor.
 */
package org.mirebex.storage;

import java.sql.SQLException;
import java.util.List;

import org.mirebex.storage.helper.ReqProfile;

public abstract class Storage 
{
	public final static int DEF_MAX_ROWS = 100;
	/**
	 * Each subclass constructor assigns this; getCols returns it.
	 */
	protected String cols;
	
	public abstract long saveRec(String[] recFields, ReqProfile rp);
	public String getCols(){
		return cols;
	}
	public abstract String[] getRec(String key, ReqProfile rp);
	public abstract int updateRecs(String fieldValues, String ids, ReqProfile rp);
	public abstract List<String[]> getRecs(int from, int count, ReqProfile rp);
	public abstract long countRec(ReqProfile rp);
	
	public abstract int delete(String ids, ReqProfile rp);
	public abstract int changePwd(String newpwd) throws SQLException;
	public abstract int countInFields();
}

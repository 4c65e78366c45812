/*
 * Holds a request's caller name and admin and owner flags, with optional where and sort values set
 * after construction.
 */
package org.mirebex.storage.helper;

public class ReqProfile {

	public boolean isAdmin = false;
	public boolean isOwner = false;
	public String username = null;
	public String where = null;

	public String sort = null;

	public ReqProfile(String username, boolean isAdmin, boolean isOwner) {
		this.isAdmin = isAdmin;
		this.username = username;
		this.isOwner = isOwner;
	}
}

/*
 * Lists the states a file transfer can be in, each with a short label returned by toString and a
 * sentence returned by toLongString. Both message classes in this package start every new entry at
 * S.
 */
package org.mirebex.http.client.helper;

public enum MsgStatus {
	I("Idle","the file transfer never started"),W("Working","the file is transferring"),
	S("Suspended","the transfer was suspended"),F("Finished","the file was transferred with success"),
	E("Error","the file was transferred with errors"),X("Exist","the file with this name exist on the server"),
	D("Decrypted","the file was decrypted"),U("Encrypted","the file is encrypted");
	
	String value;
	String longValue;
	MsgStatus(String value,String longValue){
		this.value=value;
		this.longValue=longValue;
	}
	public String toString(){
		 return value;
	}
	public String toLongString(){
		return longValue;
	}
}

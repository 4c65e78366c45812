/*
 * Builds simple arithmetic challenges. createHIP picks two operands and one of three operations,
 * toString renders the question text, and getResult gives the expected answer as a string.
 */
package org.mirebex.http.server;

import java.util.Random;

public class HIP {
	private int value1;
	private int value2;
	private int op;

	public static Random rnd = null;
	
	static {
		rnd = new Random(System.currentTimeMillis());
	}
	public static HIP createHIP(){
		// nextInt(98)+1 gives 1 to 98; for example 7, 9 and op 1 read "7 multiplied by 9 is " with
		// the answer "63", while subtraction can give negative answers.
		return new HIP(rnd.nextInt(98)+1 , rnd.nextInt(98)+1 , rnd.nextInt(3));
	}
	
	public String getResult() {
		if(op==0) return (value1+value2)+"";
		if(op==1) return (value1*value2)+"";
		if(op==2) return (value1-value2)+"";
		return null;		
	}
	
	public HIP(int value1, int value2, int op) {
		super();
		this.value1 = value1;
		this.value2 = value2;
		this.op = op;
	}

	@Override
	public String toString() {
		String opStr = " more ";
		if(op==1) opStr = " multiplied by ";
		if(op==2) opStr = " less ";
		return value1+opStr+value2+" is ";
	}
	
}

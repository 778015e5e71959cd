/*
 * Mutable record of six values with a getter and setter for each; every setter stores its argument
 * unchanged, with no checks, so strings may be null and ints stay zero until set.
 */
package cn.alvarex;

public class TmpMsg {
	/**
	 * These five fields are package-private, so other classes in this package can read and write
	 * them directly, bypassing the accessors.
	 */
	int id;
	String pdustring;
	int memindex;
	int ml;
	String memlocation;
	private String ccid;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public String getPdustring() {
		return pdustring;
	}
	public void setPdustring(String pdustring) {
		this.pdustring = pdustring;
	}
	public int getMemindex() {
		return memindex;
	}
	public void setMemindex(int memindex) {
		this.memindex = memindex;
	}
	public int getMl() {
		return ml;
	}
	public void setMl(int ml) {
		this.ml = ml;
	}
	public String getMemlocation() {
		return memlocation;
	}
	public void setMemlocation(String memlocation) {
		this.memlocation = memlocation;
	}
	public String getCCID() {
		return ccid;
	}
	/**
	 * The accessor pair is named CCID while the field is ccid, so bean tools see the property as
	 * CCID.
	 */
	public void setCCID(String CCID) {
		this.ccid = CCID;
	}

}

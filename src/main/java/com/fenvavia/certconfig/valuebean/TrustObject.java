/*
 * Holds one trust-chain entry's id, name and uniqIdOid, set once by the constructor and then only
 * read back; there are no setters.
 */
package com.fenvavia.certconfig.valuebean;

/**
 * 信任链对象
 */
public class TrustObject{

	private String id;
	private String name;
	private String uniqIdOid;

	public TrustObject(String id, String name, String uniqIdOid){
		this.id = id;
		this.name = name;
		this.uniqIdOid = uniqIdOid;
	}

	public String getId(){
		return id;
	}

	public String getName(){
		return name;
	}

	public String getUniqIdOid(){
		return uniqIdOid;
	}
}

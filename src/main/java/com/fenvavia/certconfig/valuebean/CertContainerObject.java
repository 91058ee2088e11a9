/*
 * Mutable bean describing one certificate container; it is built with the default constructor and
 * filled through setters, so each string field reads null and available reads false until set.
 * Getters return exactly the value last stored, with no checking or conversion.
 */
package com.fenvavia.certconfig.valuebean;

/**
 * 证书容器对象
 */
public class CertContainerObject{

	private String id;
	private String uniqId;
	private String uniqIdOid;
	private String subjectName;
	private String deptName;
	private String issueName;
	/**
	 * A primitive, so unlike the string fields it is never null and starts as false.
	 */
	private boolean available;
	private String tradeType;
	private String devType;
	private String caType;
	/**
	 * Kept as a plain String and handed back unchanged by getPassword; this class applies no
	 * encoding.
	 */
	private String password;
	private String keyType;
	/**
	 * Independent of exchKeySn: each has its own setter, so setting one leaves the other as it
	 * was.
	 */
	private String signKeySn;
	private String exchKeySn;

	public String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
	}

	public String getUniqId(){
		return uniqId;
	}

	public void setUniqId(String uniqId){
		this.uniqId = uniqId;
	}

	public String getUniqIdOid(){
		return uniqIdOid;
	}

	public void setUniqIdOid(String uniqIdOid){
		this.uniqIdOid = uniqIdOid;
	}

	public String getSubjectName(){
		return subjectName;
	}

	public void setSubjectName(String subjectName){
		this.subjectName = subjectName;
	}

	public String getDeptName(){
		return deptName;
	}

	public void setDeptName(String deptName){
		this.deptName = deptName;
	}

	public String getIssueName(){
		return issueName;
	}

	public void setIssueName(String issueName){
		this.issueName = issueName;
	}

	public boolean isAvailable(){
		return available;
	}

	public void setAvailable(boolean available){
		this.available = available;
	}

	public String getTradeType(){
		return tradeType;
	}

	public void setTradeType(String tradeType){
		this.tradeType = tradeType;
	}

	public String getDevType(){
		return devType;
	}

	public void setDevType(String devType){
		this.devType = devType;
	}

	public String getCaType(){
		return caType;
	}

	public void setCaType(String caType){
		this.caType = caType;
	}

	public String getPassword(){
		return password;
	}

	public void setPassword(String password){
		this.password = password;
	}

	public String getKeyType(){
		return keyType;
	}

	public void setKeyType(String keyType){
		this.keyType = keyType;
	}

	public String getSignKeySn(){
		return signKeySn;
	}

	public void setSignKeySn(String signKeySn){
		this.signKeySn = signKeySn;
	}

	public String getExchKeySn(){
		return exchKeySn;
	}

	public void setExchKeySn(String exchKeySn){
		this.exchKeySn = exchKeySn;
	}
}

/*
 * Holds one device entry whose id, device name, provider name and DLL name are fixed by the
 * constructor in that order; there are no setters, only getters.
 */
package com.fenvavia.certconfig.valuebean;

/**
 * 证书设备对象
 */
public class DeviceObject{

	private String id;
	private String deviceName;
	private String providerName;
	private String dllName;

	/**
	 * Arguments are stored without null checks, so a null passed here comes back from the matching
	 * getter.
	 */
	public DeviceObject(String id, String deviceName, String providerName, String dllName){
		this.id = id;
		this.deviceName = deviceName;
		this.providerName = providerName;
		this.dllName = dllName;
	}

	public String getId(){
		return id;
	}

	public String getDeviceName(){
		return deviceName;
	}

	public String getProviderName(){
		return providerName;
	}

	public String getDllName(){
		return dllName;
	}
}

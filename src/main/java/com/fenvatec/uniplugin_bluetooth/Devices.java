package com.fenvatec.uniplugin_bluetooth;

/**
 * One device found by discovery, as getDevices and getBindDevice hand it to JS.
 */
public class Devices {

	private String devname;
	private String address;

	public String getDevname() {
		return devname;
	}

	public void setDevname(String devname) {
		this.devname = devname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}

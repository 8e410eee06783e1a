/*
 * Immutable value holding one beacon reading, the address and RSSI as given to the constructor.
 */
package com.valrorio.meridian.location;

/**
 * A BLE beacon heard by the device: its address and signal strength.
 */
public class Beacon {

	private final String address;
	private final int rssi;

	public Beacon(String address, int rssi) {
		this.address = address;
		this.rssi = rssi;
	}

	public String getAddress() {
		return address;
	}

	public int getRssi() {
		return rssi;
	}
}

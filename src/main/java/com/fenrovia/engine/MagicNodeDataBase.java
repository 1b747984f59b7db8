/*
 * Holds one node's fixed settings: model, antenna values, MAC, and a serial taken from the MAC.
 * MagicNode reads channelCount, model and macAddress from it.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class MagicNodeDataBase {

	final static int TYPE_S01 = 1;
	final static int TYPE_P01 = 2;

	final static String[] MODEL_NAMES = { "MN-S01", "MN-P01" };

	List<LocationRegion> regions;

	final long serial;
	final String macAddress;
	final int model;
	final byte channelCount;
	final double antennaHeight;
	final double tilt;
	final double gain;
	final float txPower;

	MagicNodeDataBase(int m, double height, double t, String macAddr,
			float txP, float antennaGain) {
		regions = new ArrayList<LocationRegion>();
		// Reads the hex digits at positions 9-10, 12-13 and 15-16, the last three octets of a
		// colon-separated MAC, as one 24-bit number, so octets AB, CD, EF give 0xABCDEF. A shorter
		// string or a non-hex digit throws.
		serial = Byte.parseByte(macAddr.substring(16, 17), 16)
				+ Byte.parseByte(macAddr.substring(15, 16), 16) * 16
				+ Byte.parseByte(macAddr.substring(13, 14), 16) * 256
				+ Byte.parseByte(macAddr.substring(12, 13), 16) * 4096
				+ Byte.parseByte(macAddr.substring(10, 11), 16) * 65536
				+ Byte.parseByte(macAddr.substring(9, 10), 16) * 1048576;
		macAddress = macAddr;
		model = m;
		// Only the P01 model has seven channels; S01 and any unknown model get one.
		if (model == TYPE_S01) {
			channelCount = 1;
		} else if (model == TYPE_P01) {
			channelCount = 7;
		} else {
			channelCount = 1;
		}
		antennaHeight = height;
		tilt = t;
		gain = antennaGain;
		txPower = txP;
	}
}

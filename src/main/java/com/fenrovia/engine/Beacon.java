package com.fenrovia.engine;

import java.util.Comparator;

/**
 * A WiFi access point or BLE beacon: as heard in a scan, as listed for a floor (btaplist.xml),
 * or as placed in the building's beacon file (BuildingDataBase.parseBeacon).
 */
class Beacon implements Cloneable {
	// 1 WiFi, 2 BLE, 3 both
	int beaconType;

	/**
	 * An id of 0 means the beacon has no BLE side; such beacons are left out of the building's
	 * fingerprint beacon list.
	 */
	long idBTLE;
	String macBTLE;
	String nameBTLE;
	int powBTLE;

	long idWiFi;
	String macWiFi;
	String ssidWiFi;
	int powWiFi;

	// strength heard in the live scan, and strength recorded when the floor was surveyed
	double rssi;
	double maxHoldPwd;
	long timestamp;
	long interval;

	double longitude;
	double latitude;
	MapDataBase mapDataBase;

	IBeacon iBeacon;
	String store_link;
	String push_link;
	String push_name;

	/**
	 * The 48-bit MAC address as a number, the form of the ids in the building files.
	 */
	static long addressToId(String mac) {
		return WiFiAP.macToLong(mac);
	}

	@Override
	public Beacon clone() {
		try {
			// A shallow copy: the clone shares iBeacon and mapDataBase with this beacon.
			return (Beacon) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	static class IBeacon {
		final String prefix;
		final String uuid;
		final String major;
		final String minor;
		final int txPower;

		IBeacon(String prefix, String uuid, String major, String minor, int txPower) {
			this.prefix = prefix;
			this.uuid = uuid;
			this.major = major;
			this.minor = minor;
			this.txPower = txPower;
		}
	}

	static class ComparatorBeaconBTLEById implements Comparator<Beacon> {
		@Override
		public int compare(Beacon left, Beacon right) {
			// This is the order the binary search of the building's fingerprint beacons relies on.
			return Long.compare(left.idBTLE, right.idBTLE);
		}
	}

	static class ComparatorBeaconWiFiById implements Comparator<Beacon> {
		@Override
		public int compare(Beacon left, Beacon right) {
			return Long.compare(left.idWiFi, right.idWiFi);
		}
	}
}

/*
 * Stores one position's radio fingerprint (parallel lists of WiFi access points and beacons with
 * their signal strengths) and scores how closely a live scan matches it. buildFingerPrint averages
 * several WiFi samples into a list sorted strongest first, then derives virtual entries from APs
 * listed in the static locationManager's magic-node database, plus an extra list holding the other
 * APs. buildBtleFingerPrint sorts and trims one beacon scan the same way. Each compare method
 * takes a scanned AP or beacon found in both lists as a reference and returns the root mean square
 * of how the other shared signals differ relative to it, so a constant offset between devices
 * cancels out. Results come back as FingerPrintInfo objects, which sort smallest diff first, with
 * diff Double.MAX_VALUE when nothing could be compared.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GeoFingerPrint {

	static final int WIFI_MODE=0, BEACON_MODE = 1;
	
	/**
	 * Shared by every instance and by PatternPrintInfo; it must be assigned before
	 * buildFingerPrint, generateVirtualAPs, checkInCenterDifference or recognition run, since they
	 * read its magic-node list or its distance function.
	 */
	static SAILSLocationManager locationManager ;
	/**
	 * While no reference AP has been found, the inner search stops once the stored index passes
	 * this, so stored entries 0 to 5 (six of them) are tried.
	 */
	static private int maxWifiSearch = 5;
	/**
	 * The same bound for beacons: stored entries 0 to 12 (thirteen of them) are tried before a
	 * reference is found.
	 */
	static private int maxBeaconSearch = 12;
	
	/**
	 * Parallel to wifiRssi by index; buildFingerPrint appends entries strongest first, so index 0
	 * is the AP the WiFi compare methods look for near the start of a scan.
	 */
	List<WiFiAP> wifiAPs;
	List<Double> wifiRssi;
	/**
	 * Parallel to beaconRssi and strongest first after buildBtleFingerPrint; index 0 is checked
	 * against the start of a scan.
	 */
	List<Beacon> beacons;
	List<Double> beaconRssi;
	/**
	 * Filled by generateVirtualAPs with three entries per chosen magic node, each labelled by a
	 * reading level number in place of a network name.
	 */
	List<WiFiAP> virtualWifiAPs;
	List<Double> virtualRssi;
	/**
	 * Stored APs whose MAC is not in the magic-node database, followed by the virtual entries;
	 * compared by extraWifiCompare.
	 */
	List<WiFiAP> extraWifiAPs;
	List<Double> extraRssi;
    double longitude;
 	double latitude;
 	int sampleCount;
 	int mode;
 	/**
 	 * Set by the build methods to the given distance minus the signal offset.
 	 */
 	double adjustedDistance;
 	double signalOffset;
 	boolean valid;
	
	GeoFingerPrint(double in_longitude, double in_latitude)	{
		wifiAPs = new ArrayList<WiFiAP>();
		wifiRssi = new ArrayList<Double>();
		beacons = new ArrayList<Beacon>();
		beaconRssi = new ArrayList<Double>();
		virtualWifiAPs = new ArrayList<WiFiAP>();
		virtualRssi = new ArrayList<Double>();
		extraWifiAPs = new ArrayList<WiFiAP>();
		extraRssi = new ArrayList<Double>();
		longitude = in_longitude;
		latitude = in_latitude;
	}
	
	// Maps an RSSI in [-110, -10] to a linear weight in 0.625 dB steps; outside that range the weight is Double.MAX_VALUE.
	double rssiToWeight(double rssi)
	{
		double result = Double.MAX_VALUE;
		
		// Each 0.625 dB band adds 1.25 to the weight: -110 gives 10, -60 gives 108.75 and -10
		// gives 208.75.
		if (rssi>=-110.0&&rssi<=-109.375) result = 10.0;
		else if (rssi>-109.375&&rssi<=-108.75) result = 11.25;
		else if (rssi>-108.75&&rssi<=-108.125) result = 12.5;
		else if (rssi>-108.125&&rssi<=-107.5) result = 13.75;
		else if (rssi>-107.5&&rssi<=-106.875) result = 15.0;
		else if (rssi>-106.875&&rssi<=-106.25) result = 16.25;
		else if (rssi>-106.25&&rssi<=-105.625) result = 17.5;
		else if (rssi>-105.625&&rssi<=-105.0) result = 18.75;
		else if (rssi>-105.0&&rssi<=-104.375) result = 20.0;
		else if (rssi>-104.375&&rssi<=-103.75) result = 21.25;
		else if (rssi>-103.75&&rssi<=-103.125) result = 22.5;
		else if (rssi>-103.125&&rssi<=-102.5) result = 23.75;
		else if (rssi>-102.5&&rssi<=-101.875) result = 25.0;
		else if (rssi>-101.875&&rssi<=-101.25) result = 26.25;
		else if (rssi>-101.25&&rssi<=-100.625) result = 27.5;
		else if (rssi>-100.625&&rssi<=-100.0) result = 28.75;
		else if (rssi>-100.0&&rssi<=-99.375) result = 30.0;
		else if (rssi>-99.375&&rssi<=-98.75) result = 31.25;
		else if (rssi>-98.75&&rssi<=-98.125) result = 32.5;
		else if (rssi>-98.125&&rssi<=-97.5) result = 33.75;
		else if (rssi>-97.5&&rssi<=-96.875) result = 35.0;
		else if (rssi>-96.875&&rssi<=-96.25) result = 36.25;
		else if (rssi>-96.25&&rssi<=-95.625) result = 37.5;
		else if (rssi>-95.625&&rssi<=-95.0) result = 38.75;
		else if (rssi>-95.0&&rssi<=-94.375) result = 40.0;
		else if (rssi>-94.375&&rssi<=-93.75) result = 41.25;
		else if (rssi>-93.75&&rssi<=-93.125) result = 42.5;
		else if (rssi>-93.125&&rssi<=-92.5) result = 43.75;
		else if (rssi>-92.5&&rssi<=-91.875) result = 45.0;
		else if (rssi>-91.875&&rssi<=-91.25) result = 46.25;
		else if (rssi>-91.25&&rssi<=-90.625) result = 47.5;
		else if (rssi>-90.625&&rssi<=-90.0) result = 48.75;
		else if (rssi>-90.0&&rssi<=-89.375) result = 50.0;
		else if (rssi>-89.375&&rssi<=-88.75) result = 51.25;
		else if (rssi>-88.75&&rssi<=-88.125) result = 52.5;
		else if (rssi>-88.125&&rssi<=-87.5) result = 53.75;
		else if (rssi>-87.5&&rssi<=-86.875) result = 55.0;
		else if (rssi>-86.875&&rssi<=-86.25) result = 56.25;
		else if (rssi>-86.25&&rssi<=-85.625) result = 57.5;
		else if (rssi>-85.625&&rssi<=-85.0) result = 58.75;
		else if (rssi>-85.0&&rssi<=-84.375) result = 60.0;
		else if (rssi>-84.375&&rssi<=-83.75) result = 61.25;
		else if (rssi>-83.75&&rssi<=-83.125) result = 62.5;
		else if (rssi>-83.125&&rssi<=-82.5) result = 63.75;
		else if (rssi>-82.5&&rssi<=-81.875) result = 65.0;
		else if (rssi>-81.875&&rssi<=-81.25) result = 66.25;
		else if (rssi>-81.25&&rssi<=-80.625) result = 67.5;
		else if (rssi>-80.625&&rssi<=-80.0) result = 68.75;
		else if (rssi>-80.0&&rssi<=-79.375) result = 70.0;
		else if (rssi>-79.375&&rssi<=-78.75) result = 71.25;
		else if (rssi>-78.75&&rssi<=-78.125) result = 72.5;
		else if (rssi>-78.125&&rssi<=-77.5) result = 73.75;
		else if (rssi>-77.5&&rssi<=-76.875) result = 75.0;
		else if (rssi>-76.875&&rssi<=-76.25) result = 76.25;
		else if (rssi>-76.25&&rssi<=-75.625) result = 77.5;
		else if (rssi>-75.625&&rssi<=-75.0) result = 78.75;
		else if (rssi>-75.0&&rssi<=-74.375) result = 80.0;
		else if (rssi>-74.375&&rssi<=-73.75) result = 81.25;
		else if (rssi>-73.75&&rssi<=-73.125) result = 82.5;
		else if (rssi>-73.125&&rssi<=-72.5) result = 83.75;
		else if (rssi>-72.5&&rssi<=-71.875) result = 85.0;
		else if (rssi>-71.875&&rssi<=-71.25) result = 86.25;
		else if (rssi>-71.25&&rssi<=-70.625) result = 87.5;
		else if (rssi>-70.625&&rssi<=-70.0) result = 88.75;
		else if (rssi>-70.0&&rssi<=-69.375) result = 90.0;
		else if (rssi>-69.375&&rssi<=-68.75) result = 91.25;
		else if (rssi>-68.75&&rssi<=-68.125) result = 92.5;
		else if (rssi>-68.125&&rssi<=-67.5) result = 93.75;
		else if (rssi>-67.5&&rssi<=-66.875) result = 95.0;
		else if (rssi>-66.875&&rssi<=-66.25) result = 96.25;
		else if (rssi>-66.25&&rssi<=-65.625) result = 97.5;
		else if (rssi>-65.625&&rssi<=-65.0) result = 98.75;
		else if (rssi>-65.0&&rssi<=-64.375) result = 100.0;
		else if (rssi>-64.375&&rssi<=-63.75) result = 101.25;
		else if (rssi>-63.75&&rssi<=-63.125) result = 102.5;
		else if (rssi>-63.125&&rssi<=-62.5) result = 103.75;
		else if (rssi>-62.5&&rssi<=-61.875) result = 105.0;
		else if (rssi>-61.875&&rssi<=-61.25) result = 106.25;
		else if (rssi>-61.25&&rssi<=-60.625) result = 107.5;
		else if (rssi>-60.625&&rssi<=-60.0) result = 108.75;
		else if (rssi>-60.0&&rssi<=-59.375) result = 110.0;
		else if (rssi>-59.375&&rssi<=-58.75) result = 111.25;
		else if (rssi>-58.75&&rssi<=-58.125) result = 112.5;
		else if (rssi>-58.125&&rssi<=-57.5) result = 113.75;
		else if (rssi>-57.5&&rssi<=-56.875) result = 115.0;
		else if (rssi>-56.875&&rssi<=-56.25) result = 116.25;
		else if (rssi>-56.25&&rssi<=-55.625) result = 117.5;
		else if (rssi>-55.625&&rssi<=-55.0) result = 118.75;
		else if (rssi>-55.0&&rssi<=-54.375) result = 120.0;
		else if (rssi>-54.375&&rssi<=-53.75) result = 121.25;
		else if (rssi>-53.75&&rssi<=-53.125) result = 122.5;
		else if (rssi>-53.125&&rssi<=-52.5) result = 123.75;
		else if (rssi>-52.5&&rssi<=-51.875) result = 125.0;
		else if (rssi>-51.875&&rssi<=-51.25) result = 126.25;
		else if (rssi>-51.25&&rssi<=-50.625) result = 127.5;
		else if (rssi>-50.625&&rssi<=-50.0) result = 128.75;
		else if (rssi>-50.0&&rssi<=-49.375) result = 130.0;
		else if (rssi>-49.375&&rssi<=-48.75) result = 131.25;
		else if (rssi>-48.75&&rssi<=-48.125) result = 132.5;
		else if (rssi>-48.125&&rssi<=-47.5) result = 133.75;
		else if (rssi>-47.5&&rssi<=-46.875) result = 135.0;
		else if (rssi>-46.875&&rssi<=-46.25) result = 136.25;
		else if (rssi>-46.25&&rssi<=-45.625) result = 137.5;
		else if (rssi>-45.625&&rssi<=-45.0) result = 138.75;
		else if (rssi>-45.0&&rssi<=-44.375) result = 140.0;
		else if (rssi>-44.375&&rssi<=-43.75) result = 141.25;
		else if (rssi>-43.75&&rssi<=-43.125) result = 142.5;
		else if (rssi>-43.125&&rssi<=-42.5) result = 143.75;
		else if (rssi>-42.5&&rssi<=-41.875) result = 145.0;
		else if (rssi>-41.875&&rssi<=-41.25) result = 146.25;
		else if (rssi>-41.25&&rssi<=-40.625) result = 147.5;
		else if (rssi>-40.625&&rssi<=-40.0) result = 148.75;
		else if (rssi>-40.0&&rssi<=-39.375) result = 150.0;
		else if (rssi>-39.375&&rssi<=-38.75) result = 151.25;
		else if (rssi>-38.75&&rssi<=-38.125) result = 152.5;
		else if (rssi>-38.125&&rssi<=-37.5) result = 153.75;
		else if (rssi>-37.5&&rssi<=-36.875) result = 155.0;
		else if (rssi>-36.875&&rssi<=-36.25) result = 156.25;
		else if (rssi>-36.25&&rssi<=-35.625) result = 157.5;
		else if (rssi>-35.625&&rssi<=-35.0) result = 158.75;
		else if (rssi>-35.0&&rssi<=-34.375) result = 160.0;
		else if (rssi>-34.375&&rssi<=-33.75) result = 161.25;
		else if (rssi>-33.75&&rssi<=-33.125) result = 162.5;
		else if (rssi>-33.125&&rssi<=-32.5) result = 163.75;
		else if (rssi>-32.5&&rssi<=-31.875) result = 165.0;
		else if (rssi>-31.875&&rssi<=-31.25) result = 166.25;
		else if (rssi>-31.25&&rssi<=-30.625) result = 167.5;
		else if (rssi>-30.625&&rssi<=-30.0) result = 168.75;
		else if (rssi>-30.0&&rssi<=-29.375) result = 170.0;
		else if (rssi>-29.375&&rssi<=-28.75) result = 171.25;
		else if (rssi>-28.75&&rssi<=-28.125) result = 172.5;
		else if (rssi>-28.125&&rssi<=-27.5) result = 173.75;
		else if (rssi>-27.5&&rssi<=-26.875) result = 175.0;
		else if (rssi>-26.875&&rssi<=-26.25) result = 176.25;
		else if (rssi>-26.25&&rssi<=-25.625) result = 177.5;
		else if (rssi>-25.625&&rssi<=-25.0) result = 178.75;
		else if (rssi>-25.0&&rssi<=-24.375) result = 180.0;
		else if (rssi>-24.375&&rssi<=-23.75) result = 181.25;
		else if (rssi>-23.75&&rssi<=-23.125) result = 182.5;
		else if (rssi>-23.125&&rssi<=-22.5) result = 183.75;
		else if (rssi>-22.5&&rssi<=-21.875) result = 185.0;
		else if (rssi>-21.875&&rssi<=-21.25) result = 186.25;
		else if (rssi>-21.25&&rssi<=-20.625) result = 187.5;
		else if (rssi>-20.625&&rssi<=-20.0) result = 188.75;
		else if (rssi>-20.0&&rssi<=-19.375) result = 190.0;
		else if (rssi>-19.375&&rssi<=-18.75) result = 191.25;
		else if (rssi>-18.75&&rssi<=-18.125) result = 192.5;
		else if (rssi>-18.125&&rssi<=-17.5) result = 193.75;
		else if (rssi>-17.5&&rssi<=-16.875) result = 195.0;
		else if (rssi>-16.875&&rssi<=-16.25) result = 196.25;
		else if (rssi>-16.25&&rssi<=-15.625) result = 197.5;
		else if (rssi>-15.625&&rssi<=-15.0) result = 198.75;
		else if (rssi>-15.0&&rssi<=-14.375) result = 200.0;
		else if (rssi>-14.375&&rssi<=-13.75) result = 201.25;
		else if (rssi>-13.75&&rssi<=-13.125) result = 202.5;
		else if (rssi>-13.125&&rssi<=-12.5) result = 203.75;
		else if (rssi>-12.5&&rssi<=-11.875) result = 205.0;
		else if (rssi>-11.875&&rssi<=-11.25) result = 206.25;
		else if (rssi>-11.25&&rssi<=-10.625) result = 207.5;
		else if (rssi>-10.625&&rssi<=-10.0) result = 208.75;

		return result;
	}
	
	/**
	 * Scores a scan against the stored WiFi list. The first scanned AP must match one of the first
	 * six stored APs and becomes the reference. Each later scanned AP found in the stored list
	 * adds the square of how its strength relative to the reference differs from the stored
	 * relative strength, and the result is the root mean square, so a device reading every AP 5 dB
	 * weaker scores 0. Example: reference -50 scanned and -55 stored, another AP -60 and -62 adds
	 * (10 - 7)² = 9; a second AP at -70 and -75 adds 0, so the diff is sqrt(9/2) ≈ 2.12.
	 */
	FingerPrintInfo wifiFingerPrintCompare(List<WiFiAP> in_wiFiAPs, List<Double> in_wifiRssi)
	{
		double result=0.0;		
		FingerPrintInfo fpi;
		int agreeCount=0;
		int searchCount=0;
		boolean firstDetermine=true;
		boolean freeSearch = true;
		double inRssi=-(Double.MAX_VALUE);double standardRssi=-(Double.MAX_VALUE);
		int denominator = 0; 
		if (wifiAPs.size()!=0) {
			// The strongest stored AP must appear among the first three scanned APs.
			for (WiFiAP inAP:in_wiFiAPs)	{
				// A scan with fewer than three APs can end this loop without any match and still
				// pass the check below.
				if (inAP.mac==this.wifiAPs.get(0).mac&&inAP.ssid.equals(this.wifiAPs.get(0).ssid))	break;
				searchCount++;
				if (searchCount==3) break;
			}
			// Rejected scans carry position (0, 0) and diff Double.MAX_VALUE, so they sort after
			// any scored result.
			if (searchCount==3)	{
				fpi = new FingerPrintInfo(0.0, 0.0, 0, Double.MAX_VALUE);
				fpi.matchCount = 0;
				return fpi;				
			}
			int inIndex=0, standardIndex=0;
			for (WiFiAP inAP:in_wiFiAPs)	{
				standardIndex = 0;
				for (WiFiAP standardAP:this.wifiAPs)	{
					if (inAP.mac==standardAP.mac&&inAP.ssid.equals(standardAP.ssid))	{
						// The first shared AP only fixes the reference strengths; it adds nothing
						// to the sum or the counts.
						if (firstDetermine)	{
							inRssi = in_wifiRssi.get(inIndex);
							standardRssi = this.wifiRssi.get(standardIndex);
							firstDetermine =false;
							freeSearch = false;
						}
						else	{
							result+=Math.pow((inRssi-in_wifiRssi.get(inIndex)-(standardRssi-this.wifiRssi.get(standardIndex))), 2);
							denominator++;
							// Only pairs where both readings are above -100 count as agreeing,
							// while matchCount receives every pair.
							if (in_wifiRssi.get(inIndex)>-100&&this.wifiRssi.get(standardIndex)>-100)	agreeCount++;
						}
						break;
					}
					standardIndex++;
					// Until the reference AP is found, only a limited number of stored APs is searched.
					if (standardIndex>maxWifiSearch&&freeSearch==true) break;
				}
				inIndex++;
				// If the first scanned AP was not found, the scan is abandoned here, so the
				// reference is always the first scanned AP.
				if (firstDetermine) break;
			}	
			// With fewer than two shared APs there is no pair to compare and the diff is
			// Double.MAX_VALUE, though this fingerprint's real position is still returned.
			if (denominator==0) result = Double.MAX_VALUE;
			else result = Math.pow(result/denominator, (double) 1/2);			
		}
		else	{
			// An empty stored list gives the same rejected result as a failed prefilter.
			fpi = new FingerPrintInfo(0.0, 0.0, 0, Double.MAX_VALUE);
			fpi.matchCount = 0;
			return fpi;
		}
		fpi = new FingerPrintInfo(this.longitude, this.latitude, agreeCount, result);
		fpi.matchCount = denominator;
		return fpi;
	}
	
	/**
	 * Merges several WiFi samples into gfp. Every AP seen in any sample gets the mean of its
	 * readings over only the samples that contain it, matched by ssid and mac, and gfp's lists
	 * receive these means strongest first. Example: an AP read at -60 and -70 in two of three
	 * samples is stored at -65. It then sets gfp's distance fields and builds the virtual and
	 * extra lists.
	 */
	GeoFingerPrint buildFingerPrint(GeoFingerPrint gfp, List<GeoFingerPrint> tempFPs, double realDistance, float offset, boolean in_valid)	{
		
		List<TempGFP> tempGFPs = new ArrayList<TempGFP>();
		List<WiFiAP> tempWiFiAPs = new ArrayList<WiFiAP> ();
		// The set merges APs across samples by WiFiAP's own equality and has no defined iteration
		// order; the sort below fixes the final order.
		Set<WiFiAP> tempSet = new HashSet<WiFiAP>();
		for (GeoFingerPrint tempFP:tempFPs)	{
			tempSet.addAll(tempFP.wifiAPs);
		}
		tempWiFiAPs.addAll(tempSet);
		int apCount = tempWiFiAPs.size();
		for (int i=0;i<apCount;i++)	{
			double avgRSSI = 0.0; int collectCount=0; int RSSIindex;
			for (GeoFingerPrint tempFP:tempFPs)	{
				RSSIindex = 0;
				for (WiFiAP ap:tempFP.wifiAPs)	{
					if (tempWiFiAPs.get(i).ssid.equals(ap.ssid)&&tempWiFiAPs.get(i).mac==ap.mac)	{
						avgRSSI+=tempFP.wifiRssi.get(RSSIindex);
						collectCount++;
						break;
					}
					RSSIindex++;
				}
			}
			// An AP with no reading matched by ssid and mac is left out.
			if (collectCount!=0) {
				tempGFPs.add(new TempGFP(tempWiFiAPs.get(i), avgRSSI/collectCount));
			}
		}
		// Sorting TempGFP pairs keeps each AP with its mean while ordering by descending strength.
		Collections.sort(tempGFPs);
		for (TempGFP tempAP:tempGFPs)
		{
			gfp.wifiAPs.add(tempAP.ap);
			gfp.wifiRssi.add(tempAP.rssi);
		}
		gfp.adjustedDistance = realDistance - offset;
		gfp.signalOffset = offset;
		gfp.valid = in_valid;
		
		// The virtual and extra lists written from here on are this object's, and the loop below
		// walks this object's wifiAPs and wifiRssi, which are gfp's only when gfp is this object.
		boolean virtualGenerateResult = generateVirtualAPs(gfp.wifiAPs, gfp.wifiRssi);
		int i=0;
		for (WiFiAP gfpap:wifiAPs) {
			boolean containFlag = false;
			// containFlag only ever turns true, so it ends true if any database entry has this
			// MAC.
			for (MagicNodeDataBase magicNodeDataBase:locationManager.magicNodeDataBaseList) {
				containFlag = (gfpap.mac == WiFiAP.macToLong(magicNodeDataBase.macAddress))?true:containFlag;
			}
			if (containFlag==false) {
				extraWifiAPs.add(gfpap);
				extraRssi.add(wifiRssi.get(i));
			}
			i++;
		}
		// Virtual entries are added only when generateVirtualAPs found at least two magic nodes,
		// and they go after the non-magic APs.
		if (virtualGenerateResult) {
			for (int j=0;j<virtualWifiAPs.size();j++) {
				extraWifiAPs.add(virtualWifiAPs.get(j));
				extraRssi.add(virtualRssi.get(j));
			}
		}
			
		return gfp;
	}
	
	/**
	 * Fills this object's beacon lists from one scan, strongest first, and returns this object.
	 * The strongest beacon is always kept; each later one is kept while fewer than 50 are stored
	 * or while it is within 20 dB of the strongest. Example: with the strongest at -60, the 51st
	 * beacon is kept at -75 but dropped at -80, and since the list is sorted, every beacon after a
	 * dropped one is dropped too. An empty scan leaves the lists empty but still sets the distance
	 * fields.
	 */
	GeoFingerPrint buildBtleFingerPrint(List<Satellite> tempFP, double realDistance, float offSet, boolean in_valid) {
		List<TempBTLEGFP> tempBTLEGFPs = new ArrayList<TempBTLEGFP>();
		for (Satellite tempSatellite:tempFP) {
			tempBTLEGFPs.add(new TempBTLEGFP(tempSatellite.mBP, tempSatellite.getRSSI()));
		}
		Collections.sort(tempBTLEGFPs);
		
		int index=0;
		// Replaced by the first beacon's strength before any comparison reads it.
		double maxRssi = -1023.0;
		for (TempBTLEGFP tempBTLEGFP:tempBTLEGFPs)	{
			if (index==0)	{
				beacons.add(tempBTLEGFP.beacon);
				beaconRssi.add(tempBTLEGFP.rssi);
				maxRssi = tempBTLEGFP.rssi;
			}
			else	{
				if (maxRssi - tempBTLEGFP.rssi < 20 || beaconRssi.size()<50)	{
					beacons.add(tempBTLEGFP.beacon);
					beaconRssi.add(tempBTLEGFP.rssi);					
				}
			}
			index++;
		}
		this.adjustedDistance = realDistance -offSet;
		this.signalOffset = offSet;
		this.valid = in_valid;
		return this;
	}
	
	/**
	 * Scores a scan against the virtual entries by the same relative-strength root mean square,
	 * but with no prefilter and no search limit. The reference is the first scanned entry found
	 * anywhere in virtualWifiAPs, and agreement needs both readings above -90. A scanned entry
	 * matches only if it has the same MAC and the same level-number string as its ssid.
	 */
	FingerPrintInfo virtualWifiCompare(List<WiFiAP> in_wiFiAPs, List<Double> in_wifiRssi)
	{
		double result=0.0;
		int agreeCount=0;
		int inIndex = 0;
		int denominator = 0;
		boolean firstDetermine=true;
		double inRssi=-(Double.MAX_VALUE);double standardRssi=-(Double.MAX_VALUE);
		for (WiFiAP inAP:in_wiFiAPs)	{
			int standardIndex = 0;
			for (WiFiAP standardAP:this.virtualWifiAPs)	{
				if (inAP.mac==standardAP.mac&&inAP.ssid.equals(standardAP.ssid))	{
					if (firstDetermine)	{
						inRssi = in_wifiRssi.get(inIndex);
						standardRssi = this.virtualRssi.get(standardIndex);
						firstDetermine =false;
					}
					else	{
						result+=Math.pow((inRssi-in_wifiRssi.get(inIndex)-(standardRssi-this.virtualRssi.get(standardIndex))), 2);
						denominator++;
						if (in_wifiRssi.get(inIndex)>-90&&this.virtualRssi.get(standardIndex)>-90)	agreeCount++;
					}
					break;
				}
				standardIndex++;
			}
			inIndex++;
		}	
		// As in the WiFi compare, fewer than two shared entries give diff Double.MAX_VALUE while
		// lon and lat stay this fingerprint's.
		if (denominator==0) result = Double.MAX_VALUE;
		else result = Math.pow(result/denominator, (double) 1/2);			

		FingerPrintInfo fpi = new FingerPrintInfo(this.longitude, this.latitude, agreeCount, result);
		fpi.matchCount = denominator;
		return fpi;
	}
	
	/**
	 * Same scoring as virtualWifiCompare, applied to the extra lists, so plain non-magic APs and
	 * virtual entries can both match.
	 */
	FingerPrintInfo extraWifiCompare(List<WiFiAP> in_wiFiAPs, List<Double> in_wifiRssi)
	{
		double result=0.0;
		int agreeCount=0;
		int inIndex = 0;
		int denominator = 0;
		boolean firstDetermine=true;
		double inRssi=-(Double.MAX_VALUE);double standardRssi=-(Double.MAX_VALUE);
		for (WiFiAP inAP:in_wiFiAPs)	{
			int standardIndex = 0;
			for (WiFiAP standardAP:this.extraWifiAPs)	{
				if (inAP.mac==standardAP.mac&&inAP.ssid.equals(standardAP.ssid))	{
					if (firstDetermine)	{
						inRssi = in_wifiRssi.get(inIndex);
						standardRssi = this.extraRssi.get(standardIndex);
						firstDetermine =false;
					}
					else	{
						result+=Math.pow((inRssi-in_wifiRssi.get(inIndex)-(standardRssi-this.extraRssi.get(standardIndex))), 2);
						denominator++;
						if (in_wifiRssi.get(inIndex)>-90&&this.extraRssi.get(standardIndex)>-90)	agreeCount++;
					}
					break;
				}
				standardIndex++;
			}
			inIndex++;
		}	
		if (denominator==0) result = Double.MAX_VALUE;
		else result = Math.pow(result/denominator, (double) 1/2);			
		
		FingerPrintInfo fpi = new FingerPrintInfo(this.longitude, this.latitude, agreeCount, result);
		fpi.matchCount = denominator;
		return fpi;
	}
	
	/**
	 * Groups the given APs by MAC into MagicNode objects, one for each MAC found in
	 * locationManager's magic-node database, and feeds each matching reading and ssid into its
	 * node through addReading. With at least two nodes it takes the two highest by accuracy and
	 * appends three virtual entries for each to this object's virtual lists. These lists are not
	 * cleared here, so each call adds to what earlier calls left. Returns true only when those
	 * entries were added.
	 */
	boolean generateVirtualAPs(List<WiFiAP> wifiAPs, List<Double> wifiRSSI) {
		boolean virtualFlag = false;
		List<MagicNode> generatedMagicNodes = new ArrayList<MagicNode>();
		for (MagicNode i:generatedMagicNodes)	{
			i.reset();
		}
				
		MagicNode temp = null;
		boolean containFlag = false;
		int i=0;
		// Several APs sharing one MAC all feed the same node.
		for (WiFiAP ap:wifiAPs)	{
			for (MagicNode magicNode:generatedMagicNodes)	{
				if (magicNode==null) break;
				if (ap.mac==WiFiAP.macToLong(magicNode.getMac())) {
					containFlag = true;
					temp = magicNode;
					break;
				}
			}
			// A MAC absent from the database creates no node, and its reading is skipped.
			if (containFlag==false) {
				for (MagicNodeDataBase j:locationManager.magicNodeDataBaseList)	{
					if (ap.mac==WiFiAP.macToLong(j.macAddress))	{
						temp = new MagicNode(j);
						generatedMagicNodes.add(temp);
						containFlag =true;
						break;
					}
				}
			}
			if (containFlag==true) {
				temp.addReading(wifiRSSI.get(i), ap.ssid);
				temp.ready = true;
			}
			i++;
			containFlag =false;
		}
		
		// From two nodes on, best and second always end on different nodes; with equal accuracies
		// they are nodes 0 and 1.
		if (generatedMagicNodes.size()>1)	{
			virtualFlag = true;
			int bestNodeIndex = 0;
			int secondNodeIndex = 0;
			// bestNodeIndex ends on the node with the highest score and secondNodeIndex on the
			// runner-up: a new highest hands the old one down, and any other node takes the
			// runner-up's place when it scores above it or no other node holds it yet.
			for (int j=0;j<generatedMagicNodes.size();j++)	{
				if (generatedMagicNodes.get(j).accuracy>generatedMagicNodes.get(bestNodeIndex).accuracy) {
					secondNodeIndex = bestNodeIndex;
					bestNodeIndex = j;
				}
				else if (secondNodeIndex==bestNodeIndex||generatedMagicNodes.get(j).accuracy>generatedMagicNodes.get(secondNodeIndex).accuracy)	{
					secondNodeIndex = j;
				}
			}
			
			int hiF = 0;
			int hiS= 0;
			// hiF and hiS are the indices of the largest of the seven rssiLevels of each chosen
			// node. On ties the first index is kept. The three levels around each must lie within
			// the seven, so a peak at the first or last level takes the window next to it.
			for (int k=0;k<7;k++) {
				if (generatedMagicNodes.get(bestNodeIndex).readings[k]>generatedMagicNodes.get(bestNodeIndex).readings[hiF]) hiF = k;
				hiS = (generatedMagicNodes.get(secondNodeIndex).readings[k]>generatedMagicNodes.get(secondNodeIndex).readings[hiS])?k:hiS;
			}
			hiF = Math.min(Math.max(hiF, 1), 5);
			hiS = Math.min(Math.max(hiS, 1), 5);
			
			// The best node's three entries come first, then the second node's. An entry labelled
			// n carries readings[n-1]: a peak at index 3 gives labels "3", "4", "5" from readings
			// 2 to 4, and a peak at index 0, clamped to 1, gives "1", "2", "3" from readings 0 to
			// 2.
			for (int k=0;k<2;k++) {
				if (k==0) {
					long tempMac = WiFiAP.macToLong(generatedMagicNodes.get(bestNodeIndex).getMac());
					String tempSSID = Integer.toString(hiF);
					virtualWifiAPs.add(new WiFiAP(tempMac, tempSSID));
					virtualRssi.add(generatedMagicNodes.get(bestNodeIndex).readings[hiF-1]);
					virtualWifiAPs.add(new WiFiAP(tempMac, Integer.toString(hiF+1)));
					virtualRssi.add(generatedMagicNodes.get(bestNodeIndex).readings[hiF]);
					virtualWifiAPs.add(new WiFiAP(tempMac, Integer.toString(hiF+2)));
					virtualRssi.add(generatedMagicNodes.get(bestNodeIndex).readings[hiF+1]);
				}
				if (k==1) {
					long tempMac = WiFiAP.macToLong(generatedMagicNodes.get(secondNodeIndex).getMac());
					String tempSSID = Integer.toString(hiS);
					virtualWifiAPs.add(new WiFiAP(tempMac, tempSSID));
					virtualRssi.add(generatedMagicNodes.get(secondNodeIndex).readings[hiS-1]);
					virtualWifiAPs.add(new WiFiAP(tempMac, Integer.toString(hiS+1)));
					virtualRssi.add(generatedMagicNodes.get(secondNodeIndex).readings[hiS]);
					virtualWifiAPs.add(new WiFiAP(tempMac, Integer.toString(hiS+2)));
					virtualRssi.add(generatedMagicNodes.get(secondNodeIndex).readings[hiS+1]);
				}
				
			}
		}
		return virtualFlag;
	}
	

	
	/**
	 * Scores a beacon scan like the WiFi compare, but beacons match by idBTLE alone and each
	 * pair's squared difference is weighted by rssiToWeight of the stored reading, so stronger
	 * stored beacons count more. The first scanned beacon must match one of the first thirteen
	 * stored ones to become the reference. Example: pairs off by 2 and 4 dB with stored -60
	 * (weight 108.75) and -80 (weight 68.75) give sqrt((4·108.75 + 16·68.75)/177.5) ≈ 2.94.
	 */
	public FingerPrintInfo rssBTFingerPrintWeightingAverageCompare(List<Beacon> in_beacons, List<Double> in_beaconRssi){
		double result=0.0;
		FingerPrintInfo fpi;
		int agreeCount=0;
		int searchCount=0;
		boolean firstDetermine=true;
		double inRssi=-(Double.MAX_VALUE);double standardRssi=-(Double.MAX_VALUE);
		double denominator = 0; 
		if (beacons.size()!=0)	{
			// The strongest stored beacon must appear among the first twelve scanned beacons.
			for (Beacon inBP:in_beacons)	{
				if (inBP.idBTLE==this.beacons.get(0).idBTLE)	break;
				searchCount++;
				// The reject happens inside the loop, so a scan of fewer than twelve beacons
				// without a match still passes.
				if (searchCount==12) {
					fpi =  new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
					fpi.matchCount = 0;
					return fpi;
				}
			}
			int inIndex=0, standardIndex=0;
			for (Beacon inBP:in_beacons)	{
				standardIndex = 0;
				for (Beacon standardBP:this.beacons)	{
					if (inBP.idBTLE==standardBP.idBTLE)	{
						if (firstDetermine)	{
							inRssi = in_beaconRssi.get(inIndex);
							standardRssi = this.beaconRssi.get(standardIndex);
							firstDetermine =false;
						}
						else	{
							double fingerWeight =rssiToWeight(beaconRssi.get(standardIndex));
							result+=Math.pow((inRssi-in_beaconRssi.get(inIndex)-(standardRssi-this.beaconRssi.get(standardIndex))), 2)*fingerWeight;
							denominator+=fingerWeight;
							// Agreement here needs both readings above -110.
							if (in_beaconRssi.get(inIndex)>-110&&this.beaconRssi.get(standardIndex)>-110)	agreeCount++;
						}
						break;
					}
					standardIndex++;
					if (standardIndex>maxBeaconSearch&&firstDetermine==true) break;
				}
				inIndex++;
				// As with WiFi, only the first scanned beacon can become the reference.
				if (firstDetermine) break;
			}	
			if (denominator==0) result = Double.MAX_VALUE;
			else	{
				result = Math.pow(result/denominator, (double) 1/2);
				// A perfect match is raised to 0.0001 so that it keeps a finite 1/diff in
				// FingerPrintInfo's ordering.
				if (result==0)	result = 0.0001;
			}
			
			fpi =  new FingerPrintInfo(this.longitude, this.latitude, agreeCount, result);
			// matchCount receives the truncated sum of weights, not the number of pairs: 177.5 in
			// the example above becomes 177.
			fpi.matchCount = (int) denominator;
			return fpi;
		}
		else	{
			fpi =  new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
			fpi.matchCount = 0;	
			return fpi;
		}
	}
	
	/**
	 * Follows the same path as wifiFingerPrintCompare, including the top-three prefilter and the
	 * first-AP reference, except that each pair's squared difference is weighted by the 10 dB band
	 * of the rounded stored reading. Example: stored -65 falls in (-70, -60] with weight 30 and
	 * stored -85 in [-90, -80] with weight 10; differences of 2 and 4 dB give sqrt((4·30 +
	 * 16·10)/40) ≈ 2.65.
	 */
	public FingerPrintInfo rssFingerPrintWeightingAverageCompare(List<WiFiAP> in_wiFiAPs, List<Double> in_wifiRssi)	{
		// Starts at 1, which is the weight of any pair met before a stored reading has fallen
		// inside [-90, 0].
		double FingerW = 1;
		double result=0.0;		
		FingerPrintInfo fpi;
		int agreeCount=0;
		int searchCount=0;
		boolean firstDetermine=true;
		boolean freeSearch = true;
		double inRssi=-(Double.MAX_VALUE);double standardRssi=-(Double.MAX_VALUE);
		// Being an int, denominator takes each weight through the compound assignment's cast; the
		// weights are whole numbers, so the sum is exact and matchCount becomes the sum of
		// weights.
		int denominator = 0; 
		if (wifiAPs.size()!=0) {
			for (WiFiAP inAP:in_wiFiAPs)	{
				if (inAP.mac==this.wifiAPs.get(0).mac&&inAP.ssid.equals(this.wifiAPs.get(0).ssid))	break;
				searchCount++;
				if (searchCount==3) break;
			}
			if (searchCount==3)	{
				fpi =  new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
				fpi.matchCount = 0;
				return fpi;
			}
			int inIndex=0, standardIndex=0;
			for (WiFiAP inAP:in_wiFiAPs)	{
				standardIndex = 0;
				for (WiFiAP standardAP:this.wifiAPs)	{
					if (inAP.mac==standardAP.mac&&inAP.ssid.equals(standardAP.ssid))	{
						if (firstDetermine)	{
							inRssi = in_wifiRssi.get(inIndex);
							standardRssi = this.wifiRssi.get(standardIndex);
							firstDetermine =false;
							freeSearch = false;
						}
						else	{
							// Stronger stored signals get a higher weight; the weight carries over when outside [-90, 0].
							int FingerRSSI = (int) Math.round(wifiRssi.get(standardIndex));
							if (FingerRSSI>=-90 && FingerRSSI<=-80) FingerW = 10;
							else if (FingerRSSI>-80 && FingerRSSI<=-70) FingerW = 20;
							else if (FingerRSSI>-70 && FingerRSSI<=-60) FingerW = 30;
							else if (FingerRSSI>-60 && FingerRSSI<=-50) FingerW = 40;
							else if (FingerRSSI>-50 && FingerRSSI<=-40) FingerW = 50;
							else if (FingerRSSI>-40 && FingerRSSI<=-30) FingerW = 60;
							else if (FingerRSSI>-30 && FingerRSSI<=-20) FingerW = 70;
							else if (FingerRSSI>-20 && FingerRSSI<=-10) FingerW = 80;
							else if (FingerRSSI>-10 && FingerRSSI<=0) FingerW = 90;
							
							result+=Math.pow((inRssi-in_wifiRssi.get(inIndex)-(standardRssi-this.wifiRssi.get(standardIndex))), 2)*FingerW;
							denominator+=FingerW;
							
							if (in_wifiRssi.get(inIndex)>-100&&this.wifiRssi.get(standardIndex)>-100)	agreeCount++;
						}
						break;
					}
					standardIndex++;
					if (standardIndex>maxWifiSearch&&freeSearch==true) break;
				}
				inIndex++;
				if (firstDetermine) break;
			}	
			if (denominator==0) result = Double.MAX_VALUE;
			else	{
				result = Math.pow(result/denominator, (double) 1/2);
				if (result==0)	result = 0.0001;
			}
			fpi =  new FingerPrintInfo(this.longitude, this.latitude, agreeCount, result);
			fpi.matchCount = denominator;
			return fpi;
		}
		else	{	
			fpi =  new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
			fpi.matchCount = 0;
			return fpi;

		}
	}

	/**
	 * Pairs an AP with its averaged strength so that sorting keeps the two together.
	 */
	class TempGFP implements Comparable<TempGFP>	{
		final WiFiAP ap;
		final double rssi;
		TempGFP(WiFiAP ap, double rssi)	{
			this.ap = ap;
			this.rssi = rssi;
		}
		
		// Orders by descending RSSI.
		@Override
		public int compareTo(TempGFP other) {
			return (this.rssi>other.rssi)?-1:((this.rssi==other.rssi)?0:1);
		}
	}
	
	/**
	 * The beacon counterpart of TempGFP, used by buildBtleFingerPrint.
	 */
	class TempBTLEGFP implements Comparable<TempBTLEGFP>	{
		final Beacon beacon;
		final double rssi;
		TempBTLEGFP(Beacon beacon, double rssi)	{
			this.beacon = beacon;
			this.rssi = rssi;
		}
		
		// Orders by descending RSSI.
		@Override
		public int compareTo(TempBTLEGFP other) {
			return (this.rssi>other.rssi)?-1:((this.rssi==other.rssi)?0:1);
		}
	}
	
	/**
	 * Result of one comparison: the position, the agreeing pair count and the diff score, with
	 * matchCount set by the compare methods after construction.
	 */
	class FingerPrintInfo implements Comparable<FingerPrintInfo>	{
		public final double lon;
		public final double lat;
		final int agreeCount;
		public final double diff;
		int matchCount;
		List<GeoFingerPrint> neighbors;
		GeoFingerPrint fingerPrint;
		MapDataBase mapData;
		static final double ZERO_VALUE = 0.0;
		
		FingerPrintInfo(double lon, double lat, int agreeCount, double diff)	{
			this.lon = lon; this.lat = lat; this.agreeCount = agreeCount; this.diff = diff;
		}

		/**
		 * Math.pow of any count to the power 0.0 is 1.0, so the order is by 1/diff, smaller diff
		 * first: diffs 2.0 and 4.0 give 0.5 and 0.25, so the 2.0 entry comes first.
		 */
		@Override
		public int compareTo(FingerPrintInfo other) {
			return (Math.pow(this.agreeCount, ZERO_VALUE)/this.diff<Math.pow(other.agreeCount, ZERO_VALUE)/other.diff)?1:-1;
		}

	}
	
    /**
     * Holds a candidate position with a centre point, dispersion, signature and permitted
     * fingerprint results; it is ranked by squared distance to a query point and scored by
     * recognition.
     */
    static class PatternPrintInfo implements Comparable<PatternPrintInfo> {
		public double lon;
		public double lat;
		public double center_diff;
		public double signature;
		public List<FingerPrintInfo> permitLists;
		public double cen_lon;
		public double cen_lat;
		public double dispertion;
				
		public PatternPrintInfo(double longitude, double latitude, double cen_lon, double cen_lat, double dispertion, double signature, List<FingerPrintInfo> permitLists) {
			this.lon = longitude;
			this.lat = latitude;
			this.cen_lon = cen_lon;
			this.cen_lat = cen_lat;
			this.dispertion = dispertion;
			this.signature = signature;
			this.permitLists = permitLists;
		}
		
		/**
		 * Must run before sorting, since compareTo reads center_diff, which starts at 0; it
		 * squares the distance locationManager.distanceInMeters returns between the given point
		 * and the centre.
		 */
		public void checkInCenterDifference(double longitude, double latitude) {
			center_diff = Math.pow(locationManager.distanceInMeters(longitude, latitude, this.cen_lon, this.cen_lat), 2);
		}
		
		/**
		 * Ascending center_diff; equal values give -1.
		 */
		@Override
        public int compareTo(PatternPrintInfo o) {
            return ((this.center_diff > o.center_diff) ? 1 : -1);
        }
    	/**
    	 * Combines the distance from the given point to the centre with the signature gap as the
    	 * two sides of a right triangle: a distance of 3 and a signature gap of 4 give 5.
    	 */
    	public double recognition(double longitude, double latitude, double signature) {
        	double result;
    		result = Math.sqrt(Math.pow(locationManager.distanceInMeters(longitude, latitude, this.cen_lon, this.cen_lat),2) + Math.pow(signature-this.signature,2));
    		return result;
    	}

    }

}

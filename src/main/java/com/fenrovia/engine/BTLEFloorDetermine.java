package com.fenrovia.engine;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This determines which floor we are on. This assumes that we have detected at
 * least a few beacons.
 * 
 */
class BTLEFloorDetermine {

	static String debugLog;
	
	private static final double halfValue = 0.5;

	private static final int stepCount = 5;

	private static final int defaultCount = 4;

	static int minMatchedSats = 1;
	static int lowCountLimit = 2;
	static int highCountLimit = 3;
	static int minMatchCount = 1;
	static int spareCount = 5;

	static int strongRssi = -95;
	static int weakRssi = -100;
	static int mediumRssi = -88;

	static TextView infoView = null;
	static Activity activity = null;

	
	
	/**
	 * The result from the determine floor method
	 * 
	 * 
	 */
	static class FloorDetermineInfo {
		
		MapDataBase mapRef = null;
		
		private float probability = 0;
		
		final boolean isValid;

		final int floorIndex;

		final MapDataBase floorMap;

		final float score;

		FloorDetermineInfo(int floor, MapDataBase map, float score,
				boolean valid) {
			this.floorIndex = floor;
			this.floorMap = map;
			this.isValid = valid;
			this.score = score;

		}

	}

	/**
	 * This is used by the score floor temporarily
	 * 
	 * 
	 */
	private static class FloorSaveInfo {

		final int index;

		final MapDataBase map;

		double score;

		int matchCount;

		FloorSaveInfo(int floorLevel, MapDataBase floorMap) {
			score = 0;

			matchCount = 0;

			index = floorLevel;
			map = floorMap;
		}
	}

	/**
	 * Used to sort by match count and then by score
	 * 
	 * 
	 */
	private static class CompareFSIbyMatchCountThenScore implements
			java.util.Comparator<FloorSaveInfo> {

		public int compare(FloorSaveInfo a, FloorSaveInfo b) {
			if (a.matchCount > b.matchCount) {
				return -1;
			} else if (a.matchCount < b.matchCount) {
				return 1;
			} else {
				// Equal match counts order by score descending, truncated to hundredths, so scores
				// within 0.01 of each other can compare as equal.
				return (int) (b.score * 100) - (int) (a.score * 100);
			}
		}
	}

	/**
	 * Used to sort by score and then match count
	 * 
	 * 
	 */
	private static class CompareFSIbyScoreThenMatchCount implements
			java.util.Comparator<FloorSaveInfo> {

		public int compare(FloorSaveInfo a, FloorSaveInfo b) {
			if (a.score > b.score) {
				return -1;
			} else if (a.score == b.score) {
				return b.matchCount - a.matchCount;
			} else {
				return 1;
			}
		}
	}

	/**
	 * We cache this keeping the last valid result of scores
	 */
	private static FloorDetermineInfo lastResult = null;

	private static FloorDetermineInfo cachedInfo = null;

	private static int decayMillis = 5000;

	private static long lastCallTime = 0;

	private static int pendingCount = 0;

	/**
	 * Try to determine what floor we are on
	 * 
	 * @param building
	 * @param satsUsedForFix
	 * @return FloorDetermineInfo
	 */
	static FloorDetermineInfo determineFloor(BuildingDataBase building,
			List<Satellite> satsUsedForFix) {

		// If there is no fixed floor then we have to find the best fit floor.

		final FloorDetermineInfo result;

		// Measured before lastCallTime is overwritten; on the first call lastCallTime is 0, so the
		// elapsed time is the whole epoch time.
		long elapsedTime = System.currentTimeMillis() - lastCallTime;

		lastCallTime = System.currentTimeMillis();

		debugLog = "NOT IN THIS BUILDING";

		boolean stillInBuilding = updateBuildingState(building,
				satsUsedForFix);

		if (!stillInBuilding) {

		  
			Log.i("Not in this building", Boolean.toString(stillInBuilding));

			result = new FloorDetermineInfo(0
					, null, 0, false);

		} else if (building.getOverrideFloor() != null) {

			// no need for levels/floors

			MapDataBase fixedFloor = building.getOverrideFloor();

			int floor = 0;

			// Floor index is the position of the fixed floor by reference identity; if it is not
			// in the list the index equals the floor count.
			for (MapDataBase map : building.floorDataBases) {

				// same instance
				if (map == fixedFloor) {
					break;
				}
				floor++;
			}

			// no score needed

			result = new FloorDetermineInfo(floor
					, fixedFloor, 0, true);

		} else {


			List<FloorSaveInfo> floorsInfo = scoreFloors(building,
					satsUsedForFix);

			Collections.sort(floorsInfo, new CompareFSIbyScoreThenMatchCount());

			if (lastResult != null) {

				debugLog += "Choose:" + floorLabel(lastResult.floorMap.sortKey) + "\r\n";

				debugLog += "possiblity:" + Float.toString(Math.round(lastResult.probability * 100) / 100f);

				if (activity != null && infoView != null) {

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							infoView.setText(debugLog);
						}
					});

				}
			}

			if (floorsInfo.size() == 0) {

				result = new FloorDetermineInfo(0
						, null, 0, false); // no cache here

			} else if (floorsInfo.size() == 1) {

				// With a single floor, too few strong matches marks the result invalid when that
				// floor has at least minMatchCount wifi access points.
				if (floorsInfo.get(0).matchCount <= minMatchCount && floorsInfo.get(0).map.wifiAps.size() >= minMatchCount) {

					result = new FloorDetermineInfo(0, null, 0, false);

				} else {

					if (!floorsInfo.get(0).map.isNewMapDataBase()) {

						try {

							floorsInfo.get(0).map.loadFingerPrints(null);

						} catch (Exception e) {

							e.printStackTrace();
						}
					}

					// Only a valid pick is cached in lastResult, so later calls can decay or keep
					// it.
					lastResult = new FloorDetermineInfo(floorsInfo.get(0).index,
							floorsInfo.get(0).map, 1, true); // yes cache here - we've loaded

					lastResult.probability = 1;

					result = lastResult;
				}

			} else {

				// The best floor's fingerprints are loaded, when its map is not a new map database;
				// a load failure is printed and ignored.
				if (!floorsInfo.get(0).map.isNewMapDataBase()) {

					try {

						floorsInfo.get(0).map.loadFingerPrints(null);

					} catch (Exception e) {

						e.printStackTrace();
					}
				}

				if (lastResult == null) {

					lastResult = new FloorDetermineInfo(floorsInfo.get(0).index,
							floorsInfo.get(0).map, floorsInfo.get(0).matchCount, true);

					lastResult.probability = 1;

					result = lastResult;

				} else {

					// Confidence in the previous floor drains at one unit per decayMillis of
					// elapsed time, e.g. 2500 ms since the last call removes 0.5.
					lastResult.probability -= (float) elapsedTime
							/ decayMillis;

					FloorSaveInfo lastFSI = null;

					for (FloorSaveInfo fsi : floorsInfo) {

						if (fsi.map == lastResult.floorMap) {
							lastFSI = fsi;
							break;
						}
					}

					if (floorsInfo.get(0).matchCount
							- floorsInfo.get(1).matchCount <= 0) {

						// When the top floor does not lead the runner-up on match count, part of
						// the decay is given back: 0.6 units per decayMillis.
						lastResult.probability += 0.6 * (float) elapsedTime
								/ decayMillis;

					}

					// If the best-scoring floor is still the previous choice, confidence grows at
					// twice the decay rate, so a steady floor recovers faster than it fades.
					if (floorsInfo.get(0).map == lastResult.floorMap) {

						lastResult.probability += elapsedTime
								* 2f / decayMillis;
					}

					if (lastResult.probability > 1f) {

						lastResult.probability = 1;
					}


					// The previous floor is kept while confidence stays above 0.2; below that the
					// current best floor replaces it with full confidence.
					if (lastResult.probability > .2) {

						result = lastResult;

					} else {

						Collections.sort(floorsInfo,
								new CompareFSIbyScoreThenMatchCount());

						lastResult = new FloorDetermineInfo(floorsInfo.get(0).index,
								floorsInfo.get(0).map, floorsInfo.get(0).matchCount, true);

						lastResult.probability = 1;

						result = lastResult;
					}

				}

			}

		}

		return result;
	}

	/**
	 * This returns the floor that has the clearly better beacon signals
	 * 
	 * @param focus
	 * @param reference
	 * @param satsUsedForFix
	 * @return
	 */
	private static FloorSaveInfo pickBetterFloor(FloorSaveInfo focus,
			FloorSaveInfo reference, List<Satellite> satsUsedForFix) {

		int matchCountFocus = 0;

		int matchCountRef = 0;

		for (Satellite sat : satsUsedForFix) {


			if (sat.getRSSI() < weakRssi) {

				continue;
			}

			// Both beacon lists must be sorted with ComparatorBeaconBTLEById, or binarySearch
			// results are undefined.
			int idx1 = Collections.binarySearch(focus.map.beacons, sat.mBP,
					new Beacon.ComparatorBeaconBTLEById());

			int idx2 = Collections.binarySearch(reference.map.beacons,
					sat.mBP, new Beacon.ComparatorBeaconBTLEById());

			// compare both floors at thresholds stepping down from 50 above
			// the weak limit to the weak limit itself

			for (int v = 50; v >= 0; v -= 5) {

				if (sat.getRSSI() < weakRssi + v) {

					continue;
				}

				int focusIdx;

				if (idx1 >= 0) {

					if (focus.map.beacons.get(idx1).maxHoldPwd < weakRssi + v) {

						focusIdx = -1;

					} else {

						matchCountFocus++;
						focusIdx = idx1;
					}

				} else {

					focusIdx = idx1;
				}

				int refIdx;

				if (idx2 >= 0) {


					if (reference.map.beacons.get(idx2).maxHoldPwd < weakRssi + v) {

						refIdx = -1;

					} else {

						matchCountRef++;
						refIdx = idx2;
					}

				} else {

					refIdx = idx2;
				}

				// Exactly one floor knows the beacon at this threshold; that floor gets one extra
				// count.
				if ((focusIdx < 0 || refIdx < 0) && (focusIdx >= 0 || refIdx >= 0)) {

					// only one of the floors has heard it at this level

					if (focusIdx > refIdx) {

						matchCountFocus++;

					} else {

						matchCountRef++;
					}
				}
			}
		}


		// A floor with no strong matches from scoreFloors gets score zero whatever its threshold
		// counts.
		if (focus.matchCount == 0) {

			matchCountFocus = 0;
		}

		if (reference.matchCount == 0) {

			matchCountRef = 0;
		}



		// Score is the count divided by the number of observed beacons, so it can exceed 1; an
		// empty list gives NaN, or infinity when the count is nonzero.
		focus.score = (double) matchCountFocus / satsUsedForFix.size();

		reference.score = (double) matchCountRef / satsUsedForFix.size();

		// Ties go to focus, so earlier floors win equal counts.
		if (matchCountFocus >= matchCountRef) {

			return focus;

		} else {

			return reference;
		}
	}

	/**
	 * @param floorLevel
	 * @return A label for the floor
	 */
	private static String floorLabel(int floorLevel) {

		String label = null;

		// Negative levels become B labels padded to two digits, e.g. -3 gives B03 and -12 gives
		// B12.
		if (floorLevel <= -10) {

			// basement levels are B10, B11, B12 ...
			label = "B" + Integer.toString(-floorLevel);

		} else if (floorLevel > -10 && floorLevel < 0) {

			// basement levels are B01 , B02, B03 ... B09
			label = "B0" + Integer.toString(-floorLevel);

		} else if (floorLevel == 0) {

			// floor zero is called lobby
			label = "Lobby";

		} else if (floorLevel < 10 && floorLevel > 0) {

			// floor levels are F01,F02, F03 ... F09
			label = "F0" + Integer.toString(floorLevel);

		} else if (floorLevel >= 10) {

			// floor levels are F10, F11, F12 ...
			label = "F"
					+ Integer.toString(floorLevel);
		}



		return label;
	}

	private static boolean inBuilding = false;

	static boolean isInBuilding() {

		return inBuilding;
	}

	private static long lastCheckTime = 0;

	private static int stateChangeCount = 0;

	/**
	 * @param building
	 * @param satsUsedForFix
	 * @return true if you determined you are still in building false if
	 *         otherwise
	 */
	static boolean updateBuildingState(BuildingDataBase building,
			List<Satellite> satsUsedForFix) {

		final boolean result;

		int countAtCoastLine = 0;

		int countAtCenter = 0;

		// are any of these inside the building ?
		for (Satellite sat : satsUsedForFix) {


			// check to see if there is an overlap between this
			// sat and any one of the beacons in this building.

			int idx = Collections.binarySearch(building.fingerprintBeacons, sat.mBP,
					new Beacon.ComparatorBeaconBTLEById());

			if (idx < 0) {

				continue;
			}

			// A center match needs both the recorded and observed rssi above strongRssi; coastline
			// needs only the observed rssi above mediumRssi.
			if (building.fingerprintBeacons.get(idx).maxHoldPwd > strongRssi
					&& sat.getRSSI() > strongRssi) {

				// both the recorded and the observed rssi are strong

				countAtCenter++;
			}

			if (sat.getRSSI() > mediumRssi) {

				countAtCoastLine++;
			}

			// Stops early once enough matches are found; counts past this point are not needed by
			// the state update.
			if (countAtCenter > minMatchedSats
					&& countAtCoastLine >= highCountLimit) {

				break;
			}

		}

		// the in-building state flips after five consecutive checks, at most
		// one check per second
		if (System.currentTimeMillis() - lastCheckTime > 1000) {

			lastCheckTime = System.currentTimeMillis();

			// The counter grows on readings that contradict the current state: few beacons heard
			// inside, many outside.
			if (inBuilding) {

				if (countAtCoastLine <= lowCountLimit) {

					stateChangeCount++;

				} else {

					stateChangeCount = 0;
				}

			} else {

				if (countAtCoastLine >= highCountLimit) {

					stateChangeCount++;

				} else {

					stateChangeCount = 0;
				}
			}

			if (stateChangeCount >= 5) {

				inBuilding = !inBuilding;
				stateChangeCount = 0;

			}

		}

		// The returned value depends only on the center count of this call, not on the debounced
		// inBuilding flag.
		if (countAtCenter < minMatchedSats) {

			result = false;

		} else {

			result = true;
		}

		return result;
	}

	private static MapDataBase currentMap = null;

	/**
	 * Check to see how many of the satellites picked up match in the map and
	 * proceed to choose a level
	 * 
	 * @param building
	 *            the building
	 * @param satsUsedForFix
	 *            the satellites to use
	 * @return
	 */
	static List<FloorSaveInfo> scoreFloors(BuildingDataBase building,
			List<Satellite> satsUsedForFix) {

		List<FloorSaveInfo> floorsInfo = new ArrayList<FloorSaveInfo>();

		int floorIndex = 0;

		for (MapDataBase map : building.floorDataBases) {

			int matchCount = 0;

			for (Satellite s : satsUsedForFix) {

				// Only observed signals at or above strongRssi count, and the recorded beacon must
				// be stronger than strongRssi too.
				if (s.getRSSI() < strongRssi) {

					continue;
				}

				int idx = Collections.binarySearch(map.beacons, s.mBP,
						new Beacon.ComparatorBeaconBTLEById());

				if (idx < 0) {

					continue;
				}

				if (map.beacons.get(idx).maxHoldPwd > strongRssi) {

					matchCount++;
				}
			}

			FloorSaveInfo floorSaveInfo = new FloorSaveInfo(floorIndex, map);

			floorSaveInfo.matchCount = matchCount;

			floorsInfo.add(floorSaveInfo);

			floorIndex++;

		}

		// Throws when the building has no floors, so the size checks in determineFloor never see
		// an empty list from here.
		FloorSaveInfo fsi = floorsInfo.get(0);

		int index = 0;

		// Winner-stays tournament: each floor is compared with the current best, and
		// pickBetterFloor rewrites both scores each round.
		for (FloorSaveInfo lesserFSI : floorsInfo) {

			if (index == floorsInfo.size() - 1) {
				break;
			}

			index++;

			// by picking and updating one we can
			// have a fair chance in scoring them
			// all in the end.
			fsi = pickBetterFloor(fsi, floorsInfo.get(index), satsUsedForFix);
		}

		double scoreA = fsi.score;
		double scoreB = 0;

		// debug
		debugLog = "LEVEL2 MATCHED\r\n";

		for (int i = 0; i < floorsInfo.size(); i++) {

			// scoreB is the best score among floors other than the winner, used for the logged
			// difference.
			if (floorsInfo.get(i).score > scoreB && fsi.map != floorsInfo.get(i).map) {

				scoreB = floorsInfo.get(i).score;
			}

			debugLog += floorLabel(floorsInfo.get(i).map.sortKey) + " mc:"
					+ Integer.toString(floorsInfo.get(i).matchCount) + " score:"
					+ Double.toString(Math.round(floorsInfo.get(i).score * 100) / 100d) + "\r\n";

		}

		debugLog += "Difference:"
				+ Double.toString(Math.round((scoreA - scoreB) * 100) / 100d) + "\r\n";

		return floorsInfo;
	}


}

/*
 * Keeps per-channel signal readings for one node and turns them into a power level and a position
 * estimate. addReading smooths each reported value into readings and adds its linear power to
 * power, and the node becomes complete once sampleCount reaches the channel count. averagePower
 * then converts the power sum into a rounded dB figure. computeTheta matches the reading pattern
 * against the shared attenuation table to set distance and return a fit percentage. The first
 * constructor call fills the static zeroRowIndex and weightTable that computeTheta reads, and
 * reset clears the accumulation between rounds while keeping the smoothed readings.
 */
package com.fenrovia.engine;

import java.text.DecimalFormat;

class MagicNode {
	static boolean debugEnabled = false;
	static int[] scratchBuffer = new int[4];
	/**
	 * For each column, the row holding its 0.0 entry, which computeTheta uses as search bounds;
	 * column 0, for example, maps to row 6.
	 */
	static int[] zeroRowIndex = new int[7];
	/**
	 * Set by the first constructor, so the static lookup tables are computed once for all nodes.
	 */
	static boolean tablesReady = false;
	/**
	 * Forty-one rows by seven columns, and computeTheta indexes the columns by channel. Each
	 * column has a 0.0 entry, whose row computeZeroIndices records.
	 */
	final static double[][] attenuationTable = {
			{ -2.880376544, -10.3886507, -15.22088029, -20.30708564,
					-21.45859512, -18.58081562, -13.69454574 },
			{ -2.130754207, -8.941970021, -15.52147921, -19.15329748,
					-21.54123424, -18.51524881, -14.94109379 },
			{ -1.495070324, -7.563470308, -16.4543678, -18.44692602,
					-22.07354013, -18.69404038, -16.85706893 },
			{ -0.936430506, -6.32547211, -18.93890915, -17.77718041,
					-21.57748386, -18.84800121, -19.75583687 },
			{ -0.466630233, -5.064240865, -22.44038045, -17.59175116,
					-18.61844175, -18.63931636, -23.84561162 },
			{ -0.15515676, -3.915531561, -20.41936448, -17.94678575,
					-16.04793711, -18.50319171, -23.0276764 },
			{ 0.0, -2.880489586, -16.60433695, -18.61533592, -13.78607121,
					-18.46034242, -20.82536996 },
			{ -0.064486306, -1.928116884, -12.56852166, -19.02692175,
					-12.1492033, -18.47653503, -17.92814049 },
			{ -0.3820536, -1.157862664, -9.315263771, -17.5430745,
					-10.80033723, -18.41642709, -15.5781263 },
			{ -1.102542709, -0.557514111, -6.686915781, -14.63852513,
					-10.0217022, -18.28978414, -14.04225322 },
			{ -2.288543151, -0.204609544, -4.649579731, -11.71198731,
					-9.627560335, -18.5070378, -13.27965452 },
			{ -4.00920413, 0.0, -2.966685562, -9.000051114, -9.959588704,
					-18.93352945, -13.27862576 },
			{ -6.595763705, -0.028310982, -1.697361757, -6.693318389,
					-10.95781613, -19.61291174, -14.34319653 },
			{ -10.53889273, -0.264574354, -0.785601686, -4.773662151,
					-13.28713683, -20.57592921, -16.7709553 },
			{ -17.04312083, -0.764808864, -0.216587337, -3.237994829,
					-18.2396622, -22.54638552, -22.4047857 },
			{ -22.22022133, -1.504768749, 0.0, -1.969546617, -23.80205491,
					-25.20402924, -20.97181294 },
			{ -14.67802683, -2.561299712, -0.152098667, -1.067236922,
					-15.31159073, -28.63806359, -16.21955506 },
			{ -11.19828397, -3.971895317, -0.735040351, -0.447800342,
					-9.708383026, -25.79419975, -12.36187627 },
			{ -9.67282711, -5.80560064, -1.772712562, -0.088323068,
					-6.258887652, -19.53219193, -9.726444213 },
			{ -9.382092464, -8.004821998, -3.303552084, 0.0, -3.912021459,
					-15.11050565, -8.239823114 },
			{ -10.37406768, -10.6542236, -5.499085578, -0.133403488,
					-2.242195807, -11.50144297, -7.663895897 },
			{ -12.57231195, -13.66673136, -8.587511556, -0.471323068,
					-1.061255903, -8.723957612, -8.008382218 },
			{ -17.26692221, -16.90409763, -13.39176576, -1.051182334,
					-0.345681115, -6.372664443, -9.386136065 },
			{ -24.09968962, -19.93729742, -21.16658488, -1.853426964, 0.0,
					-4.461533342, -12.5435017 },
			{ -18.02955905, -21.64323496, -21.66140729, -2.920778656,
					-0.003637021, -2.977639869, -19.66363417 },
			{ -12.95294214, -21.82522176, -16.23505376, -4.1892049,
					-0.360901427, -1.837833506, -17.62285726 },
			{ -10.23025414, -21.34727341, -13.9012353, -5.736739898,
					-1.065529877, -1.002083144, -10.68277734 },
			{ -8.726104929, -20.44816233, -13.01304335, -7.477141726,
					-2.100439035, -0.439185546, -6.557913513 },
			{ -8.180031357, -19.36936488, -13.32540811, -9.448274817,
					-3.460797997, -0.134927624, -3.940389176 },
			{ -8.401797603, -18.72868233, -14.37296288, -11.52810282,
					-5.221652895, 0.0, -2.213030378 },
			{ -9.27473975, -18.15506601, -16.40667678, -13.70046761,
					-7.299349274, -0.069582681, -1.096228214 },
			{ -10.83989025, -18.27538042, -19.33235186, -15.66267787,
					-9.995988409, -0.329471383, -0.405211546 },
			{ -13.21397584, -18.40937826, -22.50023315, -17.64357521,
					-13.15642041, -0.751605682, -0.067143584 },
			{ -16.08565881, -19.2666751, -25.07235418, -19.03285778,
					-17.48517759, -1.371661617, 0.0 },
			{ -16.94469993, -20.47915094, -23.08238384, -20.53036779,
					-23.33951421, -2.083233838, -0.178027294 },
			{ -15.50947532, -22.00212326, -19.56547758, -21.91150389,
					-25.59416777, -2.964908209, -0.588743288 },
			{ -13.18870651, -23.82630033, -17.34858855, -22.57584495,
					-21.86272001, -3.964187043, -1.117288228 },
			{ -11.08886077, -24.93670645, -15.98449067, -23.48733076,
					-19.37125924, -5.089097341, -1.810260171 },
			{ -9.387007082, -24.36279738, -15.22221481, -24.59505455,
					-17.98221216, -6.37162484, -2.611594906 },
			{ -8.215550565, -22.62103401, -14.81604177, -25.15239716,
					-17.17432852, -7.730041116, -3.61402908 },
			{ -7.46670587, -20.40546122, -14.80867698, -26.31375858,
					-16.81751761, -9.259667346, -4.672135387 } };
	/**
	 * Per-row share of linear power expected around the peak, filled by computeWeights and
	 * compared with the measured share in computeTheta.
	 */
	private static double[] weightTable = new double[attenuationTable.length];
	/**
	 * Sum of linear powers while readings arrive; averagePower replaces it with a dB value, so its
	 * unit depends on whether that call has happened.
	 */
	double power;
	double theta;
	double phi;
	/**
	 * Set by computeTheta at three units per table row, shifted so that row 20 is 0, which gives a
	 * range of -60 to 60.
	 */
	double distance;
	double offset;
	double pitch;
	double roll;
	double range;
	String label;
	boolean complete;
	/**
	 * Fit percentage from the last computeTheta, kept unrounded; 100 means the measured share
	 * equals the table share.
	 */
	double accuracy;
	boolean valid;
	boolean stale;
	boolean ready;
	MagicNodeDataBase database;
	// where the node is mounted (x longitude, y latitude) and which way it faces, in degrees
	final Location location = new Location();
	double headingOffset;
	double reliability;
	/**
	 * Smoothed dBm value per channel, indexed from 0 while addReading takes channel numbers from
	 * 1; each starts at -100.
	 */
	double readings[];
	/**
	 * Time in milliseconds of each channel's last update, used to weight that channel's next
	 * reading.
	 */
	private long timestamps[];
	/**
	 * Readings accepted since the last reset, counted across all channels, so repeated readings of
	 * one channel also count.
	 */
	byte sampleCount;

	MagicNode(MagicNodeDataBase d) {
		label = new String();
		complete = false;
		accuracy = 0.0;
		valid = true;
		stale = false;
		ready = false;

		// The tables are static and shared, so only the first node computes them.
		if (!tablesReady) {
			computeZeroIndices();
			tablesReady = true;
			computeWeights();
		}
		database = d;

		readings = new double[database.channelCount];
		timestamps = new long[database.channelCount];
		// Timestamps start at construction, so the weight of the first reading grows with how long
		// after creation it arrives.
		for (int i = 0; i < database.channelCount; i++) {
			readings[i] = -100.0;
			timestamps[i] = System.currentTimeMillis();
		}
		sampleCount = 0;
	}

	/**
	 * Formats with at most one decimal and drops a trailing .0, so -63.0 prints as "-63 dBm";
	 * exactly 0.0 counts as no value and prints as a placeholder.
	 */
	static String formatDbm(double power) {
		DecimalFormat df = new DecimalFormat("#.#");
		if (power == 0.0)
			return "-XX.X dBm";
		else
			return df.format(power) + " dBm";
	}

	/**
	 * Integer variant with the same placeholder rule for 0.
	 */
	static String formatDbm(int power) {
		if (power == 0)
			return "-XX dBm";
		else
			return Integer.toString(power) + " dBm";
	}

	// For each table row: share of the total linear power held by the
	// strongest element and its neighbours.
	void computeWeights() {
		// Converts each dB entry to linear with 10^(dB/10), sums the row and finds its largest
		// entry; >= makes the last of equal maxima win.
		for (int i = 0; i < attenuationTable.length; ++i) {
			double sum = 0.0;
			double max = -Double.MAX_VALUE;
			int max_index = 0;
			for (int j = 0; j < 7; ++j) {
				sum += Math.pow(10.0, attenuationTable[i][j] / 10.0);
				if (attenuationTable[i][j] >= max) {
					max = attenuationTable[i][j];
					max_index = j;
				}
			}
			// At an edge column only one neighbour exists, so the share uses two entries instead
			// of three; a peak in column 0 uses columns 0 and 1.
			if (max_index == 0)
				weightTable[i] = (Math.pow(10.0, attenuationTable[i][max_index] / 10.0) + Math
						.pow(10.0, attenuationTable[i][max_index + 1] / 10.0))
						/ sum;
			else if (max_index == 6)
				weightTable[i] = (Math.pow(10.0, attenuationTable[i][max_index] / 10.0) + Math
						.pow(10.0, attenuationTable[i][max_index - 1] / 10.0))
						/ sum;
			else
				weightTable[i] = (Math.pow(10.0,
						attenuationTable[i][max_index - 1] / 10.0) + Math.pow(
						10.0, attenuationTable[i][max_index] / 10.0)
						+ Math.pow(10.0,
								attenuationTable[i][max_index + 1] / 10.0))
						/ sum;
		}
	}

	/**
	 * Returns false for a channel string longer than two characters, one that is not a number, or
	 * one outside 1..channelCount; a null string throws NullPointerException at length(). Accepted
	 * readings are blended in and counted.
	 */
	boolean addReading(double rssi, String edgeStr) {
		int edgeInt;
		if (edgeStr.length() > 2) {
			return false;
		}
		try {
			edgeInt = Integer.valueOf(edgeStr);
		} catch (NumberFormatException e) {
			return false;
		}
		// Channel numbers are 1-based, so "1" maps to readings[0].
		--edgeInt;
		if (edgeInt < 0)
			return false;
		if (edgeInt >= database.channelCount)
			return false;

		long epoch = System.currentTimeMillis();
		// The blend weight grows with the time since this channel's last update and is capped at
		// 1. After 1000 ms mu is 0.5, so a -60 reading onto -70 gives -65; after 2000 ms or more
		// the new value replaces the old one.
		double mu = (epoch - timestamps[edgeInt]) / 2000.0;
		if (mu > 1.0)
			mu = 1.0;
		readings[edgeInt] = rssi * mu + readings[edgeInt] * (1.0 - mu);
		timestamps[edgeInt] = epoch;

		// Adds the smoothed value, not the raw one, in linear form; -30 dBm adds 0.001.
		power += Math.pow(10.0, readings[edgeInt] / 10.0);
		sampleCount += 1;
		// complete is set only when the count equals channelCount exactly, and only reset clears
		// it.
		if (sampleCount == database.channelCount) {
			complete = true;
			if (database.model == MagicNodeDataBase.TYPE_P01) {

			}
		}
		return true;
	}

	static class Location {
		double x, y, heading;
	}

	String getMac() {
		return database.macAddress;
	}

	/**
	 * Clears the accumulated power and count and marks the node invalid, but keeps readings and
	 * timestamps, so smoothing carries over into the next round.
	 */
	void reset() {
		sampleCount = 0;
		power = 0.0;
		accuracy = 0.0;
		valid = false;
		stale = false;
		complete = false;
	}

	/**
	 * Scans every row of each column, so the last 0.0 row found is kept; a column without one
	 * keeps its prior value, initially 0.
	 */
	void computeZeroIndices() {
		for (int i = 0; i < 7; ++i)
			for (int j = 0; j < attenuationTable.length; ++j)
				if (attenuationTable[j][i] == 0.0)
					zeroRowIndex[i] = j;
	}

	/**
	 * Builds a tab-separated line of MAC, power, one field per channel reading, theta and phi,
	 * with a tab after every field including the last.
	 */
	String toRecord() {
		String record = database.macAddress + "\t";
		record += formatDbm(power) + "\t";
		for (int i = 0; i < database.channelCount; ++i)
			record += formatDbm(readings[i]) + "\t";
		record += Double.toString(theta) + "\t";
		record += Double.toString(phi) + "\t";
		return record;
	}

	/**
	 * Turns the power sum into the mean in dB, rounded down to 0.1: a mean of 1e-5 gives log10 of
	 * -5, then floor(-500)/10 = -50.0. With no samples the result is 0.0, which formatDbm shows as
	 * the placeholder.
	 */
	void averagePower() {
		if (sampleCount == 0)
			power = 0.0;
		else
			power = Math.log10(power / sampleCount);
		power = Math.floor(100.0 * power) / 10.0;
	}

	// Matches the strongest reading and its stronger neighbour against the
	// attenuation table, interpolates the position into distance and
	// returns how well the power distribution fits, in percent.
	double computeTheta() {
		// readings[0] seeds both the maximum and the linear sum, and the strict > keeps the lowest
		// channel on ties.
		double max_reading = readings[0];
		int peak = 0;
		double linear_sum = Math.pow(10.0, readings[0] / 10.0);
		if (!complete)
			distance = Double.NaN;
		// Every channel's kept reading takes part in the peak search.
		for (int i = 0; i < database.channelCount - 1; ++i) {
			linear_sum += Math.pow(10.0, readings[i + 1] / 10.0);
			if (readings[i + 1] > max_reading) {
				max_reading = readings[i + 1];
				peak = i + 1;
			}
		}
		// This local offset hides the field of the same name, which this method leaves untouched.
		int second = 0;
		double offset = 0;
		int bestIndex = 0;
		// Each branch picks a neighbour channel as second, takes the observed dB gap offset
		// between peak and second, and walks the table rows between the zero rows of the two
		// columns. A step moves bestIndex to row i+1 when that row's gap mismatch is no larger
		// than row i's, so if the mismatch falls and then rises, the lowest point is kept.
		if (peak == 0) {
			// With the peak at the first channel only the right neighbour exists, and the search
			// runs from row 0 up to the zero row of column 1.
			second = peak + 1;
			offset = max_reading - readings[second];
			for (int i = 0; i < zeroRowIndex[second]; ++i)
				if (Math.abs(attenuationTable[i + 1][peak]
						- attenuationTable[i + 1][second] - offset) <= Math
						.abs(attenuationTable[i][peak]
								- attenuationTable[i][second] - offset))
					bestIndex = i + 1;
			double linear1 = Math.pow(10.0, readings[peak] / 10.0);
			double linear2 = Math.pow(10.0, readings[peak + 1] / 10.0);
			// Compares the measured share of total linear power held by peak and neighbour with
			// the table share for the matched row; a share of 0.7 against a weight of 0.8 gives (1
			// - 0.125) * 100 = 87.5.
			accuracy = (linear1 + linear2) / linear_sum;
			accuracy = (1.0 - Math.abs(accuracy - weightTable[bestIndex])
					/ weightTable[bestIndex]) * 100.0;
		} else if (peak == 6) {
			// With the peak at the last channel, the search starts from the zero row of column 6
			// as the default and scans from the zero row of column 5 to the last table row.
			second = peak - 1;
			offset = max_reading - readings[second];
			bestIndex = zeroRowIndex[peak];
			for (int i = zeroRowIndex[second]; i < attenuationTable.length - 1; ++i)
				if (Math.abs(attenuationTable[i + 1][peak]
						- attenuationTable[i + 1][second] - offset) <= Math
						.abs(attenuationTable[i][peak]
								- attenuationTable[i][second] - offset))
					bestIndex = i + 1;
			double linear1 = Math.pow(10.0, readings[peak - 1] / 10.0);
			double linear2 = Math.pow(10.0, readings[peak] / 10.0);
			accuracy = (linear1 + linear2) / linear_sum;
			accuracy = (1.0 - Math.abs(accuracy - weightTable[bestIndex])
					/ weightTable[bestIndex]) * 100.0;
		} else {
			// For an interior peak the stronger neighbour becomes second, and >= sends an equal
			// pair to the right; the share then sums all three channels.
			if (readings[peak + 1] >= readings[peak - 1]) {
				second = peak + 1;
				offset = max_reading - readings[second];
				bestIndex = zeroRowIndex[peak];
				for (int i = zeroRowIndex[peak]; i < zeroRowIndex[second]; ++i)
					if (Math.abs(attenuationTable[i + 1][peak]
							- attenuationTable[i + 1][second] - offset) <= Math
							.abs(attenuationTable[i][peak]
									- attenuationTable[i][second] - offset))
						bestIndex = i + 1;
				double linear1 = Math.pow(10.0, readings[peak - 1] / 10.0);
				double linear2 = Math.pow(10.0, readings[peak] / 10.0);
				double linear3 = Math.pow(10.0, readings[peak + 1] / 10.0);
				accuracy = (linear1 + linear2 + linear3) / linear_sum;
				accuracy = (1.0 - Math.abs(accuracy - weightTable[bestIndex])
						/ weightTable[bestIndex]) * 100.0;
			} else if (readings[peak - 1] >= readings[peak + 1]) {
				second = peak - 1;
				offset = max_reading - readings[second];
				bestIndex = zeroRowIndex[peak - 1];
				for (int i = zeroRowIndex[second]; i < zeroRowIndex[peak]; ++i)
					if (Math.abs(attenuationTable[i + 1][peak]
							- attenuationTable[i + 1][second] - offset) <= Math
							.abs(attenuationTable[i][peak]
									- attenuationTable[i][second] - offset))
						bestIndex = i + 1;
				double linear1 = Math.pow(10.0, readings[peak - 1] / 10.0);
				double linear2 = Math.pow(10.0, readings[peak] / 10.0);
				double linear3 = Math.pow(10.0, readings[peak + 1] / 10.0);
				accuracy = (linear1 + linear2 + linear3) / linear_sum;
				accuracy = (1.0 - Math.abs(accuracy - weightTable[bestIndex])
						/ weightTable[bestIndex]) * 100.0;
			}
		}

		// At the first or last row there is no neighbour row on one side, so distance is that
		// row's position without interpolation.
		if (bestIndex != 0 && bestIndex != (attenuationTable.length - 1)) {
			// A product of at most zero means offset lies between the gaps of rows bestIndex and
			// bestIndex+1, so distance is interpolated linearly at 3 units per row. With gaps 2.0
			// and 4.0 at row 20 and an offset of 3.0, slope is 1.5 and distance is 61.5, or 1.5
			// after the shift below.
			if ((offset - (attenuationTable[bestIndex][peak] - attenuationTable[bestIndex][second]))
					* (offset - (attenuationTable[bestIndex + 1][peak] - attenuationTable[bestIndex + 1][second])) <= 0.0) {
				double slope = 3.0 / (attenuationTable[bestIndex + 1][peak]
						- attenuationTable[bestIndex + 1][second] - (attenuationTable[bestIndex][peak] - attenuationTable[bestIndex][second]));
				distance = (offset - (attenuationTable[bestIndex][peak] - attenuationTable[bestIndex][second]))
						* slope + bestIndex * 3;
				// Truncates toward zero at three decimals.
				distance = (int) (distance * 1000.0) / 1000.0;
			} else if ((offset - (attenuationTable[bestIndex][peak] - attenuationTable[bestIndex][second]))
					* (offset - (attenuationTable[bestIndex - 1][peak] - attenuationTable[bestIndex - 1][second])) <= 0.0) {
				// Otherwise tries the interval to the previous row and interpolates backward from
				// row bestIndex.
				double slope = 3.0 / (attenuationTable[bestIndex][peak]
						- attenuationTable[bestIndex][second] - (attenuationTable[bestIndex - 1][peak] - attenuationTable[bestIndex - 1][second]));
				distance = bestIndex
						* 3
						- (attenuationTable[bestIndex][peak]
								- attenuationTable[bestIndex][second] - offset)
						* slope;
				distance = (int) (distance * 1000.0) / 1000.0;
			} else {
				// offset lies in neither adjacent interval, so the matched row's position is used
				// as is; the * 1000 / 1000.0 only turns it into a double.
				distance = bestIndex * 3 * 1000 / 1000.0;
			}
		} else {
			distance = bestIndex * 3 * 1000 / 1000.0;
		}
		// Shifts the row scale so that row 20 maps to 0 and rows 0 and 40 map to -60 and 60.
		distance -= 60.0;

		complete = true;

		// Returns the fit truncated toward zero at two decimals, while the accuracy field keeps
		// full precision.
		return (int) (accuracy * 100.0) / 100.0;
	}

	@Override
	public String toString() {
		// Two-digit channel labels, so channel 1 prints as E01.
		DecimalFormat df = new DecimalFormat("00");
		String record = "MAC: " + database.macAddress + "\n";
		record += "Power: " + formatDbm(power) + "\n";
		for (int i = 0; i < database.channelCount; ++i)
			record += "E" + df.format(i + 1) + ": " + formatDbm(readings[i])
					+ "\n";
		record += "Theta: " + Double.toString(theta) + " deg\n";
		record += "Phi: " + Double.toString(phi) + " deg\n";
		return record;
	}
}

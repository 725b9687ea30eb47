// Standalone trigonometry and rounding utilities used by the game engine.
// Values are fixed point with a scale of 64; angles are in 1/64 degree units (360 degrees = 23040 units).
public final class GeoMath {

	// 64 * e^0 .. 64 * e^4
	private static final int[] expTable = { 64, 173, 472, 1285, 3494 };

	// Rounds a fixed-point value to the nearest multiple of 64.
	private static int roundToStep(int value) {
		return (value + 32) & (~63);
	}

	public static final int unitsOf(int fixedValue) {
		return roundToStep(fixedValue) >> 6;
	}

	public static final int combine(int units, int thousandths) {
		return ((units << 6) + (thousandths << 6) / 1000);
	}

	// Divides numerator by denominator in fixed format, clamping to the int range.
	public static final int safeRatio(int num, int den) {
		long scaled;		
		if ((scaled = (((long) num) << 6) / den) > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		else if ((scaled) < -Integer.MAX_VALUE) {
			return -Integer.MAX_VALUE;
		}
		else {
			return (int) scaled;
		}
	}

	private static final short[] sineTable = new short[] {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 
		11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 
		21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 
		32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 
		41, 41, 42, 43, 44, 45, 46, 46, 47, 48, 
		49, 49, 50, 51, 51, 52, 53, 53, 54, 54, 
		55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 
		60, 60, 60, 61, 61, 61, 62, 62, 62, 62, 
		63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 
		64
	};

	// Returns 64 * sin(angle) for the given internal angle using a quarter-wave table.
	public static final int sine(int angle) {
		int a2;
		if ((a2 = angle % 23040) < 0) {
			a2 += 23040;
		}

		if (a2 <= 5760) {
			return sineTable[unitsOf(a2)];
		}
		else if (a2 <= 11520) {
			return sineTable[180 - unitsOf(a2)];
		}
		else if (a2 <= 17280) {
			return -sineTable[unitsOf(a2) - 180];
		}
		else {
			return -sineTable[360 - unitsOf(a2)];
		}
	}

	public static final int cosine(int angle) {
		return sine(5760 - angle);
	}

	private static final int[] tangentTable = { 
		0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 
		11, 13, 14, 15, 16, 17, 18, 20, 21, 22,
		23, 25, 26, 27, 29, 30, 31, 33, 34, 36,
		37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 
		54, 56, 58, 60, 62, 65, 67, 69, 72, 74,		  
		77, 80, 83, 86, 89, 93, 96, 100, 104, 108,
		113, 117, 122, 128, 134, 140, 147, 154, 162, 171, 
		180, 191, 202, 216, 230, 247, 266, 288, 314, 345,
		382, 428, 486, 561, 664, 813, 1046, 1465, 2444, 7333,
		33554431 
	};

	// Binary search in the tangent table; returns the matching angle in internal units.
	private static int searchIndex(int value) {
		boolean negative;
		if (negative = value < 0) value = -value;
		
		int low = 0;
		int high = tangentTable.length - 1;
		int mid = 0;
		while (low + 1 != high) {
			mid = ((low + high) >> 1);
			if (value < tangentTable[mid]) {
				high = mid;
			}
			else {
				low = mid;
			}
		}

		return ((negative ? -low : low) << 6);
	}

	// Returns the angle whose tangent equals y/x, plus 180 degrees if x is negative.
	public static final int angleOf(int y, int x) {
		if (x > 0) {
			return searchIndex(safeRatio(y, x));
		}
		else if (x < 0) {
			return 11520 + searchIndex(safeRatio(y, x));
		}
		else {
			return y > 0 ? 5760 : -5760;
		}
	}

	public static final int[] delta(int x, int y, int x2, int y2) { 
		return new int[] { x - x2, y - y2 }; 
	}

	public static final int cross(int[] v1, int[] v2) { 
		return ((v1[0] * v2[1]) - (v1[1] * v2[0])); 
	}	
}

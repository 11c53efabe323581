/*
 * Integer sine, cosine and 2D rotation for angles of 256 steps per turn, with unit values scaled
 * to 16384. sin reads a half-turn table and gets the second half and negative angles by sign
 * flips. cos shifts by a quarter turn. mulSin and mulCos scale an int by those values and shift
 * back down, rounding toward zero.
 */
package unnamed;

// Fixed-point trigonometry: 256 angle steps per turn, 1.0 == 1 << 14.
public final class FixedTrig {

	public static final short[] sineTable;

	/**
	 * The product must fit an int, so value should stay below 131072 in magnitude; mulSin(100, 64)
	 * is 100 * 16384 >> 14 = 100.
	 */
	public static final int mulSin(int value, int angle) {
		return fromFixed(value * sin(angle));
	}

	public static final int mulCos(int value, int angle) {
		return fromFixed(value * cos(angle));
	}

	public static final int sin(int angle) {
		int result = 0;
		// Java's remainder keeps the dividend's sign, so the sign is stripped here and restored at
		// the end: sin(-64) is -16384, and sin(192) is -sineTable[64].
		int index = angle % 256;
		try {
			if (index < 0) index = -index;
			if (index >= 128) {
				result = -sineTable[index % 128];
			} else {
				result = sineTable[index];
			}
			if (angle < 0) result = -result;
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	public static final int cos(int angle) {
		return sin(64 + angle);
	}

	public static final int rotateX(int x, int y, int angle) {
		return mulCos(x, angle) - mulSin(y, angle);
	}

	public static final int rotateY(int x, int y, int angle) {
		return mulSin(x, angle) + mulCos(y, angle);
	}

	public static final int abs(int value) {
		return value < 0 ? value * -1 : value;
	}

	public static final int toFixed(int value) {
		int result = value;
		if (value < 0) {
			result = (value *= -1) << 14;
			result *= -1;
		} else {
			result = value << 14;
		}
		return result;
	}

	/**
	 * Shifting the magnitude rounds negatives toward zero: -3 gives 0 where a plain >> would give
	 * -1.
	 */
	public static final int fromFixed(int value) {
		int result = value;
		if (value < 0) {
			result = (value *= -1) >> 14;
			result *= -1;
		} else {
			result = value >> 14;
		}
		return result;
	}

	static {
		sineTable = new short[]{0, 402, 804, 1205, 1606, 2006, 2404, 2801, 3196, 3590, 3981, 4370, 4756, 5139, 5520, 5897, 6270, 6639, 7005, 7366, 7723, 8076, 8423, 8765, 9102, 9434, 9760, 10080, 10394, 10702, 11003, 11297, 11585, 11866, 12140, 12406, 12665, 12916, 13160, 13395, 13623, 13842, 14053, 14256, 14449, 14635, 14811, 14978, 15137, 15286, 15426, 15557, 15679, 15791, 15893, 15986, 16069, 16143, 16207, 16261, 16305, 16340, 16364, 16379, 16384, 16379, 16364, 16340, 16305, 16261, 16207, 16143, 16069, 15986, 15893, 15791, 15679, 15557, 15426, 15286, 15137, 14978, 14811, 14635, 14449, 14256, 14053, 13842, 13623, 13395, 13160, 12916, 12665, 12406, 12140, 11866, 11585, 11297, 11003, 10702, 10394, 10080, 9760, 9434, 9102, 8765, 8423, 8076, 7723, 7366, 7005, 6639, 6270, 5897, 5520, 5139, 4756, 4370, 3981, 3590, 3196, 2801, 2404, 2006, 1606, 1205, 804, 402, 0};
	}
}

/*
 * Signed fixed-point arithmetic on int values with a settable number of fraction bits, 12 by
 * default, so 4096 stands for 1.0. setPrecision rewrites the shared static scale fields that every
 * other method reads, so values made under one precision must not be mixed with another. Multiply
 * and divide scale their operands down until they fit in 31 bits, and sin and cos build on both.
 */
package unnamed;

public abstract class FixedMath {
	private static int fracBits = 12;
	private static int decimalDigits = 4;
	private static int one = 4096;
	private static int fracMask = one - 1;
	private static int decimalScale = 10000;
	private static int invShift = 0;

	private static int piValue = 12868;
	private static int[] scaleTable = {
		one,
		11134,
		30266,
		82270,
		223636
	};
	public static int piScaled = piValue;

	/**
	 * Out-of-range bits change nothing and return the current digit count. The digit count is how
	 * often one divides by 10 before reaching zero: 12 bits give 4096, 409, 40, 4, so 4 digits and
	 * decimalScale 10000.
	 */
	public static final int setPrecision(int newBits) {
		if (newBits > 12 || newBits < 0)
			return decimalDigits;
		
		fracBits = newBits;
		one = 1 << newBits;
		invShift = 12 - fracBits;
		decimalDigits = 0;
		decimalScale = 1;
		fracMask = one - 1;
		// Shifting right by invShift rescales the 12-bit constant to the new precision.
		piScaled = piValue >> invShift;

		for (int digitGroups = one; digitGroups != 0; digitGroups /= 10) {
			decimalDigits++;
			decimalScale *= 10;
		}

		return decimalDigits;
	}

	public static final int floor(int fixed) {
		// The arithmetic shift floors toward negative infinity, so -1.5 (raw -6144) gives -2.
		return fixed >> fracBits;
	}

	public static final int fromInt(int i) {
		return i << fracBits;
	}

	public static final int parse(String str) {
		int start = 0;
		if (str.charAt(0) == 45) start = 1;

		int period = str.indexOf(46);
		String fraction = "-1";
		if (period >= 0) {
			fraction = str.substring(period + 1, str.length());

			while (fraction.length() < decimalDigits)
				fraction = fraction + "0";
			if (fraction.length() > decimalDigits)
				fraction = fraction.substring(0, decimalDigits);
		} else period = str.length();

		int wholePart = 0;
		if (start != period) wholePart = Integer.parseInt(str.substring(start, period));

		int fracPart = Integer.parseInt(fraction) + 1;
		int retVal = (wholePart << fracBits) + ((fracPart << fracBits) / decimalScale);

		if (start == 1) retVal = -retVal;

		return retVal;
	}

	public static final int max(int i1, int i2) {
		return (i1 >= i2) ? i1 : i2;
	}

	public static final int roundToPlaces(int fixedNum, int decimalPlaces) {		
		int divisor = 10;
		for (int i = 0; i < decimalPlaces; ++i) divisor *= 10;

		// With decimalPlaces 1 the divisor is 100, so 5/100 adds 204 raw units at 12 bits, about
		// 0.05, and the offset takes the sign of fixedNum.
		int divResult = divide(fromInt(5), fromInt(divisor));
		if (fixedNum < 0) divResult = -divResult;

		return fixedNum + divResult;
	}

	public static final int multiply(int factor1, int factor2) {
		boolean negLimitFlag = false;
		int fBits = fracBits;
		int fMask = fracMask;

		// If either factor is a whole number, a single integer product is enough.
		if ((fracMask & factor1) == 0) return (factor1 >> fBits) * factor2;
		else if ((fracMask & factor2) == 0) return factor1 * (factor2 >> fBits);
		else if ((factor1 < 0) && (factor2 > 0) || (factor1 > 0) && (factor2 < 0)) negLimitFlag = true;

		if (factor1 < 0) factor1 = -factor1;
		if (factor2 < 0) factor2 = -factor2;
		while (max(factor1, factor2) >= (1 << 31 - fBits)) {
			factor1 >>= 1;
			factor2 >>= 1;
			fMask >>= 1;
			fBits--;
		}
		// Sums four partial products of whole and fraction parts: 1.5 × 2.5 (6144, 10240) gives
		// 8192 + 1024 + 2048 + 4096 = 15360, which is 3.75.
		int result = (((factor1 >> fBits) * (factor2 >> fBits)) << fBits) +
		             ((factor1 & fMask) * (factor2 & fMask) >> fBits) +
		             ((factor1 & ~fMask) * (factor2 & fMask) >> fBits) +
		             ((factor1 & fMask) * (factor2 & ~fMask) >> fBits);

		// Restores the fraction bits dropped while the operands were scaled down.
		result <<= fracBits - fBits;
		if (result < 0) throw new ArithmeticException("Overflow");
		else if (negLimitFlag) return -result;

		return result;
	}

	public static final int divide(int numerator, int denominator) {
		boolean negLimitFlag = false;
		int fBits = fracBits;

		// A whole-number denominator is divided by its integer part directly.
		if (denominator == one) return numerator;
		else if ((denominator & fracMask) == 0) return numerator / (denominator >> fBits);
		else if ((numerator < 0) && (denominator > 0) || (numerator > 0) && (denominator < 0)) negLimitFlag = true;

		if (numerator < 0) numerator = -numerator;
		if (denominator < 0) denominator = -denominator;
		while (max(numerator, denominator) >= (1 << 31 - fBits)) {
			numerator >>= 1;
			denominator >>= 1;
			fBits--;
		}

		// Shifting the numerator first keeps the quotient in fixed point, and the earlier scaling
		// keeps that shift inside 31 bits.
		numerator = (numerator << fBits) / denominator;
		numerator <<= fracBits - fBits;
		
		if (negLimitFlag) return -numerator;
		
		return numerator;
	}

	public static final int squareRootIter(int n, int iterations) {
		if (n < 0) n = 0;
		if (n == 0) return 0;

		// Newton's method starts from (n + 1.0) / 2 and then averages x with n / x on each round.
		int x = n + one >> 1;
		for (int i = 0; i < iterations; ++i) x = x + divide(n, x) >> 1;

		if (x < 0) throw new ArithmeticException("Overflow");

		return x;
	}

	public static final int squareRoot(int n) {
		return squareRootIter(n, 16);
	}

	public static final int cos(int angle) {
		// Uses the identity cos(a) = sin(π/2 − a).
		return sin((piScaled / 2) - angle);
	}

	public static final int sin(int rads) {
		int degrees = multiply(rads, divide(fromInt(180), piScaled));
		degrees %= fromInt(360);

		if (degrees < 0) degrees = fromInt(360) + degrees;

		// Folds the angle into -90 to 90 degrees by the symmetry of sine, so dividing by 90 gives
		// a polynomial input from -1 to 1.
		if (degrees >= fromInt(90) && (degrees < fromInt(270))) degrees = fromInt(180) - degrees;
		else if (degrees >= fromInt(270) && (degrees < fromInt(360))) degrees = -(fromInt(360) - degrees);

		degrees /= 90;

		int degrees2 = multiply(degrees, degrees);

		// polynomial approximation over a quarter turn
		int sinNum = multiply(-18 >> invShift, degrees2);
		// Constants are stored at 12 bits and shifted to the current precision; the odd polynomial
		// is evaluated Horner-style in the squared input.
		sinNum += 326 >> invShift;
		sinNum = multiply(sinNum, degrees2);
		sinNum -= 2646 >> invShift;
		sinNum = multiply(sinNum, degrees2);
		sinNum += 6434 >> invShift;
		sinNum = multiply(sinNum, degrees);

		return sinNum;
	}

}

package support.core.math;

/**
 * Clamping of measured sizes into a range.
 */
public final class RangeClamp {

	private RangeClamp() {
	}

	/**
	 * The measured width held within [min, max]: never narrower than min, never wider than max (min
	 * wins when max is below it).
	 */
	public static float clampWidth(int measured, int min, float max) {
		return Math.max(min, Math.min(measured, max));
	}
}

/*
 * Maps a summed signal level to a weight on a piecewise-linear curve that rises from 0.2 to 0.45
 * and is clamped at both ends.
 */
package com.alnozo.placeengine.wifi;

public final class SignalWeight {

	public static float rssiWeight(float levelSum) {
		final float RSSIWeight5Range1 = 50;
		final float RSSIWeight5Range2 = 20;
		final float RSSIWeight5StartValue1 = 0.3f;
		final float RSSIWeight5StartValue2 = 0.2f;
		final float RSSIWeight5MaxValue = 0.45f;
		final float RSSIWeight5Range3 = 150;

		float result;

		if (levelSum > RSSIWeight5Range3) {
			result = RSSIWeight5MaxValue;
		} else if (levelSum > RSSIWeight5Range1) {
			// Between 50 and 150 the weight climbs linearly from 0.3 to 0.45; for example, 100
			// gives 0.3 + 0.15 × 50 / 100 = 0.375.
			result = RSSIWeight5StartValue1
					+ (RSSIWeight5MaxValue - RSSIWeight5StartValue1)
							* (levelSum - RSSIWeight5Range1)
							/ (RSSIWeight5Range3 - RSSIWeight5Range1);
		} else if(levelSum > RSSIWeight5Range2) {
			result = RSSIWeight5StartValue2
					+ (RSSIWeight5StartValue1 - RSSIWeight5StartValue2)
							* (levelSum - RSSIWeight5Range2)
							/ (RSSIWeight5Range1 - RSSIWeight5Range2);
		}else{
			result = RSSIWeight5StartValue2;
		}

		return result;
	}
}

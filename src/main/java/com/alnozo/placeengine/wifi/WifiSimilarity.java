/*
 * Scores how alike two lists of WifiType readings are by blending a cosine similarity with two
 * Jaccard-style ratios, all built from the same level sums. Each level is shifted up by 91 and
 * readings at or below -91 are dropped. Readings pair up through equals, and a null or empty list
 * scores 0.
 */
package com.alnozo.placeengine.wifi;

import java.util.List;

public final class WifiSimilarity{

	public static float similarity(List<WifiType> wifis_a, List<WifiType> wifis_b){
		float sim = 0.0f;

		if(wifis_a == null || wifis_a.isEmpty() || wifis_b == null || wifis_b.isEmpty()) return sim;
		float _CosineSimilarity_upper = 0.0f;
		float _CosineSimilarity_a_square_sum = 0.0f;
		float _CosineSimilarity_b_square_sum = 0.0f;
		float _CosineSimilarity_lower_a_square_sum = 0.0f;
		float _CosineSimilarity_lower_b_square_sum = 0.0f;
		float _CosineSimilarity_lower = 0;
		int tmpLevel_a = 0;
		int tmpLevel_b = 0;

		for (WifiType item_a : wifis_a) {

			// The shift maps -91 to 0. For example, a level of -61 becomes 30 and adds 900 to the
			// squared sum.
			if (item_a.level > -91) {
				tmpLevel_a = item_a.level;
				tmpLevel_a = tmpLevel_a + 91;
			} else {
				continue;
			}
			_CosineSimilarity_a_square_sum += ((float) tmpLevel_a * tmpLevel_a);

			for (WifiType item_b : wifis_b) {
				// A reading without a BSSID still counts in its own list's squared sum but can
				// match nothing.
				if (item_a.BSSID == null) break;
				if (item_b == null || item_b.BSSID == null) continue;

				if (item_a.equals(item_b)) {
					if (item_b.level > -91) {
						tmpLevel_b = item_b.level;
						tmpLevel_b = tmpLevel_b + 91;
					} else {
						continue;
					}

					// Each matching pair adds its product to the shared numerator and its squares
					// to the matched-only sums. An item that matches twice adds twice.
					_CosineSimilarity_upper += ((float) tmpLevel_a * tmpLevel_b);

					_CosineSimilarity_lower_a_square_sum += ((float) tmpLevel_a * tmpLevel_a);
					_CosineSimilarity_lower_b_square_sum += ((float) tmpLevel_b * tmpLevel_b);
				}
			}
		}

		for (WifiType item_b : wifis_b) {

			if (item_b.level > -91) {
				tmpLevel_b = item_b.level;
				tmpLevel_b = tmpLevel_b + 91;
			} else {
				continue;
			}

			_CosineSimilarity_b_square_sum += ((float) tmpLevel_b * tmpLevel_b);
		}

		// Both denominators have the form a² + b² − a·b: the first uses matched readings only, the
		// second uses every kept reading.
		_CosineSimilarity_lower = (_CosineSimilarity_lower_a_square_sum + _CosineSimilarity_lower_b_square_sum - _CosineSimilarity_upper);
		float _CosineSimilarity_union = (_CosineSimilarity_a_square_sum + _CosineSimilarity_b_square_sum - _CosineSimilarity_upper);

		float _JaccardIndexZ = _CosineSimilarity_union > 0 ? _CosineSimilarity_upper / _CosineSimilarity_union : 0;
		float _JaccardIndexR = _CosineSimilarity_lower > 0 ? _CosineSimilarity_upper / _CosineSimilarity_lower : 0;

		float _result_JaccardIndex = 0;

		if(_CosineSimilarity_union > 0 && _CosineSimilarity_lower > 0){
			// blend both ratios, weighting the matched-only ratio by 1.3 times its denominator
			float p  = (float)(_CosineSimilarity_lower * 1.3);
			float total = _CosineSimilarity_union + p;
			_result_JaccardIndex = _JaccardIndexR * p / total + _CosineSimilarity_union / total * _JaccardIndexZ;
		}
		else{
			_result_JaccardIndex = _JaccardIndexZ;
		}

		float _CosineSimilarity = 0;
		float _CosineSimilarity_norm = 0;

		// The norms cover every kept reading, so readings seen in only one list pull the cosine
		// down.
		_CosineSimilarity_norm = (float) (Math.sqrt(_CosineSimilarity_a_square_sum) * Math.sqrt(_CosineSimilarity_b_square_sum));
		_CosineSimilarity = _CosineSimilarity_norm != 0 ? _CosineSimilarity_upper / _CosineSimilarity_norm : 0;

		sim = 0.4f * _CosineSimilarity + 0.6f * (_result_JaccardIndex);  // 코사인인덱스와 자카드 인덱스를 가중치로 율한 최종 유사도 결과

		return sim;
	}
}

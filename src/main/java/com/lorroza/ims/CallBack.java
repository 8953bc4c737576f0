package com.lorroza.ims;

import java.util.Map;

/**
 * Answers the library's callback calls with the result map (rspCd, rspDtlCd, rspDc, rspMsg and
 * whatever the sign-in server added).
 */
public interface CallBack {
	void sSoCallBack(Map<String, Object> result);
}

package com.lorroza.ims;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class LogUtil {

	private LogUtil(){
	}

	/** Writes msg to the Android log at level "e", "i" or else debug, only when debugMode is true. */
	static void log(Boolean debugMode, String level, String tag, String msg){
		if (Boolean.TRUE.equals(debugMode)) {
			Log.println("e".equals(level) ? Log.ERROR : "i".equals(level) ? Log.INFO : Log.DEBUG, tag, msg);
		}
	}

	static String nvl(Object value, String fallback){
		return value == null ? fallback : String.valueOf(value);
	}

	static boolean isEmpty(Object value){
		return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0;
	}

	static Map<String, Object> getResultMap(String rspCd, String rspDtlCd, String rspDc, String rspMsg){
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("rspCd", rspCd);
		result.put("rspDtlCd", rspDtlCd);
		result.put("rspDc", rspDc);
		result.put("rspMsg", rspMsg);
		return result;
	}

	/** Switches the context's resources to langCode (a language tag such as "ko"); "" keeps the locale. */
	static void setLocale(Context context, String langCode){
		if (isEmpty(langCode)) return;
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(Locale.forLanguageTag(langCode));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}

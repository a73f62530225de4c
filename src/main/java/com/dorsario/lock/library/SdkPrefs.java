/*
 * Static accessors for SDK settings in the private SharedPreferences file "sdk", opened once from
 * the first Context given and reused after that. Getters return null for unset keys, and writes go
 * through PrefsEditorHelper.apply.
 */
package com.dorsario.lock.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsario.lock.library.prefs.PrefsEditorHelper;

public class SdkPrefs {
	
	private static SharedPreferences prefs = null;
	
	public static SharedPreferences getPrefs(Context cxt) {
		if (prefs == null) {
			prefs = cxt.getSharedPreferences("sdk", Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	public static String getUserPhone(Context cxt) {
		return getPrefs(cxt).getString("user_phone", null);
	}
	
	public static String getUserLatitude(Context cxt) {
		return getPrefs(cxt).getString("user_latitude", null);
	}
	
	public static String getUserLongitude(Context cxt) {
		return getPrefs(cxt).getString("user_longitude", null);
	}
	
	public static String getApplicationType(Context cxt) {
		return getPrefs(cxt).getString("application_type", null);
	}

	public static String getChannelId(Context cxt) {
		return getPrefs(cxt).getString("channel_id", null);
	}
	// 设备id
	public static String getEquipmentId(Context cxt) {
		return getPrefs(cxt).getString("equipment_id", null);
	}

	public static void setEquipmentId(Context cxt, String equipmentId){
		// A null id leaves the stored value unchanged.
		if(equipmentId == null){
			return ;
		}
		SharedPreferences.Editor editor = getPrefs(cxt).edit();
		editor.putString("equipment_id", equipmentId);
		PrefsEditorHelper.apply(editor);
	}
	
	public static String getTokenId(Context cxt) {
		return getPrefs(cxt).getString("token_id", null);
	}
	// 保存u_id-token
	public static void setUserAndToken(Context cxt, String u_id_token) {
		SharedPreferences.Editor editor = getPrefs(cxt).edit();
		// Splits on "-": "42-abc" stores u_id "42" and token_id "abc", and "a-b-c" keeps only "a"
		// and "b". With no dash, the whole value, null included, becomes token_id and u_id is left
		// as it was.
		if (u_id_token != null && u_id_token.contains("-")) {
			String u_id_token_array[] = u_id_token.split("-");
			editor.putString("u_id", u_id_token_array[0]);
			editor.putString("token_id", u_id_token_array[1]);
		} else {
			editor.putString("token_id", u_id_token);
		}
		PrefsEditorHelper.apply(editor);
	}
	// 获取uid
	public static String getUserId(Context cxt) {
		return getPrefs(cxt).getString("u_id", null);
	}
	public static void setAppKey(Context cxt, String pwd) {
		PrefsEditorHelper.apply(getPrefs(cxt).edit().putString("app_key", pwd));
	}
	public static String getAppKey(Context cxt) {
		return getPrefs(cxt).getString("app_key", null);
	}
}

/*
 * Wraps one private SharedPreferences file in static getters and setters for reader settings, the
 * user record, hobby tags, per-id flags and the storage root used by PathUtil. init(Context) must
 * run before any other call, because every accessor dereferences the static prefs field. Each
 * setter writes with commit(), so the value is on disk before it returns. The user is stored as
 * Gson JSON, and the coin alert flag is mirrored to a file in PathUtil's key directory, which the
 * getter falls back to.
 */
package com.pelverix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.core.sdk.utils.FileUtil;
import com.core.sdk.utils.GsonUtil;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.User;

public class ShareRefrenceUtil {

    private static final String PREF_FILE_NAME = "com_ireader_city_you_qi";

    private static final String HOBBY_TAG_ID_KEY = "KEY_HOBBY_TAG_ID";

    private static final String HOBBY_LAST_SEND_TAG_ID_KEY = "KEY_HOBBY_LAST_SEND_TAG_ID";

	private static final String BG_LOCAL_PATH_KEY = "bg_local_path";
	
	private static final String BG_TEXT_COLOR_KEY = "bg_text_color";

    private static final String HOBBY_SELECTED_KEY = "hobby_selected";

    private static final String USER_INFO_KEY = "KEY_USER_INFO";

    private static final String APP_ROOT_DIR_KEY = "KEY_APP_ROOT_DIR_2";

    private static final String FIRST_CHANNEL_NAME_KEY = "KEY_FIRST_CHANNEL_NAME";

    private static final String OPEN_UMENG_PUSH_KEY = "KEY_OPEN_UMENG_PUSH_STATUS";

    private static final String TTS_SPEAKER_NAME_KEY = "KEY_TTS_SPEAKER_NAME";

    private static final String TTS_SPEED_NUM_KEY = "KEY_TTS_SPEED_NUM";

    private static final String COIN_LAST_ALERT_FLAG_KEY="KEY_COIN_LAST_ALERT_FLAG";

    /**
     * Null until init runs.
     */
    private static SharedPreferences prefs = null;

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static int getHobbyTagId() {
        // Defaults to 3, which getHobbyName maps to "hobby_none".
        return prefs.getInt(HOBBY_TAG_ID_KEY, 3);
    }
    
    public static void setHobbyTagId(int hobbyTagId) {
        prefs.edit().putInt(HOBBY_TAG_ID_KEY, hobbyTagId).commit();
    }

    public static int getHobbyLastSendTagId() {
        return prefs.getInt(HOBBY_LAST_SEND_TAG_ID_KEY, -1);
    }

    public static void setHobbyLastSendTagId(int hobbyTagLastSendId) {
        prefs.edit().putInt(HOBBY_LAST_SEND_TAG_ID_KEY, hobbyTagLastSendId).commit();
    }

    public static String getHobbyName(int hobbyId) {
        // Ids of zero or below fall back to the stored tag id. Only 1, 2, 3 and 22 have names, and
        // any other id gives "hobby_none"; e.g. getHobbyName(-1) with nothing stored reads 3 and
        // returns "hobby_none".
        if (hobbyId <= 0) {
            hobbyId = getHobbyTagId();
        }
        String resultName = "hobby_none";
        if (hobbyId == 1) {
            resultName = "hobby_boy";
        } else if (hobbyId == 2) {
            resultName = "hobby_girl";
        } else if (hobbyId == 3) {
            resultName = "hobby_none";
        } else if (hobbyId == 22) {
            resultName = "hobby_publishing";
        }
        return resultName;
    }

    public static boolean isAppFlagSet(PathUtil.AppType appType){
        boolean isSet=false;

        // market_other builds key the flag by SupperApplication.getAppKey() instead of the enum
        // name, so each market build keeps its own flag; other types use "key_" plus the enum
        // name, e.g. "key_bidu60". setAppFlag must derive the key the same way.
        if(appType== PathUtil.AppType.market_other){
            String appKey= SupperApplication.getAppKey();
            isSet=prefs.getBoolean("key_"+appKey,false);
        }else {
            isSet = prefs.getBoolean("key_" + appType.name(), false);
        }

        return isSet;
    }
    public static void setAppFlag(PathUtil.AppType appType,boolean isSet){

        if(appType== PathUtil.AppType.market_other){
            String appKey= SupperApplication.getAppKey();
            prefs.edit().putBoolean("key_" + appKey, isSet).commit();
        }else {
            prefs.edit().putBoolean("key_" + appType.name(), isSet).commit();
        }

    }

    public static String getBgLocalPath() {
        return prefs.getString(BG_LOCAL_PATH_KEY, null);
    }
    
    public static void setBgLocalPath(String path) {
        prefs.edit().putString(BG_LOCAL_PATH_KEY, path).commit();
    }
    
    public static int getBgTextColor() {
    	return prefs.getInt(BG_TEXT_COLOR_KEY, Color.parseColor("#737554"));
    }  
    
    public static void setBgTextColor(int color) {
    	 prefs.edit().putInt(BG_TEXT_COLOR_KEY, color).commit();
    } 

    public static boolean isHobbySelected() {
        return prefs.getBoolean(HOBBY_SELECTED_KEY, false);
    }

    public static void setHobbySelected(boolean hobbySelected) {
        prefs.edit().putBoolean(HOBBY_SELECTED_KEY, hobbySelected).commit();
    }

    public static long getSignTime(String id) {

        // Per-id values use the id followed by a fixed suffix, e.g. id "42" is stored under
        // "42sign"; the share and bind keys below follow the same pattern.
        return prefs.getLong(id + "sign", 0);
    }

    public static void setSignTime(String id, long timestamp) {

        prefs.edit().putLong(id + "sign", timestamp).commit();
    }

    public static String getShareText(String id) {

        return prefs.getString(id + "share", "");
    }

    public static void setShareText(String id, String text) {

        prefs.edit().putString(id + "share", text).commit();
    }

    public static boolean isBound(String id) {

        return prefs.getBoolean(id + "bind", false);
    }

    public static void setBound(String id, boolean bound) {

        prefs.edit().putBoolean(id + "bind", bound).commit();
    }

    public static User getUser() {
        String json = prefs.getString(USER_INFO_KEY, null);
        User user = null;
        // Null or blank JSON, including the "" written by setUser(null), reads back as no user.
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        user = GsonUtil.getGson().fromJson(json, User.class);
        return user;
    }

    public static void setUser(User user) {
        String json = "";
        // A null user is stored as an empty string rather than removed, and getUser treats that as
        // null.
        if (user != null) {
            json = GsonUtil.getGson().toJson(user);
        }
        prefs.edit().putString(USER_INFO_KEY, json).commit();
    }

    public static void setAppRootDir(String rootDir) {
        // Blank roots are ignored, so this method cannot clear a saved root;
        // PathUtil.resolveBasePath reads the root back through getAppRootDir.
        if (rootDir == null || rootDir.trim().length() == 0) return;
        prefs.edit().putString(APP_ROOT_DIR_KEY, rootDir).commit();
    }

    public static String getAppRootDir() {
        // Null until a root has been saved, which makes PathUtil scan the mount points.
        return prefs.getString(APP_ROOT_DIR_KEY, null);
    }

    public static String getFirstChannelName() {
        return prefs.getString(FIRST_CHANNEL_NAME_KEY, null);
    }

    public static void setFirstChannelName(String channelName) {
        // Blank names are ignored, so an earlier channel name is never overwritten with an empty
        // one.
        if (channelName == null || channelName.trim().length() == 0) return;
        prefs.edit().putString(FIRST_CHANNEL_NAME_KEY, channelName).commit();
    }

    public static boolean isUmengPushOpen() {
        // Defaults to true when never set.
        return prefs.getBoolean(OPEN_UMENG_PUSH_KEY, true);
    }

    public static void setUmengPushOpen(boolean open) {
        prefs.edit().putBoolean(OPEN_UMENG_PUSH_KEY, open).commit();
    }

    public static String getTtsSpeakerName() {
        return prefs.getString(TTS_SPEAKER_NAME_KEY, "local_xiaoyan");
    }

    public static void setTtsSpeakerName(String speakerName) {
        if (speakerName == null || speakerName.trim().length() == 0) return;
        prefs.edit().putString(TTS_SPEAKER_NAME_KEY, speakerName).commit();
    }

    public static int getTtsSpeedNum() {
        return prefs.getInt(TTS_SPEED_NUM_KEY, 50);
    }

    public static void setTtsSpeedNum(int speed) {
        // Values at or below 10 are stored as 10, e.g. 5 becomes 10 and 11 stays 11; no upper
        // bound is applied, and the getter defaults to 50.
        if (speed <= 10) speed = 10;
        prefs.edit().putInt(TTS_SPEED_NUM_KEY, speed).commit();
    }

    public static String getCoinLastAlertFlag(){
        String flag=prefs.getString(COIN_LAST_ALERT_FLAG_KEY, null);
        // When the preference is missing or blank, the copy in the key directory is read instead;
        // a read error is printed and the flag stays as read from prefs.
        if(flag==null||flag.trim().length()==0){
            try {
                flag= FileUtil.getTextByFilePath(PathUtil.getKeyDir()+"coin_act_flag.dat");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return flag;
    }

    public static void setCoinLastAlertFlag(String flag){
        if(flag==null||flag.trim().length()==0)return;
        // Written to both the preference and the key-directory file, so the getter's fallback
        // holds the same value.
        prefs.edit().putString(COIN_LAST_ALERT_FLAG_KEY, flag).commit();
        try {
            FileUtil.saveTextToFilePath(PathUtil.getKeyDir()+"coin_act_flag.dat",flag);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}

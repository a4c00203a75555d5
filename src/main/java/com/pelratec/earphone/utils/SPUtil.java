package com.pelratec.earphone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SharedPreferences 工具类
 */
public class SPUtil {
    /**
     * One editor is shared by every write in this class, and each put applies straight away.
     */
    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;
    private final Gson gson;
    private static SPUtil spUtil;

    /**
     * Preferences live in the private file "sp_data". Only the Context given here is kept.
     */
    private SPUtil(Context context) {
        sharedPreferences = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        gson = new Gson();
    }

    /**
     *  单例
     */
    public static SPUtil getInstance(Context context) {
        // Only the first caller's context builds the instance. Contexts passed on later calls are
        // ignored.
        if (spUtil == null){
            spUtil = new SPUtil(context);
        }
        return spUtil;
    }

    /**
     * int 类型 value值
     */
    public void putInt(String key, int num) {
        editor.putInt(key, num);
        editor.apply();
    }

    /**
     * String 字符串值value值
     */
    public void putString(String key, String content) {
        editor.putString(key, content);
        editor.apply();
    }

    /**
     * Boolean 类型 value值
     */
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * long 类型 value值
     */
    public void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * int 类型 value值
     * @param key 存储节点名称
     * @return value值
     */
    public int getInt(String key) {
        // Reading a missing key writes -1 under it and returns -1. After that, contains() is true
        // for the key.
        if (!sharedPreferences.contains(key)){
            putInt(key, -1);
            return -1;
        }
        return sharedPreferences.getInt(key, -1);
    }

    /**
     * String 字符串值value值
     * @param key 存储节点名称
     * @return value值
     */
    public String getString(String key) {
        // A missing key is stored as "" and "" is returned, so an unset value and an empty value
        // look the same to callers.
        if (!sharedPreferences.contains(key)){
            putString(key, "");
            return "";
        }
        return sharedPreferences.getString(key, "");
    }

    /**
     * boolean 类型 value值
     *
     * @param key 存储节点名称
     * @return value值
     */
    public boolean getBoolean(String key) {
        if (!sharedPreferences.contains(key)){
            putBoolean(key, false);
            return false;
        }
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * long 类型 value值
     *
     * @param key 存储节点名称
     * @return value值
     */
    public long getLong(String key) {
        if (!sharedPreferences.contains(key)){
            putLong(key, -1L);
            return -1L;
        }
        return sharedPreferences.getLong(key, -1L);
    }

    /**
     * 保存Object至SharedPreferences
     *
     * @param object 需要保存至SharedPreferences的Object对象
     * @param key    节点名
     */
    public void putObject(String key, Object object) {
        putString(key, gson.toJson(object));
    }

    /**
     * 获取Object
     * @param key 节点名
     * @return 获取到的Object对象
     */
    public <T> T getObject(String key, Class<T> clazz) {
        // A missing key is seeded with "" and null is returned. Later calls see "" and also return
        // null.
        if (!sharedPreferences.contains(key)){
            putString(key, "");
            return null;
        }
        String json = getString(key);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Gson parses the JSON into clazz. JSON that does not fit clazz makes Gson throw.
        return gson.fromJson(json, clazz);
    }

    /**
     * 清除SharedPreferences
     */
    public void removeAll(){
        // commit() writes synchronously here, unlike the apply() calls used by the other writes.
        editor.clear();
        editor.commit();
    }

    /**
     * 清除指定节点中的SharedPreferences
     * @param key 节点名
     */
    public void removeObject(String... key){
        // Each key is removed and applied one at a time. An empty argument list changes nothing.
        for (int i = 0; i < key.length; i++){
            editor.remove(key[i]);
            editor.apply();
        }
    }

    /**
     * 存储List
     *
     * @param key     节点key值
     * @param objList 需要保存的List
     */
    public void putObjList(String key, List objList) {
        // 解析成Json字符串
        String objString = gson.toJson(objList);
        // 存储到SharedPreferences
        putString(key, objString);
    }

    /**
     * 根据节点名获取List
     *
     * @param key 节点key值
     * @param clazz List元素的类型
     * @param <T> 需要获取的List类型
     */
    public <T> List<T> getObjList(String key, Class<T> clazz) {
        // 根据节点名获取对应List
        String objString = getString(key);
        // objString 为空，直接返回null
        if (TextUtils.isEmpty(objString)) {
            // A missing or empty value gives null, never an empty list. The getString call has
            // already seeded a missing key with "".
            return null;
        }
        // 否则，解析出objString，返回对应对象
        return gson.fromJson(objString, TypeToken.getParameterized(List.class, clazz).getType());
    }

    /**
     * 存标准map
     *
     * @param key     节点key值
     * @param map     需要保存的Map
     */
    public <K, V> boolean putMap(String key, Map<K, V> map) {
        // Any exception from Gson is caught and reported as false. apply() itself gives no success
        // status.
        try{
            // 解析成Json字符串
            String objString = gson.toJson(map);
            editor.putString(key, objString);
            editor.apply();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 取标准map
     *
     * @param key 节点key值
     *            return Map
     * @param keyClass Map键的类型
     * @param valueClass Map值的类型
     */
    public <K, V> HashMap<K, V> getMap(String key, Class<K> keyClass, Class<V> valueClass) {
        // 根据节点名获取对应Map
        String objString = getString(key);
        // objString 为空，直接返回null
        if (TextUtils.isEmpty(objString)) {
            // The same rule applies here: a missing or empty value returns null rather than an
            // empty map.
            return null;
        }
        return gson.fromJson(objString, TypeToken.getParameterized(HashMap.class, keyClass, valueClass).getType());
    }

    /**
     * 展示Map的数据结构
     */
    public <K, V> void showMapData(Map<K, V> map){
        for(K key: map.keySet()){
            // Logs one line per entry.
            ALog.d("qzh", "key:" + key + " value:" + map.get(key));
        }
    }
}

/*
 * Reads and writes single values in the private "share_data" SharedPreferences file, choosing the
 * typed getter or putter from the runtime type of the value passed in. Writes go through
 * EditorCompat, which looks up Editor.apply by reflection once and falls back to commit when apply
 * is absent or its call fails.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class PrefsUtil {
	/**
	 * 从配置文件中读取相关数据
	 * @param defValue 类型决定读取哪中方式进行读取
	 */
	public static Object getPref(Context context, String key, Object defValue){
		// Stays null when defValue is null or is not a String, Integer, Boolean, Float or Long, so
		// such calls always return null.
		Object value = null;
		SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
		if(defValue instanceof String){
			value = sp.getString(key, (String)defValue);
		}
		else if(defValue instanceof Integer){
			value = sp.getInt(key, (Integer)defValue);
		}
		else if(defValue instanceof Boolean){
			value = sp.getBoolean(key, (Boolean)defValue);
		}
		else if(defValue instanceof Float){
			value = sp.getFloat(key, (Float)defValue); 
		}
		else if(defValue instanceof Long){
			value = sp.getLong(key, (Long)defValue);
		}
		return value;
	}
	/**
	 * 向配置文件中存储相关数据
	 * @param value 类型决定存储哪种方式
	 */
	public static void putPref(Context context, String key, Object value){
		SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if(value instanceof String){
			editor.putString(key, (String)value);
		}
		else if(value instanceof Integer){
			editor.putInt(key, (Integer)value);
		}
		else if(value instanceof Boolean){
			editor.putBoolean(key, (Boolean)value);
		}
		else if(value instanceof Float){
			editor.putFloat(key, (Float)value);
		}
		else if(value instanceof Long){
			editor.putLong(key, (Long)value);
		}
		else{
			// Any other type is stored as its toString() text, so getPref can read it back only
			// with a String default. A null value throws NullPointerException here.
			editor.putString(key, value.toString());
		}
		EditorCompat.apply(editor);
	}
	
	public static abstract class EditorCompat {
	    /**
	     * Resolved once when EditorCompat is initialised; null means no public apply() was found.
	     */
	    public static final Method applyMethod = findApplyMethod();
	 
	    public static Method findApplyMethod() {
	        try {
	            Class cls = SharedPreferences.Editor.class;
	            return cls.getMethod("apply");
	        } catch (NoSuchMethodException unused) {
	            // fall through
	        }
	        return null;
	    }
	 
	    public static void apply(SharedPreferences.Editor editor) {
	        try {
	            // apply() queues the write asynchronously. Reaching commit() below means either no
	            // apply() was found or invoking it threw one of the caught exceptions.
	            if (applyMethod != null) {
	                applyMethod.invoke(editor);
	                return;
	            }
	        } catch (IllegalArgumentException unused) {
	            // fall through
	        } catch (IllegalAccessException unused) {
	            // fall through
	        } catch (InvocationTargetException unused) {
	            // fall through
	        }
	        editor.commit();
	    }
	}
}

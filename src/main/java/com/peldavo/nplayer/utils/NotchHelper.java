package com.peldavo.nplayer.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class NotchHelper {
    private static final String CLASS_NOTCH_SIZE_UTIL = "com.huawei.android.util.HwNotchSizeUtil";
    private static final String METHOD_HAS_NOTCH_IN_SCREEN = "hasNotchInScreen";
    private static final String METHOD_GET_NOTCH_SIZE = "getNotchSize";
    /**
     * Looked up by reflection through the context's class loader, so devices without this class
     * just get false.
     */
    public static boolean hasNotchInScreen(Context context){
        try { // class type 만 알고있으면 reflect 를 이용해서 호출할 수 있다.
            ClassLoader cl = context.getClassLoader();
            Class notchSizeUtis = cl.loadClass(CLASS_NOTCH_SIZE_UTIL); // 여기서 Class Not Found 예외 발생 할 수 있음.
            Method get = notchSizeUtis.getMethod(METHOD_HAS_NOTCH_IN_SCREEN); // NoSuchMethodException 예외 발생
            // The Class object passed as the receiver is ignored when the method is static.
            return(Boolean) get.invoke(notchSizeUtis);
        }catch(ClassNotFoundException e) {
            NLog.e("test", "hasNotchInScreen ClassNotFoundException");
            return false;
        }catch(NoSuchMethodException e){
            NLog.e("test", "hasNotchInScreen NoSuchMethodException");
            return false;
        }catch(Exception e){
            NLog.e("test", "hasNotchInScreen Exception");
            return false;
        }catch(Throwable tr){
            return false;
        }
    }

    /**
     * Returns {0,0} whenever the vendor class or method can't be reached or called.
     */
    public static int[] getNotchSize(Context context){
        int[] defaultSize = {0,0};
        try { // class type 만 알고있으면 reflect 를 이용해서 호출할 수 있다.
            ClassLoader cl = context.getClassLoader();
            Class notchSizeUtis = cl.loadClass(CLASS_NOTCH_SIZE_UTIL); // 여기서 Class Not Found 예외 발생 할 수 있음.
            Method get = notchSizeUtis.getMethod(METHOD_GET_NOTCH_SIZE); // NoSuchMethodException 예외 발생
            return (int[]) get.invoke(notchSizeUtis);
        }catch(ClassNotFoundException e) {
            NLog.e("test", "getNotchSize ClassNotFoundException");
            return defaultSize;
        }catch(NoSuchMethodException e){
            NLog.e("test", "getNotchSize NoSuchMethodException");
            return defaultSize;
        }catch(Exception e){
            NLog.e("test", "getNotchSize Exception");
            return defaultSize;
        }catch(Throwable tr){
            return defaultSize;
        }
    }
}

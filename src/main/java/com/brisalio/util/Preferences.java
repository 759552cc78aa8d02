package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Preferences {
    /**
     * Makes the interface work over SharedPreferences named after it: a method x(default, key)
     * reads the boolean that setX(value, key) stored under that key.
     */
    public static <T> T create(Class<T> type, Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(type.getName(), Context.MODE_PRIVATE);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String key = (String) args[1];
                if (method.getName().startsWith("set")) {
                    prefs.edit().putBoolean(key, (Boolean) args[0]).apply();
                    return null;
                }
                return prefs.getBoolean(key, (Boolean) args[0]);
            }
        }));
    }
}

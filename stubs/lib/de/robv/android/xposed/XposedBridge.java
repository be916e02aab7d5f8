/*
 * Stand-in for the Xposed framework API (a host program, not served). hookMethod registers callbacks per
 * method; on a device the framework redirects the method itself, here the host calls handleHookedMethod,
 * which runs the callbacks around the original method the way the framework does.
 */
package de.robv.android.xposed;

import android.util.Log;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final String TAG = "Xposed";
    private static final Map<Member, CopyOnWriteArrayList<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        }
        if (Modifier.isAbstract(hookMethod.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract methods: " + hookMethod);
        }
        hooks.computeIfAbsent(hookMethod, m -> new CopyOnWriteArrayList<>()).addIfAbsent(callback);
        return callback.new Unhook(hookMethod);
    }

    static void unhookMethod(Member hookMethod, XC_MethodHook callback) {
        CopyOnWriteArrayList<XC_MethodHook> callbacks = hooks.get(hookMethod);
        if (callbacks != null) callbacks.remove(callback);
    }

    /** The methods that have callbacks registered now (what the framework has redirected). */
    public static Set<Member> hookedMethods() {
        Set<Member> out = new LinkedHashSet<>();
        hooks.forEach((m, callbacks) -> { if (!callbacks.isEmpty()) out.add(m); });
        return out;
    }

    /**
     * A call of a hooked method: the before callbacks, the original (unless a callback set a result or a
     * throwable), then the after callbacks in reverse order. A throwing callback is logged and skipped.
     */
    public static Object handleHookedMethod(Member method, Object thisObject, Object[] args) throws Throwable {
        Object[] callbacks = hooks.containsKey(method) ? hooks.get(method).toArray() : new Object[0];
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args == null ? new Object[0] : args;

        int before = 0;
        for (; before < callbacks.length; before++) {
            try {
                ((XC_MethodHook) callbacks[before]).beforeHookedMethod(param);
            } catch (Throwable t) {
                Log.e(TAG, "beforeHookedMethod of " + method + " threw", t);
                param.setResult(null);
                param.returnEarly = false;
                continue;
            }
            if (param.returnEarly) {
                before++;
                break;
            }
        }
        if (!param.returnEarly) {
            try {
                param.setResult(invokeOriginalMethod(method, thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (int i = before - 1; i >= 0; i--) {
            Object lastResult = param.getResult();
            Throwable lastThrowable = param.getThrowable();
            try {
                ((XC_MethodHook) callbacks[i]).afterHookedMethod(param);
            } catch (Throwable t) {
                Log.e(TAG, "afterHookedMethod of " + method + " threw", t);
                if (lastThrowable == null) param.setResult(lastResult);
                else param.setThrowable(lastThrowable);
            }
        }
        if (param.hasThrowable()) throw param.getThrowable();
        return param.getResult();
    }

    private static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        if (method instanceof Method) {
            Method m = (Method) method;
            m.setAccessible(true);
            return m.invoke(thisObject, args);
        }
        Constructor<?> c = (Constructor<?>) method;
        c.setAccessible(true);
        try {
            return c.newInstance(args);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

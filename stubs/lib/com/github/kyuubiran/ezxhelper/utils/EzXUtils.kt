/*
 * Stand-in for EzXHelper 1.x utils (an Xposed helper library, not served): the members the module calls,
 * plain reflection over the class loader set by EzXHelperInit.initHandleLoadPackage, and hooks through
 * the XposedBridge stand-in.
 */
package com.github.kyuubiran.ezxhelper.utils

import com.github.kyuubiran.ezxhelper.init.InitFields
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Method

class Args(val args: Array<out Any?>)

class ArgTypes(val argTypes: Array<out Class<*>>)

fun args(vararg args: Any?) = Args(args)

fun argTypes(vararg argTypes: Class<*>) = ArgTypes(argTypes)

typealias MethodCondition = Method.() -> Boolean

typealias Hooker = (param: XC_MethodHook.MethodHookParam) -> Unit

fun loadClass(clzName: String, clzLoader: ClassLoader = InitFields.ezXClassLoader): Class<*> =
    Class.forName(clzName, false, clzLoader)

/** The first method declared by the class that meets [condition]. */
fun findMethod(
    clzName: String,
    classLoader: ClassLoader = InitFields.ezXClassLoader,
    condition: MethodCondition,
): Method = loadClass(clzName, classLoader).declaredMethods.firstOrNull { it.condition() }
    ?.apply { isAccessible = true }
    ?: throw NoSuchMethodException("$clzName: no method meets the condition")

fun Method.hookBefore(hook: Hooker): XC_MethodHook.Unhook =
    XposedBridge.hookMethod(this, object : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) = hook(param)
    })

fun Method.hookAfter(hook: Hooker): XC_MethodHook.Unhook =
    XposedBridge.hookMethod(this, object : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) = hook(param)
    })

private fun Class<*>.findFieldUp(name: String): Field {
    var c: Class<*>? = this
    while (c != null) {
        runCatching { c.getDeclaredField(name) }.getOrNull()?.let { it.isAccessible = true; return it }
        c = c.superclass
    }
    throw NoSuchFieldException("$name in ${this.name}")
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.getObjectAs(objName: String): T = javaClass.findFieldUp(objName).get(this) as T

/** Invokes the method [methodName] with exactly [argTypes], declared on the object's class or a superclass. */
fun Any.invokeMethod(methodName: String, args: Args = args(), argTypes: ArgTypes = argTypes()): Any? {
    var c: Class<*>? = javaClass
    while (c != null) {
        val m = runCatching { c.getDeclaredMethod(methodName, *argTypes.argTypes) }.getOrNull()
        if (m != null) {
            m.isAccessible = true
            return m.invoke(this, *args.args)
        }
        c = c.superclass
    }
    throw NoSuchMethodException("${javaClass.name}.$methodName")
}

fun Class<*>.newInstance(args: Args = args(), argTypes: ArgTypes = argTypes()): Any? =
    getDeclaredConstructor(*argTypes.argTypes).apply { isAccessible = true }.newInstance(*args.args)

/*
 * Calls a one-argument method, named by a FetchField, on a fixed target object. The constructor
 * looks up the method once, searching the target's class and then its superclasses, and makes it
 * accessible. Each invoke reuses that method and wraps any failure in an error naming the binding.
 */
package com.fenvedex.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes a named one-argument method of a target object by reflection.
 *
 */
public final class ReflectiveInvoker extends CallbackInvoker {

    private final Object target;
    private final FetchField binding;
    private final Method method;

    public ReflectiveInvoker(Object target, FetchField binding) {
        this.target = target;
        this.binding = binding;
        this.method = findMethod(this.target.getClass(), this.binding.getMethodName());
        this.method.setAccessible(true);
    }

    private Method findMethod(Class clazz, String name) {
        for (Method method : clazz.getDeclaredMethods()) {
            // Only the name and parameter count are checked, so with same-named one-argument
            // overloads the pick follows getDeclaredMethods order.
            if (name.equals(method.getName()) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        Class superClass = clazz.getSuperclass();
        if (superClass == Object.class) {
            throw ErrorMessages.MISSING_METHOD.newException(name, superClass.getName());
        }
        return findMethod(superClass, name);
    }

    @Override
    public void invoke(Object value) {
        try {
            method.invoke(target, value);
        } catch (Throwable error) {
            // Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
            // A RuntimeException cause is unwrapped so the reported error carries it directly.
            if (error instanceof InvocationTargetException && error.getCause() instanceof RuntimeException) {
                error = error.getCause();
            }
            throw ErrorMessages.INVOKE_FAILED.newException(error, binding.getFullName());
        }
    }
}

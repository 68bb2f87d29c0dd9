/*
 * Calls non-public methods of a VirtualFlow by reflection, caching each Method in a shared map
 * under the flow's class name plus "#" and the method name. getDeclaredMethod finds only methods
 * declared on the flow's own runtime class, not inherited ones. Any lookup or invocation failure
 * prints the stack trace and is otherwise ignored.
 */
package com.gluonhq.impl.charm.glisten.control.skin.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.ListCell;
import javafx.scene.control.skin.VirtualFlow;

public class ReflectionUtils {

    private final static Map<String, Method> methodMap = new HashMap<>();

    private ReflectionUtils() {
    }

    public static void recreateCells(VirtualFlow flow) {
        final Class<?> clazz = flow.getClass();
        // A failed lookup returns null, which computeIfAbsent does not store, so the lookup is
        // retried on each call.
        final Method recreateCellsMethod = methodMap.computeIfAbsent(clazz.getName()+"#recreateCells", s -> {
            try {
                final Method method = clazz.getDeclaredMethod("recreateCells");
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return null;
            }
        });
        if (recreateCellsMethod != null) {
            try {
                recreateCellsMethod.invoke(flow);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * methodName must name a no-argument method whose result is a ListCell; returns null when the
     * method is missing, not accessible or throws.
     */
    public static ListCell getCellWithinViewPort(final String methodName, VirtualFlow flow) {
        final Class<?> clazz = flow.getClass();
        final Method cellViewPortMethod = methodMap.computeIfAbsent(clazz.getName()+"#"+methodName, s -> {
            try {
                final Method method = clazz.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return null;
            }
        });
        if (cellViewPortMethod == null) {
            return null;
        }

        try {
            return (ListCell) cellViewPortMethod.invoke(flow);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return null;
        }
    }
}

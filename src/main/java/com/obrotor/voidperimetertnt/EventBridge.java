/*
 * Hooks a callback into a Fabric event through reflection alone. It reads the event object from a
 * named static field and builds a dynamic proxy that implements the named callback interface. The
 * proxy forwards each call's arguments to a CallbackBody, and the proxy is then registered on that
 * event.
 */
package com.obrotor.voidperimetertnt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class EventBridge {

    private EventBridge() {
    }

    static void register(String eventHolderClass, String eventField, String callbackInterface, CallbackBody invoker) throws Exception {
        ClassLoader loader = EventBridge.class.getClassLoader();
        // Passing null to get reads a static field, and forName's initialize flag makes sure the
        // holder class has set that field first.
        Object event = Class.forName(eventHolderClass, true, loader).getField(eventField).get(null);
        Class<?> iface = Class.forName(callbackInterface, true, loader);
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> "VoidPerimeterTNT callback for " + callbackInterface;
                    case "hashCode" -> System.identityHashCode(proxy);
                    // Equality is by identity, matching identityHashCode above; when no argument
                    // is given the proxy is compared with null, so the result is false.
                    case "equals" -> proxy == (args == null || args.length == 0 ? null : args[0]);
                    default -> null;
                };
            }

            // Methods with no parameters pass null as args, so an empty array is used instead.
            Object result = invoker.invoke(args == null ? new Object[0] : args);
            // Callbacks returning InteractionResult must not yield null; fall back to PASS.
            if (result == null && method.getReturnType().getName().equals("net.minecraft.world.InteractionResult")) {
                try {
                    result = method.getReturnType().getField("PASS").get(null);
                } catch (Throwable throwable) {
                    throw new IllegalStateException("VoidPerimeterTNT callback returned null InteractionResult", throwable);
                }
            }
            return result;
        };
        Object callback = Proxy.newProxyInstance(loader, new Class<?>[]{iface}, handler);
        Method register = Class.forName("net.fabricmc.fabric.api.event.Event", true, loader)
                .getMethod("register", Object.class);
        register.invoke(event, callback);
    }

    @FunctionalInterface
    interface CallbackBody {
        /**
         * Receives the interface method's arguments in order, and whatever it returns becomes the
         * callback's return value.
         */
        Object invoke(Object[] args) throws Throwable;
    }
}

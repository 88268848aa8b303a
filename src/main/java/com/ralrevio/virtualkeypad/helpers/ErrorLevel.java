/*
 * Resolves a thrown object by walking its class hierarchy on this level, calling the handler
 * registered for each exact class, and then asks the parent level. It returns whether any handler
 * accepted the error.
 */
package com.ralrevio.virtualkeypad.helpers;

import java.util.HashMap;
import java.util.Map;

public class ErrorLevel {
    /**
     * Keyed by exact class; subclasses are matched through the superclass walk in onError, not by
     * map lookup.
     */
    public Map<Class<? extends Throwable>, ErrorHandler> handlers = new HashMap<>();
    public ErrorLevel parent;

    public interface ErrorHandler<T extends Throwable> {
        boolean onError(T throwable);
    }

    public ErrorLevel() {}

    public ErrorLevel(ErrorLevel parent) {
        this.parent = parent;
    }

    public boolean onError(Throwable throwable) {
        // Example: a FileNotFoundException tries the handlers for FileNotFoundException,
        // IOException, Exception and Throwable in turn, and the loop stops at Object. A handler
        // that returns false lets the walk continue to the superclass.
        for (Class<?> clazz = throwable.getClass(); Throwable.class.isAssignableFrom(clazz); clazz = clazz.getSuperclass()) {
            if (handlers.containsKey(clazz)) {
                // A handler that throws counts as having handled the error.
                boolean result = true;
                try {
                    result = handlers.get(clazz).onError(throwable);
                } catch (Exception none) {}

                if (!result) {
                    continue;
                }

                return true;
            }
        }

        // The parent is asked only when no handler on this level returned true.
        if (parent != null) {
            try {
                return parent.onError(throwable);
            } catch (Exception none) {
                return true;
            }
        }

        return false;
    }

    /**
     * Registering the same class again replaces the earlier handler.
     */
    public <T extends Throwable> void handle(Class<T> clas, ErrorHandler<T> handler) {
        handlers.put(clas, handler);
    }
}

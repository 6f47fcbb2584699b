package com.mellano.msbase.resource.handler.config;

import java.util.List;

/**
 *
 * this class is used to get call back to its caller or that caller's caller,
 * and so on, using getClassContext.<br>
 * <br>
 * isCallerClass checks whether any of the classes given as args appears in
 * the current call stack<br>
 * <br>
 *
 */
public class SecurityManagerImpl extends SecurityManager {

    /**
     * An empty list always returns false. The check stops at the first listed class found on the
     * stack.
     */
    public boolean isCallerClass(List<Class<?>> classList) {

        // getClassContext returns the classes on the current call stack, with this class at index
        // 0.
        Class<?>[] classContext = getClassContext();
        for (int i = 0; i < classList.size(); i++) {
            Class<?> currClass = classList.get(i);

            // The inner loop scans the whole stack once for each candidate, so the cost grows with
            // list size times stack depth.
            for (int t = classContext.length - 1; t >= 0; t--) {
                if (classContext[t] == currClass) {
                    return true;
                }
            }
        }
        return false;
    }

}

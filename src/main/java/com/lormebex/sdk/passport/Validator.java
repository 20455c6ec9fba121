package com.lormebex.sdk.passport;

/**
 * Argument checks for the passport classes.
 */
public final class Validator {

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            // The message names the argument, e.g. "Argument 'activity' cannot be null".
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }
}

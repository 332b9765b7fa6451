/*
 * One ConsentState is created at class load, and all code reads this same instance.
 */
package com.lanbezo.admobmediation;

/** The one consent store the module shares. */
public final class ConsentDefaults {
    public static final ConsentState consentState = new ConsentState();

    private ConsentDefaults() {
    }
}

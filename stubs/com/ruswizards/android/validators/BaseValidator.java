// Stand-in for the validators library (com.ruswizards.android.validators), which is not served:
// the base type of the validators and their modes.
package com.ruswizards.android.validators;

public abstract class BaseValidator {

    /** Auto re-checks the view as the user types; Manual checks only on performCheck(). */
    public enum ValidationMode { Auto, Manual }
}

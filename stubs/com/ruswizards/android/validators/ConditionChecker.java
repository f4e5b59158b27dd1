// Stand-in for the validators library (com.ruswizards.android.validators), which is not served:
// one rule a validator checks, with the message shown when it fails.
package com.ruswizards.android.validators;

public abstract class ConditionChecker {
    private final String errorMessage;

    protected ConditionChecker(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public abstract boolean check(String text);
}

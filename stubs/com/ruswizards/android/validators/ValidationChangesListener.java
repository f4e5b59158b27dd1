// Stand-in for the validators library (com.ruswizards.android.validators), which is not served:
// the listener for a validator's valid/invalid state.
package com.ruswizards.android.validators;

public interface ValidationChangesListener {
    void onValidationStateUpdated(BaseValidator validator, boolean valid);
}

// Stand-in for the validators library (com.ruswizards.android.validators), which is not served:
// checks an EditText against its rules and shows the first failure with setError.
package com.ruswizards.android.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class EditTextValidator extends BaseValidator {
    private final List<ConditionChecker> checkers = new ArrayList<ConditionChecker>();
    private EditText editText;
    private ValidationChangesListener listener;

    public void setViewToValidate(EditText view, ValidationMode mode) {
        editText = view;
        if (mode == ValidationMode.Auto) {
            view.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    performCheck();
                }
            });
        }
    }

    /** The listener is told the result of every performCheck(). */
    public void setValidationChangesListener(ValidationChangesListener listener) {
        this.listener = listener;
    }

    public void addConditionChecker(ConditionChecker checker) {
        checkers.add(checker);
    }

    public void clearCheckers() {
        checkers.clear();
    }

    /** Returns the message of the first rule that fails, or null when every rule passes. */
    public String checkConditions() {
        String text = editText.getText().toString();
        for (ConditionChecker checker : checkers) {
            if (!checker.check(text)) {
                return checker.getErrorMessage();
            }
        }
        return null;
    }

    /** Checks and shows the failure on the EditText (or clears it); returns true when valid. */
    public boolean performCheck() {
        String error = checkConditions();
        editText.setError(error);
        if (listener != null) {
            listener.onValidationStateUpdated(this, error == null);
        }
        return error == null;
    }
}

// Stand-in for the validators library (com.ruswizards.android.validators), which is not served:
// the rule "the text is not empty".
package com.ruswizards.android.validators;

public class NotEmptyChecker extends ConditionChecker {

    public NotEmptyChecker(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean check(String text) {
        return text != null && text.length() > 0;
    }
}

// Stand-in for the validators library (com.ruswizards.android.validators), which is not served:
// the rule "the whole text matches a regular expression".
package com.ruswizards.android.validators;

import android.util.Patterns;

import java.util.regex.Pattern;

public class RegexpChecker extends ConditionChecker {
    private final Pattern pattern;

    public RegexpChecker(String regex, String errorMessage) {
        super(errorMessage);
        pattern = Pattern.compile(regex);
    }

    public static RegexpChecker createEmailRegexpChecker(String errorMessage) {
        return new RegexpChecker(Patterns.EMAIL_ADDRESS.pattern(), errorMessage);
    }

    @Override
    public boolean check(String text) {
        return pattern.matcher(text == null ? "" : text).matches();
    }
}

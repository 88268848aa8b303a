/*
 * Registers a list of rules for each view and checks all of them in valid(). The first error for
 * each view is stored in that view's tag and, for a TextView, shown with setError. A rule returns
 * null to pass or a localized message to fail. Factory methods build rules that take a parameter
 * and fill it into the message through StrSubstitutor.
 */
package com.ralrevio.virtualkeypad.helpers;

import android.view.View;
import android.widget.TextView;

import com.ralrevio.virtualkeypad.R;
import com.ralrevio.virtualkeypad.VirtualKeypadApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.text.StrSubstitutor;

public class Validator {
    /**
     * Key passed to setTag(int, Object); after valid(), the tag holds each view's latest error, or
     * null when it passed.
     */
    public final static int ERROR_TAG = 1769952773;

    public interface Validation<V extends View> {
        String error(V view);
    }

    public final static Validation<TextView> present = (view) -> {
        if (view.getText().toString().isEmpty()) {
            return getString(R.string.must_be_present);
        }

        return null;
    };

    public static final Validation<TextView> isCrudeEmail = (view) -> {
        String value = view.getText().toString();

        if (!(value.contains("@") && value.contains("."))) {
            return getString(R.string.error_invalid_email);
        }

        return null;
    };

    /**
     * Keyed by view in a HashMap, so views are checked in no fixed order.
     */
    Map<View, List<Validation>> validations = new HashMap<>();

    /**
     * Calling this again for the same view replaces its earlier rules. It returns this so calls
     * can be chained.
     */
    public <V extends View> Validator validate(V view, Validation<V>... validations) {
        this.validations.put(view, Arrays.asList(validations));
        return this;
    }

    /**
     * Every view is checked even after one fails, so all errors are shown at once. Within one
     * view, checking stops at the first failing rule. Views that pass get a null error, which
     * clears an earlier one. Focus is requested for each failing TextView in map order, so the
     * last one requested keeps it.
     */
    public boolean valid() {
        boolean success = true;

        for (View view : validations.keySet()) {
            String error = null;

            for (Validation validation : validations.get(view)) {
                error = validation.error(view);

                if (error != null) {
                    success = false;
                    break;
                }
            }

            view.setTag(ERROR_TAG, error);

            if (TextView.class.isInstance(view)) {
                TextView textView = (TextView) view;
                textView.setError(error);
                if (error != null) {
                    textView.requestFocus();
                }
            }
        }

        return success;
    }

    private static String getString(int id) {
        return VirtualKeypadApplication.Companion.getInstance().getString(id);
    }

    public static Validation<TextView> minLength(int min) {
        // Counts characters in the text. The message's ${length} placeholder is replaced with min;
        // for example, min 4 gives "4".
        return (view) -> {
            if (view.getText().toString().length() >= min) {
                return null;
            }

            String error = getString(R.string.too_short);
            Map variables = new HashMap();
            variables.put("length", Integer.toString(min));
            return new StrSubstitutor(variables).replace(error);
        };
    }

    public static Validation<TextView> maxLength(int max) {
        return (view) -> {
            if (view.getText().toString().length() <= max) {
                return null;
            }

            String error = getString(R.string.too_long);
            Map variables = new HashMap();
            variables.put("length", Integer.toString(max));
            return new StrSubstitutor(variables).replace(error);
        };
    }

    public static Validation<TextView> minValue(int min) {
        return (view) -> {
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and that
            // exception propagates out of valid(). Putting present earlier in the same validate
            // call stops an empty field before it reaches this rule.
            if (Integer.parseInt(view.getText().toString()) >= min) {
                return null;
            }

            String error = getString(R.string.too_low);
            Map variables = new HashMap();
            variables.put("value", Integer.toString(min));
            return new StrSubstitutor(variables).replace(error);
        };
    }

    public static Validation<TextView> maxValue(int max) {
        return (view) -> {
            // Needs a parsable number for the same reason as minValue; ${value} in the message is
            // replaced with max.
            if (Integer.parseInt(view.getText().toString()) <= max) {
                return null;
            }

            String error = getString(R.string.too_high);
            Map variables = new HashMap();
            variables.put("value", Integer.toString(max));
            return new StrSubstitutor(variables).replace(error);
        };
    }

    public static Validation<TextView> matches(TextView other) {
        return (view) -> {
            // Reads the other view's text each time valid() runs, and compares exactly, including
            // case.
            if (!view.getText().toString().equals(other.getText().toString())) {
                return getString(R.string.doesnt_match);
            }

            return null;
        };
    }

    public static Validation<TextView> unique(Set<String> others) {
        return (view) -> {
            // Exact membership test against the given set, checked each time valid() runs.
            if (others.contains(view.getText().toString())) {
                return getString(R.string.not_unique);
            }

            return null;
        };
    }

    public static Validation<TextView> unique(Boolean unique) {
        return (view) -> {
            // The flag is captured when the rule is created, so the result never changes after
            // that.
            if (unique) {
                return null;
            }

            return getString(R.string.not_unique);
        };
    }
}

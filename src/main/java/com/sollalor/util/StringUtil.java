package com.sollalor.util;

import android.content.Context;

/**
 * Spinner helpers for string arrays whose items read "value;label": the spinner shows the labels
 * and the code stores the values.
 */
public class StringUtil {

    private StringUtil() {
    }

    /** The labels of the array, in its order. */
    public static String[] getSpinnerItems(Context context, int arrayRes) {
        String[] items = context.getResources().getStringArray(arrayRes);
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            labels[i] = label(items[i]);
        }
        return labels;
    }

    /** The position of the item holding the value; 0 (the first) when none does. */
    public static int getSpinnerPosition(Context context, int arrayRes, String value) {
        String[] items = context.getResources().getStringArray(arrayRes);
        for (int i = 0; i < items.length; i++) {
            if (value(items[i]).equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /** The value of the item showing the label; null when none does. */
    public static String getSpinnerValue(Context context, int arrayRes, String label) {
        for (String item : context.getResources().getStringArray(arrayRes)) {
            if (label(item).equals(label)) {
                return value(item);
            }
        }
        return null;
    }

    private static String value(String item) {
        int split = item.indexOf(';');
        return split < 0 ? item : item.substring(0, split);
    }

    private static String label(String item) {
        int split = item.indexOf(';');
        return split < 0 ? item : item.substring(split + 1);
    }
}

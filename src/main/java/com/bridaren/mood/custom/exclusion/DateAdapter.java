/*
 * Gson exclusion strategy that drops any field tagged with ExcludeField and never excludes a whole
 * class.
 */
package com.bridaren.mood.custom.exclusion;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Skips fields annotated with {@link ExcludeField}.
 */
public class DateAdapter implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(ExcludeField.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // No type is excluded.
        return false;
    }
}

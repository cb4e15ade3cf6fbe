/*
 * Field marker kept at runtime so DateAdapter can find it through Gson's FieldAttributes.
 */
package com.bridaren.mood.custom.exclusion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcludeField {
    // Field tag only annotation
}

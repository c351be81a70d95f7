/*
 * Runtime-visible field annotation carrying an optional name, two flags for showing empty values,
 * and a scope that defaults to both.
 */
package com.pelmerio.commons.serialize.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Serialize {
    String name() default "";
    boolean showEmptyValue() default false;
    boolean showEmptyValueAsString() default false;
    SerializeScope scope() default SerializeScope.BOTH;

}

package com.pelmerio.commons.serialize.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * pojoObjectType has no default, so every annotated type must set it explicitly.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SerializeObject {
    /**
     * Prefix for the java annotated fieldname expected in the JsonObject mapping.
     */
    String javaFieldPrefix() default "";
    
    /**
     * postfix for the java annotated fieldname expected in the JsonObject mapping.
     */
    String javaFieldPostFix() default "";
    
    /**
     * use either the pojo classname or the configured value to identify the correct PojoObject at runtime
     */
    String pojoObjectType();
}

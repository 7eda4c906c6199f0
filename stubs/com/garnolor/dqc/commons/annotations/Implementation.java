package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host server framework's annotation naming the type a class implements.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Implementation {

    Class<?> value();
}

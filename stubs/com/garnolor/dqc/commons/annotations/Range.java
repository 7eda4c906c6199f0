package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host server framework's annotation of a setting's allowed range.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {

    long lowerBound();
}

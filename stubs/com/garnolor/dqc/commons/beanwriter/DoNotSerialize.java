package com.garnolor.dqc.commons.beanwriter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host server framework's marker of methods its bean writer skips.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DoNotSerialize {
}

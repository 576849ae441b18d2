package me.coley.recaf.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for a bytecode editor's annotation that no registry here serves: a note on an
 * instruction offset, with no effect on the program.
 */
@Retention(RetentionPolicy.CLASS)
public @interface InsnComment {
    String At_0() default "";

    String At_4() default "";

    String At_36() default "";
}

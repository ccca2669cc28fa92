/* Stand-in for the FGL Enhance SDK's injection marker (not served by any registry). */
package com.fgl.enhance.injection.tools;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Inject {
    InsertionLocation insertion();

    InjectionMethod method();
}

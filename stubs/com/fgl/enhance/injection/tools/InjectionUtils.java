/*
 * Stand-in for the FGL Enhance SDK's injection bounds (not served by any registry): they mark the
 * code that Enhance's build tool inserts, and do nothing at run time.
 */
package com.fgl.enhance.injection.tools;

public class InjectionUtils {

    public static void START_INJECTION() {
    }

    public static void END_INJECTION() {
    }
}

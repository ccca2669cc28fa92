/* Stand-in for the FGL Enhance SDK's injection markers (not served by any registry). */
package com.fgl.enhance.injection.tools;

public enum InsertionLocation {
    START_OF_METHOD, AFTER_SUPER
}

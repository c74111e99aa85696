/*
 * Declares an empty public class with no fields or methods.
 */
package com.belvadex.core.lib;

public class TSAInternalGenerator {

}

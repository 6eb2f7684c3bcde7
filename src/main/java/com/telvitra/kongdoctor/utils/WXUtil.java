/*
 * Declares an empty class with no fields or methods.
 */
package com.telvitra.kongdoctor.utils;

public class WXUtil {
}

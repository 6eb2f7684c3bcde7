/*
 * Declares an empty class with no fields or methods.
 */
package com.telvitra.kongdoctor.bean;

public class PayChannels {
}

/*
 * A code-and-title pair; ConfigCheckResult keeps a list of these in air_brand.
 */
package com.telvitra.kongdoctor.bean;

public class AirBrand {
	public String code;
	public String title;
}

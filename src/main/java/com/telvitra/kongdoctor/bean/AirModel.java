/*
 * A code-and-title pair; ConfigCheckResult keeps a list of these in air_model.
 */
package com.telvitra.kongdoctor.bean;

public class AirModel {
    public String code;
    public String title;
}

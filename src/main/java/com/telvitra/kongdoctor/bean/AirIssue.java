/*
 * A code-and-title pair; ConfigCheckResult keeps a list of these in air_issue.
 */
package com.telvitra.kongdoctor.bean;

public class AirIssue {
    public String code;
    public String title;
}

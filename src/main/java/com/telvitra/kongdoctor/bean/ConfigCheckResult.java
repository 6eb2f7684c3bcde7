/*
 * Carries a config check reply: an update flag and timestamp, diagnosis price lists, and brand,
 * issue and model option lists.
 */
package com.telvitra.kongdoctor.bean;

import java.util.ArrayList;

public class ConfigCheckResult {
    public boolean has_update;
    public Diagnose diagnosis;
    public ArrayList<AirBrand> air_brand;
    public ArrayList<AirIssue> air_issue;
    public ArrayList<AirModel> air_model;
    public long update_time;
}

/*
 * Pairs an empty request event for a configuration check with a response event carrying the JSON
 * result and the check result.
 */
package com.telvitra.kongdoctor.events;

import com.telvitra.kongdoctor.bean.ConfigCheckResult;
import com.telvitra.kongdoctor.bean.JsonResult;

public class ConfigCheck {
    public static class ConfigCheckReqEvent {
    }
    public static class ConfigCheckResEvent {
        public JsonResult jsonResult;
        public ConfigCheckResult configCheckResult;
    }
}

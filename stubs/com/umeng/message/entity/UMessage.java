/*
 * Stand-in for Umeng's message (see com.umeng.message.PushAgent), read from JSON such as
 * {"display_type":"notification","title":"..","text":"..","ticker":"..","builder_id":1,
 *  "after_open":"go_custom","extra":{"number":".."}}.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String display_type;
    public String title;
    public String text;
    public String ticker;
    public int builder_id;
    public String after_open;
    public Map<String, String> extra = new HashMap<String, String>();

    public UMessage(JSONObject json) {
        display_type = json.optString("display_type", "notification");
        // Title, text and ticker are read from the top level, while Umeng's own messages carry
        // them inside a nested "body" object.
        title = json.optString("title");
        text = json.optString("text");
        ticker = json.optString("ticker");
        builder_id = json.optInt("builder_id");
        after_open = json.optString("after_open", "go_app");
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.optString(key));
            }
        }
    }
}

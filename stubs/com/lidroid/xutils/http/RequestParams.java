/* Stand-in for xUtils' RequestParams (see com.lidroid.xutils.HttpUtils): form fields and files. */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestParams {
    private final List<Map.Entry<String, String>> bodyParams = new ArrayList<Map.Entry<String, String>>();
    private final List<Map.Entry<String, File>> fileParams = new ArrayList<Map.Entry<String, File>>();

    /** A null value is left out, as the field has nothing to send. */
    public void addBodyParameter(String name, String value) {
        if (value != null) {
            bodyParams.add(new AbstractMap.SimpleEntry<String, String>(name, value));
        }
    }

    public void addBodyParameter(String name, File file) {
        fileParams.add(new AbstractMap.SimpleEntry<String, File>(name, file));
    }

    public List<Map.Entry<String, String>> getBodyParams() {
        return bodyParams;
    }

    public List<Map.Entry<String, File>> getFileParams() {
        return fileParams;
    }
}

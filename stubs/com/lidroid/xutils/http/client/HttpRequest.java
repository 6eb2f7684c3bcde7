/* Stand-in for xUtils' HttpRequest (see com.lidroid.xutils.HttpUtils): the request methods. */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }
}

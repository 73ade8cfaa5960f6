/*
 * HTTP status code paired with its parsed JSON body; the body may be null, and callers check it.
 */
package app.web;

import org.json.JSONObject;

public final class ApiResponse {
    public final int code;
    public final JSONObject body;

    public ApiResponse(int code, JSONObject body) {
        this.code = code;
        this.body = body;
    }
}

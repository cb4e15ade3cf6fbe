/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer of the Graph stand-in
 * (GraphRequest), null when the request failed, and the request for its next page.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection {NEXT, PREVIOUS}

    private final AccessToken token;
    private final JSONObject object;

    GraphResponse(AccessToken token, JSONObject object) {
        this.token = token;
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = object == null ? null : object.optJSONObject("paging");
        String link = paging == null ? null : paging.optString(direction == PagingDirection.NEXT ? "next" : "previous", null);
        return link == null ? null : new GraphRequest(token, link, null);
    }
}

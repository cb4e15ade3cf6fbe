/*
 * Stand-in for the Facebook Graph API: answers "me" with the account of
 * stubs/facebook/account.json and "me/posts" with the posts of stubs/facebook/posts.json, newest
 * first, from "since" (seconds) on, "limit" a page, the next page's path under paging.next. A
 * token that names another account gets no answer.
 */
package com.facebook;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Answers from the JSON files under stubs/facebook instead of calling the Graph API over the
 * network; a token whose user id differs from account.json's, a path other than "me" or
 * "me/posts", or any read or parse failure all give a response whose object is null.
 */
public class GraphRequest {
    private final AccessToken token;
    private final String path;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    GraphRequest(AccessToken token, String path, Callback callback) {
        this.token = token;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback) {
        return new GraphRequest(token, path, callback);
    }

    public GraphResponse executeAndWait() {
        JSONObject answer;
        try {
            answer = answer();
        } catch (Exception e) {
            answer = null;
        }
        return new GraphResponse(token, answer);
    }

    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = executeAndWait();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    private JSONObject answer() throws Exception {
        JSONObject account = new JSONObject(FacebookSdk.read("account.json"));
        if (token == null || !account.getString("id").equals(token.getUserId())) {
            return null;
        }
        Uri uri = Uri.parse(path);
        if ("me".equals(uri.getPath())) {
            JSONObject me = new JSONObject().put("id", account.getString("id")).put("name", account.optString("name"));
            if (account.has("picture")) {
                me.put("picture", new JSONObject().put("data", new JSONObject().put("url", account.getString("picture"))));
            }
            return me;
        }
        if (!"me/posts".equals(uri.getPath())) {
            return null;
        }
        String posts = FacebookSdk.read("posts.json");
        JSONArray all = new JSONArray(posts == null ? "[]" : posts);
        String since = uri.getQueryParameter("since");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            long created = format.parse(post.getString("created_time")).getTime() / 1000;
            if (since == null || created >= Long.parseLong(since)) {
                post.put("_seconds", created);
                found.add(post);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(b.optLong("_seconds"), a.optLong("_seconds")));
        // Pages by an offset query parameter that this code writes into paging.next itself,
        // whereas the Graph API builds its own next links.
        int offset = Integer.parseInt(uri.getQueryParameter("offset") == null ? "0" : uri.getQueryParameter("offset"));
        int limit = Integer.parseInt(uri.getQueryParameter("limit") == null ? "25" : uri.getQueryParameter("limit"));
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            found.get(i).remove("_seconds");
            data.put(found.get(i));
        }
        JSONObject page = new JSONObject().put("data", data);
        if (offset + limit < found.size()) {
            Uri.Builder next = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (!name.equals("offset")) {
                    next.appendQueryParameter(name, uri.getQueryParameter(name));
                }
            }
            next.appendQueryParameter("offset", String.valueOf(offset + limit));
            page.put("paging", new JSONObject().put("next", next.build().toString()));
        }
        return page;
    }
}

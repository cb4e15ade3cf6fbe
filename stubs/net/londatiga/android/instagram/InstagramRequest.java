/*
 * Stand-in for the Instagram library's InstagramRequest and the Instagram API
 * it calls: "/users/self" answers the account of stubs/instagram/account.json;
 * "/users/self/media/recent" the media of stubs/instagram/media.json, newest first, "count" a
 * page, older than "max_id" when given, the next page's URL under pagination.next_url. A token
 * that names another account fails (an exception, or the listener's error).
 */
package net.londatiga.android.instagram;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstagramRequest {
    private static final String API = "https://api.instagram.com/v1";
    private final String accessToken;

    /** The answer of an asynchronous request. */
    public interface InstagramRequestListener {
        void onSuccess(String response);

        void onError(String error);
    }

    public InstagramRequest(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The GET of an API endpoint with its parameters. */
    public String requestGet(String endpoint, List<NameValuePair> params) throws Exception {
        Uri.Builder url = Uri.parse(API + endpoint).buildUpon();
        for (NameValuePair param : params) {
            url.appendQueryParameter(param.getName(), param.getValue());
        }
        return get(url.build().toString(), new ArrayList<NameValuePair>());
    }

    /** The GET of a whole URL (a next page). */
    public String get(String url, List<NameValuePair> params) throws Exception {
        Uri uri = Uri.parse(url);
        JSONObject account = new JSONObject(InstagramSession.read("account.json"));
        // A bad token makes this stub throw, while the real Instagram API answers it with a meta
        // error body whose code is 400 and whose error_type is OAuthAccessTokenException.
        if (accessToken == null || !accessToken.equals("instagram:" + account.getString("id"))) {
            throw new Exception("OAuthAccessTokenException");
        }
        JSONObject answer = new JSONObject().put("meta", new JSONObject().put("code", 200));
        if (uri.getPath().equals("/v1/users/self")) {
            return answer.put("data", account).toString();
        }
        // Any path other than these two throws here, though the real API serves many more
        // endpoints.
        if (!uri.getPath().equals("/v1/users/self/media/recent")) {
            throw new Exception("not served: " + uri.getPath());
        }
        String file = InstagramSession.read("media.json");
        JSONArray all = new JSONArray(file == null ? "[]" : file);
        List<JSONObject> media = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            media.add(all.getJSONObject(i));
        }
        Collections.sort(media, (x, y) -> Long.compare(y.optLong("created_time"), x.optLong("created_time")));
        int from = 0;
        String maxId = uri.getQueryParameter("max_id");
        for (int i = 0; maxId != null && i < media.size(); i++) {
            if (media.get(i).optString("id").equals(maxId)) {
                from = i + 1;
            }
        }
        String count = uri.getQueryParameter("count");
        int to = Math.min(media.size(), from + (count == null ? 20 : Integer.parseInt(count)));
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) {
            data.put(media.get(i));
        }
        answer.put("data", data);
        JSONObject pagination = new JSONObject();
        if (to < media.size()) {
            String last = media.get(to - 1).optString("id");
            Uri.Builder next = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (!name.equals("max_id")) {
                    next.appendQueryParameter(name, uri.getQueryParameter(name));
                }
            }
            pagination.put("next_url", next.appendQueryParameter("max_id", last).build().toString());
            pagination.put("next_max_id", last);
        }
        return answer.put("pagination", pagination).toString();
    }

    /** Runs off the main thread and answers on it. */
    public void createRequest(final String method, final String endpoint, final List<NameValuePair> params, final InstagramRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    // The method argument is never read, so every request is a GET, unlike the
                    // library, which can also POST.
                    response = requestGet(endpoint, params);
                } catch (Exception e) {
                    final String error = String.valueOf(e.getMessage());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                    return;
                }
                final String answer = response;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(answer);
                    }
                });
            }
        }).start();
    }
}

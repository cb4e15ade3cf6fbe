/*
 * Pulls the signed-in user's own Facebook posts page by page through the Graph API, and reads the
 * user's basic profile. fetchPostsSince drives a blocking loop. fetchPage sends the first request
 * with a since bound in seconds, fetchNextPage replays the paging request that each page returns,
 * and parsePage turns each response into a list of FbPost plus the next request. Each non-empty
 * batch goes to the callback as it arrives, and the newest creation time seen is reported once at
 * the end. fetchProfile instead runs one asynchronous request and answers through its own
 * callback.
 */
package com.bridaren.mood.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.bridaren.mood.model.social.FbPost;
import com.bridaren.mood.model.social.FbUser;
import com.bridaren.mood.task.date.FbDateParser;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookTask {
    /**
     * Earliest point a full fetch reaches back to; fetchPosts converts it from milliseconds to the
     * seconds that the since parameter expects.
     */
    private static final Date startDate;

    static {
        startDate = new Date(1325376000000l);
    }

    /**
     * onProgress fires before and after each page, and onPosts fires once per page that kept any
     * posts. When a page cannot be read, onError is called and onComplete still follows with the
     * latest time gathered so far.
     */
    public interface FacebookPostsCallback {
        void onError();

        void onComplete(long latestTime);

        void onPosts(ArrayList<FbPost> posts);

        void onProgress();
    }

    public interface FacebookProfileCallback {
        void onError();

        void onProfile(FbUser profile);
    }

    /**
     * Full fetch from startDate, passed on in seconds.
     */
    public static void fetchPosts(@NonNull FacebookPostsCallback callback) {
        fetchPostsSince(startDate.getTime() / 1000, callback);
    }

    /**
     * Blocks the calling thread for every request and pauses 300 ms per page, so it has to run off
     * the main thread. Example: since = 1000 with posts created at 1500 and 1200 gives
     * onComplete(1500); with no posts the since value comes back unchanged.
     */
    public static void fetchPostsSince(long since, @NonNull FacebookPostsCallback callback) {
        // Latest post time seen so far, in seconds
        long latest = since;
        // Request for the next page, if any
        GraphRequest request = null;
        Pair<ArrayList<FbPost>, GraphRequest> pair = null;
        do {
            callback.onProgress();

            if (request == null) {
                // Only the first page is built from since; later pages reuse the paging request,
                // which carries the query forward.
                pair = fetchPage(since);
            } else {
                pair = fetchNextPage(request);
            }

            // A null pair means the response had no JSON object or no data array.
            if (pair == null || pair.first == null) {
                callback.onError();
                break;
            }

            // There's some posts
            if (pair.first.size() > 0) {
                callback.onPosts(pair.first);
            }

            // Get the latest date, convert to seconds
            for (FbPost post : pair.first) {
                // createdTime is in milliseconds; dividing by 1000 matches the seconds used for
                // since.
                long created = post.createdTime.getTime() / 1000;
                if (created > latest) {
                    latest = created;
                }
            }

            // Null here ends the loop after this page.
            request = pair.second;

            callback.onProgress();
            try {
                // Spaces out Graph requests; an interrupt is only logged and the loop carries on.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Condition to continue
            // 1. There's a paging
        } while (pair != null &&
                pair.second != null);

        callback.onComplete(latest);
    }

    @Nullable
    @WorkerThread
    private static Pair<ArrayList<FbPost>, GraphRequest> fetchPage(long since) {
        // Asks for 20 posts per page newer than since, with the fields that parsePage reads.
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                "me/posts?fields=from,id,description,message,created_time,status_type&limit=20&since=" + since,
                null);
        return parsePage(request.executeAndWait());
    }

    @Nullable
    @WorkerThread
    private static Pair<ArrayList<FbPost>, GraphRequest> fetchNextPage(GraphRequest request) {
        return parsePage(request.executeAndWait());
    }

    /**
     * Returns null when the body has no JSON object or no data array. Otherwise each entry with an
     * id, a parseable created_time and a description or message becomes an FbPost, with
     * description preferred over message. A page whose entries are all skipped still yields an
     * empty list and a next request, so paging goes on.
     */
    @Nullable
    @WorkerThread
    private static Pair<ArrayList<FbPost>, GraphRequest> parsePage(GraphResponse response) {
        JSONObject object = response.getJSONObject();
        if (object != null) {
            JSONArray dataArray = object.optJSONArray("data");
            if (dataArray != null) {
                ArrayList<FbPost> posts = new ArrayList<>();
                for (int i = 0; i < dataArray.length(); ++i) {
                    JSONObject json = dataArray.optJSONObject(i);
                    String id = json.optString("id");
                    String desc = json.optString("description");
                    String msg = json.optString("message");
                    Date date = FbDateParser.parse(json.optString("created_time"));

                    // Skip the empty posts
                    if ((TextUtils.isEmpty(desc) && TextUtils.isEmpty(msg)) ||
                            TextUtils.isEmpty(id) || date == null) {
                        continue;
                    }
                    String post = desc;
                    if (TextUtils.isEmpty(desc)) {
                        post = msg;
                    }
                    posts.add(new FbPost(id, post, date));
                }
                // Null when there is no next page or this page was empty, which ends the loop in
                // fetchPostsSince.
                GraphRequest nextRequest = dataArray.length() > 0 ? response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT) : null;

                return new Pair<>(posts, nextRequest);
            }

        }
        return null;
    }

    /**
     * Does not block: the request runs asynchronously and the anonymous callback parses it. A
     * missing name or id becomes an empty string through optString, and the picture URL stays
     * empty unless picture.data.url is present.
     */
    public static void fetchProfile(@NonNull final FacebookProfileCallback callback) {
        // Requests a 200 by 200 picture along with name and timezone; timezone is not read below.
        final String url = "me?fields=name,timezone,picture.width(200).height(200)";
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), url,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JSONObject object = response.getJSONObject();
                        if (object != null) {
                            String name = object.optString("name");
                            String id = object.optString("id");
                            String picture = "";
                            if (object.optJSONObject("picture") != null &&
                                    object.optJSONObject("picture").optJSONObject("data") != null &&
                                    !TextUtils.isEmpty(object.optJSONObject("picture").optJSONObject("data").optString("url"))) {
                                picture = object.optJSONObject("picture").optJSONObject("data").optString("url");
                            }

                            Log.d("FacebookTask", "Got Facebook profile!");

                            callback.onProfile(new FbUser(id, name, picture));

                        } else {
                            callback.onError();
                        }
                    }
                });

        request.executeAsync();
    }

}

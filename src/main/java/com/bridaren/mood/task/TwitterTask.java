/*
 * Downloads the user's tweets through the Twitter API client, walking the timeline from newest to
 * oldest, and loads the signed-in user's profile. fetchTimelineSince runs an AsyncTask on the
 * thread pool. Its runFetch calls fetchUserTimeline page by page, moving a max id below the oldest
 * tweet seen and tracking the newest id, while each page goes through publishProgress to onTweets
 * on the main thread. Paging stops on an empty page, a tweet older than startDate or a failed
 * request, and deliverResult then reports the newest id or an error. fetchCurrentUser verifies the
 * stored credentials in the same background manner and returns a TwitterUser.
 */
package com.bridaren.mood.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.bridaren.mood.model.social.TwitterUser;
import com.bridaren.mood.task.date.TwitterDateParser;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TwitterTask {
    /**
     * Oldest creation time worth reading; once a page holds a tweet before it, that page is still
     * delivered and paging stops.
     */
    private static final Date startDate;

    static {
        startDate = new Date(1420070400000l);
    }

    /**
     * onProgress runs on the background thread; onTweets, onComplete and onError run on the main
     * thread.
     */
    public interface TwitterTimelineCallback {
        void onError();

        void onComplete(long newestId);

        void onTweets(ArrayList<Tweet> tweets);

        void onProgress();
    }

    public static void fetchTimeline(@NonNull Long userId, @NonNull TwitterTimelineCallback callback) {
        // A null sinceId fetches back until startDate or the end of the timeline.
        fetchTimelineSince(userId, null, callback);
    }

    public static void fetchTimelineSince(@NonNull final Long userId, @Nullable final Long sinceId, @NonNull final TwitterTimelineCallback callback) {
        new AsyncTask<Void, ArrayList<Tweet>, Boolean>() {
            // Largest tweet id seen; runFetch writes it in the background, and deliverResult reads
            // it afterwards on the main thread.
            private Long newestId;

            {
                newestId = null;
            }


            @Override
            protected Boolean doInBackground(Void... params) {
                return runFetch(params);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                deliverResult(success);
            }

            @Override
            protected void onProgressUpdate(ArrayList<Tweet>... values) {
                deliverProgress(values);
            }

            protected Boolean runFetch(Void... params) {
                // Null on the first request so that the newest page comes back; after that it is
                // one less than the smallest id seen.
                Long maxId = null;
                boolean isEnd = false;
                ArrayList<Tweet> list;

                do {
                    Log.d("TwitterTask", "Retrieve tweet using MAXID: " + maxId + " SINCEID: " + sinceId);

                    callback.onProgress();
                    list = fetchUserTimeline(userId, sinceId, maxId);
                    // A later page that fails still ends with the newest id delivered.
                    if (list == null) {
                        // On the first page this means onError.
                        return newestId != null;
                    }

                    // An empty page skips this block and ends the loop; that happens at the since
                    // bound or the end of the timeline.
                    if (list.size() > 0) {
                        for (Tweet tweet : list) {
                            // Example: a page with ids 50, 48 and 45 makes maxId 45 and newestId
                            // 50, then maxId becomes 44, so the next request returns only tweets
                            // up to 44.
                            if (maxId == null) {
                                maxId = tweet.getId();
                            } else if (maxId > tweet.getId()) {
                                maxId = tweet.getId();
                            }

                            if (newestId == null) {
                                newestId = tweet.getId();
                            } else if (newestId < tweet.getId()) {
                                newestId = tweet.getId();
                            }
                            // A result of -1 is left out of the check, so such a tweet never ends
                            // paging.
                            long time = TwitterDateParser.parse(tweet.createdAt);
                            if (time != -1 && new Date(time).before(startDate)) {
                                isEnd = true;
                            }
                        }

                        if (newestId == null) {
                            return false;
                        }
                        // Request only tweets older than the oldest one seen
                        if (maxId != null) {
                            maxId -= 1;
                        }

                        callback.onProgress();

                        publishProgress(list);

                        // Pause between pages
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Until the end
                } while (!isEnd && list.size() > 0);
                return true;
            }

            protected void deliverProgress(ArrayList<Tweet>... values) {
                super.onProgressUpdate(values);
                if (values.length >= 1) {
                    ArrayList<Tweet> tweets = values[0];
                    if (tweets != null) {
                        callback.onTweets(tweets);
                    }
                }
            }

            protected void deliverResult(Boolean success) {
                super.onPostExecute(success);
                // Success with no new tweets falls back to sinceId, or to -1 (never synced) on a
                // first fetch.
                if (success != null && success) {
                    // We always need to give an ID of latest request
                    if (newestId == null) {
                        newestId = sinceId != null ? sinceId : -1L;
                    }
                    callback.onComplete(newestId);
                } else {
                    callback.onError();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Blocking request for the user's timeline between sinceId and maxId through the SDK's
     * statuses service. Returns a copy of the body, or null on an HTTP error, an empty body or an
     * IOException.
     */
    @Nullable
    @WorkerThread
    private static ArrayList<Tweet> fetchUserTimeline(@NonNull long userId, @Nullable Long sinceId, @Nullable Long maxId) {
        try {
            Response<List<Tweet>> response =
                    TwitterCore.getInstance().getApiClient().getStatusesService()
                            .userTimeline(userId, null, null, sinceId, maxId, false, true, null, false).execute();
            if (response.isSuccessful() && response.body() != null) {
                List<Tweet> list = response.body();
                Log.d("TwitterTask", "Successful retrieve tweets");
                return new ArrayList<>(list);
            } else {
                // Reading the error body can itself throw IOException, which falls into the catch
                // below.
                Log.e("TwitterTask", response.errorBody() != null ? response.errorBody().string() : "");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e("TwitterTask", "Not successful retrieve tweets");
        return null;
    }

    public interface TwitterProfileCallback {
        void onError();

        void onUser(TwitterUser user);
    }

    /**
     * Same AsyncTask pattern as the timeline: verifyUser runs in the background, and deliverUser
     * picks onUser or onError on the main thread.
     */
    public static void fetchCurrentUser(@NonNull final TwitterProfileCallback callback) {
        new AsyncTask<Void, Void, TwitterUser>() {
            @Override
            protected TwitterUser doInBackground(Void... params) {
                return loadUser(params);
            }

            @Override
            protected void onPostExecute(TwitterUser user) {
                deliverUser(user);
            }

            protected TwitterUser loadUser(Void... params) {
                return verifyUser();
            }

            protected void deliverUser(TwitterUser user) {
                super.onPostExecute(user);
                if (user != null) {
                    callback.onUser(user);
                } else {
                    callback.onError();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocking credentials check through the SDK's account service; returns null on an
     * unsuccessful response, an empty body or an IOException.
     */
    @WorkerThread
    private static TwitterUser verifyUser() {
        try {
            Response<User> response =
                    TwitterCore.getInstance().getApiClient().getAccountService().verifyCredentials(false, true).execute();
            if (response.isSuccessful() && response.body() != null) {
                return new TwitterUser(response.body());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}

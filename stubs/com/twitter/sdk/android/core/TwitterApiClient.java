/*
 * Stand-in for the Twitter Kit's API client: the statuses and the account service each answer
 * with a retrofit2.Call that does its work on the app's files when executed. The
 * account is <files dir>/stubs/twitter/account.json, its timeline <files dir>/stubs/twitter/tweets.json;
 * a call without the account's active session answers 401.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitterApiClient {
    private final Context context;

    TwitterApiClient(Context context) {
        this.context = context;
    }

    public StatusesService getStatusesService() {
        return new StatusesService();
    }

    public AccountService getAccountService() {
        return new AccountService();
    }

    /** The account of stubs/twitter/account.json, or null. */
    public static User account(Context context) {
        return read(context, "account.json", User.class);
    }

    private static <T> T read(Context context, String name, Class<T> type) {
        File file = new File(context.getFilesDir(), "stubs/twitter/" + name);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, type);
        } catch (IOException | JsonSyntaxException e) {
            return null;
        }
    }

    /** The signed-in account, when the active session is its. */
    private User signedIn() {
        User account = account(context);
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        return account != null && session != null && session.getUserId() == account.id ? account : null;
    }

    private static <T> Response<T> error(int code, String message) {
        return Response.error(code, ResponseBody.create(MediaType.parse("application/json"),
                "{\"errors\":[{\"message\":\"" + message + "\"}]}"));
    }

    public class StatusesService {
        /**
         * The user's tweets, newest first: ids above sinceId and up to maxId (inclusive), at most
         * count (20 when not given).
         */
        public Call<List<Tweet>> userTimeline(final Long userId, String screenName, final Integer count,
                                              final Long sinceId, final Long maxId, Boolean trimUser,
                                              Boolean excludeReplies, Boolean contributeDetails,
                                              Boolean includeRetweets) {
            return new FileCall<>(new Callable<Response<List<Tweet>>>() {
                @Override
                public Response<List<Tweet>> call() {
                    User account = signedIn();
                    if (account == null) {
                        return error(401, "Invalid or expired token.");
                    }
                    // Only userId picks the user, whereas the real API falls back to screenName;
                    // screenName and the trim, reply, contributor and retweet flags are ignored.
                    if (userId == null || userId != account.id) {
                        return error(404, "Sorry, that page does not exist.");
                    }
                    Tweet[] feed = read(context, "tweets.json", Tweet[].class);
                    List<Tweet> tweets = new ArrayList<>();
                    for (Tweet tweet : feed == null ? new Tweet[0] : feed) {
                        if ((sinceId == null || tweet.id > sinceId) && (maxId == null || tweet.id <= maxId)) {
                            tweet.user = account;
                            tweets.add(tweet);
                        }
                    }
                    Tweet[] sorted = tweets.toArray(new Tweet[0]);
                    Arrays.sort(sorted, (a, b) -> Long.compare(b.id, a.id));
                    // Count has no upper cap, unlike the real API's 200.
                    int limit = Math.min(sorted.length, count != null ? count : 20);
                    return Response.success(new ArrayList<>(Arrays.asList(sorted).subList(0, limit)));
                }
            });
        }
    }

    public class AccountService {
        public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus) {
            return new FileCall<>(new Callable<Response<User>>() {
                @Override
                public Response<User> call() {
                    User account = signedIn();
                    return account != null ? Response.success(account) : TwitterApiClient.<User>error(401, "Invalid or expired token.");
                }
            });
        }
    }

    /** A call that is answered from the files when executed. */
    private static class FileCall<T> implements Call<T> {
        private final Callable<Response<T>> work;
        private boolean executed;
        private boolean canceled;

        FileCall(Callable<Response<T>> work) {
            this.work = work;
        }

        @Override
        public Response<T> execute() throws IOException {
            // A call may run again here, whereas Retrofit's throws IllegalStateException.
            executed = true;
            try {
                return work.call();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public void enqueue(Callback<T> callback) {
            // Calls back on the calling thread before returning, whereas Retrofit runs the call in
            // the background and, on Android, calls back on the main thread.
            try {
                callback.onResponse(this, execute());
            } catch (IOException e) {
                callback.onFailure(this, e);
            }
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            // Only sets the flag, and execute still runs afterwards, unlike Retrofit.
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new FileCall<>(work);
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://api.twitter.com/1.1/").build();
        }
    }
}

/*
 * Authorizes google-http-client requests with a bearer token kept in SyncPrefs instead of fetching
 * one per request. Each request gets its own TokenInterceptor, and intercept puts the stored token
 * into the Authorization header. On a first 401 the handler fetches a new token through
 * JourneyTask's API with the credentials from withCredentials, stores it and asks for a retry,
 * whose intercept then reads the new value.
 */
package com.bridaren.mood.custom.auth;

import android.content.Context;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.BackOffUtils;
import com.google.api.client.util.Sleeper;
import com.bridaren.mood.task.JourneyTask;
import com.bridaren.mood.util.SyncPrefs;

import java.io.IOException;

public class TokenAuthInitializer implements HttpRequestInitializer {
    final Context context;
    private String email;
    private String accountId;
    private String deviceId;
    private String apiToken;
    private BackOff backOff;
    private Sleeper sleeper = Sleeper.DEFAULT;

    public TokenAuthInitializer(Context context) {
        this.context = context;
    }

    public static TokenAuthInitializer create(Context context) {
        return new TokenAuthInitializer(context);
    }


    /**
     * All four values are sent to getOauthToken when a 401 forces a refresh, so they must be set
     * before any request can be rejected.
     */
    public final TokenAuthInitializer withCredentials(String email,
                                                      String accountId, String deviceId, String apiToken) {
        this.email = email;
        this.accountId = accountId;
        this.deviceId = deviceId;
        this.apiToken = apiToken;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        TokenInterceptor interceptor = new TokenInterceptor();
        request.setInterceptor(interceptor);
        request.setUnsuccessfulResponseHandler(interceptor);
    }

    public TokenAuthInitializer setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }

    /**
     * Reads from preferences on every call, so a token stored by another request's refresh is
     * picked up at once.
     */
    public String getToken() {
        return SyncPrefs.JourneyPrefs.getAccessToken(context);

    }

    /**
     * Same back-off loop as CredentialBuilder.getToken: only IOException is retried, and with no
     * back-off it is rethrown on the first failure.
     */
    private String fetchToken() throws IOException {
        if (this.backOff != null) {
            this.backOff.reset();
        }
        while (true) {
            try {
                return JourneyTask.getInstance().getApi().getOauthToken(accountId,
                        deviceId, email, apiToken).execute().body().oauthToken;
            } catch (IOException e) {
                try {
                    if (this.backOff == null || !BackOffUtils.next(this.sleeper, this.backOff)) {
                        throw e;
                    }
                } catch (InterruptedException ignored) {
                    // interrupted while backing off: try again
                }
            }
        }
    }

    private void storeToken(String newToken) {
        SyncPrefs.JourneyPrefs.setAccessToken(context,newToken);
    }


    class TokenInterceptor implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {
        /**
         * retried allows one refresh per request, because initialize creates a new interceptor
         * each time.
         */
        boolean retried;
        String token;

        @Override
        public void intercept(HttpRequest request) {
            token = getToken();
            request.getHeaders().setAuthorization("Bearer " + token);
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
            if (response.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED && !this.retried) {
                retried = true;
                // A failed fetch is only printed and true is still returned, so the retry goes out
                // with whatever token was stored before.
                try {
                    storeToken(fetchToken());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }
    }
}

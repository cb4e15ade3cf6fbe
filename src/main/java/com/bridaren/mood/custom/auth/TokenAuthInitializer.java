package com.bridaren.mood.custom.auth;

import android.content.Context;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.BackOffUtils;
import com.google.api.client.util.Sleeper;
import com.bridaren.mood.task.JourneyTask;
import com.bridaren.mood.util.SyncPrefs;

import java.io.IOException;

public class TokenAuthInitializer implements HttpRequestInitializer {
    final Context context;
    private String refreshToken;
    private String clientId;
    private String clientSecret;
    private String scope;
    private BackOff backOff;
    private Sleeper sleeper = Sleeper.DEFAULT;

    public TokenAuthInitializer(Context context) {
        this.context = context;
    }

    public static TokenAuthInitializer create(Context context) {
        return new TokenAuthInitializer(context);
    }


    /**
     * These are only read when a token refresh runs, so they must be set before the first 401.
     */
    public final TokenAuthInitializer withCredentials(String refreshToken,
                                                      String clientId, String clientSecret, String scope) {
        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        // A new interceptor per request makes the one-refresh limit apply per request.
        TokenInterceptor interceptor = new TokenInterceptor();
        request.setInterceptor(interceptor);
        request.setUnsuccessfulResponseHandler(interceptor);
    }

    public TokenAuthInitializer setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }

    public String getToken() {
        return SyncPrefs.JourneyPrefs.getAccessToken(context);

    }

    /**
     * Retries on IOException while the back-off allows; without a back-off the first failure is
     * rethrown. An interrupted wait simply loops again.
     */
    private String fetchToken() throws IOException {
        if (this.backOff != null) {
            this.backOff.reset();
        }
        while (true) {
            try {
                return ((com.bridaren.mood.task.JourneyTask.JourneyOauthResponse)
                        JourneyTask.getInstance().getApi().getOauthToken(clientId,
                                clientSecret, refreshToken, scope).execute().body()).oauthToken;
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
        boolean retried;
        String token;

        @Override
        public void intercept(HttpRequest request) {
            // Read on every call so a token stored by an earlier refresh is picked up.
            token = getToken();
            request.getHeaders().setAuthorization("Bearer " + token);
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
            // Only the first 401 triggers a refresh. A failed refresh is only logged, true is
            // still returned, and the stored token stays as it was.
            if (response.getStatusCode() == 401 && !this.retried) {
                retried = true;
                try {
                    String newToken = fetchToken();
                    storeToken(newToken);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }
    }
}

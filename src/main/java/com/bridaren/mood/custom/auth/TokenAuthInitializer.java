package com.bridaren.mood.custom.auth;

import android.content.Context;

import com.google.a.a.c.l;
import com.google.a.a.c.p;
import com.google.a.a.c.r;
import com.google.a.a.c.s;
import com.google.a.a.c.x;
import com.google.a.a.f.ab;
import com.google.a.a.f.d_2;
import com.bridaren.mood.task.JourneyTask;
import com.bridaren.mood.util.SyncPrefs;

import java.io.IOException;

public class TokenAuthInitializer implements r {
    final Context context;
    private String refreshToken;
    private String clientId;
    private String clientSecret;
    private String scope;
    private com.google.a.a.f.c_2 backOff;
    private ab sleeper = ab.a;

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
    public void a(p request) {
        // A new interceptor per request makes the one-refresh limit apply per request.
        TokenInterceptor interceptor = new TokenInterceptor();
        request.a((l) interceptor);
        request.a((x) interceptor);
    }

    public TokenAuthInitializer setBackOff(com.google.a.a.f.c_2 backOff) {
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
            this.backOff.a();
        }
        while (true) {
            try {
                return ((com.bridaren.mood.task.JourneyTask.JourneyOauthResponse)
                        JourneyTask.getInstance().getApi().getOauthToken(clientId,
                                clientSecret, refreshToken, scope).a().d()).oauthToken;
            } catch (IOException e) {
                try {
                    if (this.backOff == null || !d_2.a(this.sleeper, this.backOff)) {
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


    class TokenInterceptor implements l, x {
        boolean retried;
        String token;

        @Override
        public void b(p request) {
            // Read on every call so a token stored by an earlier refresh is picked up.
            token = getToken();
            request.g().b("Bearer " + token);
        }

        @Override
        public boolean a(p request, s response, boolean supportsRetry) {
            // Only the first 401 triggers a refresh. A failed refresh is only logged, true is
            // still returned, and the stored token stays as it was.
            if (response.d() == 401 && !this.retried) {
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

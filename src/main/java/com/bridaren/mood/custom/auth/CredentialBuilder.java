/*
 * Authorizes google-http-client requests with an OAuth2 token obtained from Google Play services
 * for one device account. initialize gives each request its own GoogleAuthInterceptor, which
 * fetches a token through getToken before execution. On a first 401 response it invalidates that
 * token and asks for a retry, so the next intercept fetches a fresh one. setAccountName must be
 * called before requests run, since getToken builds the Account from it.
 */
package com.bridaren.mood.custom.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.BackOffUtils;
import com.google.api.client.util.Sleeper;
import com.google.api.client.util.Joiner;
import com.google.api.client.util.Preconditions;

import java.io.IOException;
import java.util.Collection;

public class CredentialBuilder implements HttpRequestInitializer {
    final Context context;
    final String scope;
    private String accountName;
    private BackOff backOff;
    private Sleeper sleeper = Sleeper.DEFAULT;

    public CredentialBuilder(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static CredentialBuilder forScopes(Context context, Collection<String> scopes) {
        // A null or empty collection is rejected with IllegalArgumentException; for example ["a",
        // "b"] yields "oauth2:a b".
        Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
        // The scope string carries the "oauth2:" prefix ahead of the listed scopes.
        return new CredentialBuilder(context, "oauth2:" + Joiner.on(' ').join(scopes));
    }

    public final CredentialBuilder setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        GoogleAuthInterceptor interceptor = new GoogleAuthInterceptor();
        request.setInterceptor(interceptor);
        request.setUnsuccessfulResponseHandler(interceptor);
    }

    public CredentialBuilder setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }

    /**
     * Retries only on IOException: with no back-off the first one is rethrown, otherwise the loop
     * sleeps as the back-off directs until it signals stop and then rethrows. GoogleAuthException
     * and its subclasses are not caught here and reach the caller at once.
     */
    public String getToken() throws IOException, GoogleAuthException {
        if (this.backOff != null) {
            // Reset so that each call starts its back-off sequence afresh.
            this.backOff.reset();
        }
        while (true) {
            try {
                Account account = new Account(accountName, "com.google");
                return GoogleAuthUtil.getToken(context, account, scope);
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


    class GoogleAuthInterceptor implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {
        /**
         * Per-request state: retried limits the invalidate-and-retry path to one 401, and token
         * keeps the value to invalidate.
         */
        boolean retried;
        String token;

        @Override
        public void intercept(HttpRequest request)
                throws IOException {
            try {
                token = getToken();
                request.getHeaders().setAuthorization("Bearer " + token);
            } catch (GooglePlayServicesAvailabilityException e) {
                throw new CredentialException(e);
            } catch (UserRecoverableAuthException e) {
                throw new CredentialException(e);
            } catch (GoogleAuthException e) {
                throw new CredentialException(e);
            }
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
            if (response.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED && !this.retried) {
                retried = true;
                // Invalidating clears the cached token, so the retried request's intercept gets a
                // new one instead of the rejected value.
                GoogleAuthUtil.invalidateToken(context, token);
                return true;
            }
            return false;
        }
    }
}

package com.bridaren.mood.custom.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.a.a.c.l;
import com.google.a.a.c.r;
import com.google.a.a.c.s;
import com.google.a.a.c.x;
import com.google.a.a.f.ab;
import com.google.a.a.f.d_2;
import com.google.a.a.f.p;
import com.google.a.a.f.z;

import java.io.IOException;
import java.util.Collection;

public class CredentialBuilder implements r {
    final Context context;
    final String scope;
    private String accountName;
    private com.google.a.a.f.c_2 backOff;
    private ab sleeper = ab.a;

    public CredentialBuilder(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static CredentialBuilder forScopes(Context context, Collection<String> scopes) {
        // True only when at least one scope is given; null and empty collections give false.
        z.a((scopes == null || !scopes.iterator().hasNext()) ? false : true);
        // The scope string carries the "oauth2: " prefix ahead of the listed scopes.
        String scopesStr = "oauth2: " + p.a(' ').a(scopes);
        return new CredentialBuilder(context, scopesStr);
    }

    public final CredentialBuilder setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    @Override
    public void a(com.google.a.a.c.p request) {
        GoogleAuthInterceptor interceptor = new GoogleAuthInterceptor();
        request.a((l) interceptor);
        request.a((x) interceptor);
    }

    public CredentialBuilder setBackOff(com.google.a.a.f.c_2 backOff) {
        this.backOff = backOff;
        return this;
    }

    /**
     * Retries on IOException while the back-off allows; without a back-off the first failure is
     * rethrown, and an interrupted wait tries again.
     */
    public String getToken() throws IOException, com.google.android.gms.auth.a_2 {
        if (this.backOff != null) {
            this.backOff.a();
        }
        while (true) {
            try {
                // accountName must be set before the first request; the account is rebuilt on each
                // attempt.
                Account account = new Account(accountName, "com.google");
                return com.google.android.gms.auth.b_2.a(context, account, scope);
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


    class GoogleAuthInterceptor implements l, x {
        boolean retried;
        String token;

        @Override
        public void b(com.google.a.a.c.p request)
                throws IOException {
            // The auth failures are wrapped in CredentialException, an IOException, so they leave
            // through the declared IOException.
            try {
                token = getToken();
                request.g().b("Bearer " + token);
            } catch (com.google.android.gms.auth.c_2 e) {
                throw new CredentialException(e);
            } catch (com.google.android.gms.auth.d_2 e) {
                throw new CredentialException(e);
            } catch (com.google.android.gms.auth.a_2 e) {
                throw new CredentialException(e);
            }
        }

        @Override
        public boolean a(com.google.a.a.c.p request, s response, boolean supportsRetry) {
            // Only the first 401 acts. The token sent with this request is passed on before
            // returning true, and the flag blocks a second round.
            if (response.d() == 401 && !this.retried) {
                retried = true;
                com.google.android.gms.auth.b_2.a(context, token);
                return true;
            }
            return false;
        }
    }
}

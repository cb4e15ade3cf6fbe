package com.bridaren.mood.model.social;

import android.support.annotation.NonNull;

import com.google.a.b.a.a.g;

import org.parceler.Parcel;

@Parcel
public class GoogleUser {

    public String name;
    public String photo;
    public String email;

    public GoogleUser() {
    }

    /**
     * Copies the account fields once; later changes to the account are not reflected.
     */
    public GoogleUser(@NonNull g account) {

        email = account.e();
        name = account.a();
        photo = account.f();
    }
}

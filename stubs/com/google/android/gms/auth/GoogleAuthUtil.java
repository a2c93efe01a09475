// Stand-in for play-services-auth's token call: Google's token service is not rebuilt; the token
// is the one the stand-in signed-in account carries (see GoogleSignIn), else "not signed in".
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || account == null || !account.equals(signedIn.getAccount()) || signedIn.getIdToken() == null) {
            throw new IOException("not signed in");
        }
        return signedIn.getIdToken();
    }
}

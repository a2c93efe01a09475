// Stand-in for Google sign-in (play-services-auth), which is a sign-in service and is not rebuilt:
// it answers "not signed in" unless a test sets an account with setSignedInAccount.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    /** The result of the sign-in screen: the signed-in account, else a failed task. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = getLastSignedInAccount(null);
        if (account == null) return Tasks.forException(new Exception("not signed in"));
        return Tasks.forResult(account);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Stand-in only: the account a test signs in with (null signs out). */
    public static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedIn = account;
    }
}

// Stand-in for Google sign-in's client (play-services-auth): no sign-in screen exists here, so the
// intent it gives finds no activity; signOut forgets the stand-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient(GoogleSignInOptions options) {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedInAccount(null);
        return Tasks.forResult(null);
    }
}

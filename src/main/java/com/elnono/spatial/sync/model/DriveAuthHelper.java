/*
 * Connects the app to Google Drive. requestSignIn opens the sign-in screen asking for the
 * drive.file scope. Once that has returned, initDriveService builds a Drive client for the last
 * signed-in account and stores it through MapitApp.accessors; signOut clears it again. Sign-in has
 * to finish before initDriveService, or that call returns without setting anything. The client
 * fetches an OAuth token for the account each time a request runs.
 */
package com.elnono.spatial.sync.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.util.Log;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;

/**
 * Google sign-in for Drive, and the Drive service of the signed-in account, kept in
 * MapitApp.driveServiceHelper. The sign-in screen answers under request code 1525.
 */
public class DriveAuthHelper {
    /**
     * Callers compare this with the request code in onActivityResult to recognise the sign-in
     * answer.
     */
    public static final int REQUEST_CODE_SIGN_IN = 1525;

    private static GoogleSignInOptions signInOptions() {
        // Sign-in and sign-out build identical options, asking for the email and the DRIVE_FILE
        // scope, which limits access to files the app creates or opens.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
    }

    /** Opens Google's sign-in screen; its result comes to the activity's onActivityResult. */
    public void requestSignIn(Activity activity) {
        try {
            activity.startActivityForResult(GoogleSignIn.getClient(activity, signInOptions()).getSignInIntent(),
                    REQUEST_CODE_SIGN_IN);
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the intent, only a log line is written and no sign-in
            // result will arrive.
            Log.e("GDRIVE", "no sign-in screen: " + e.getMessage());
        }
    }

    /** Sets MapitApp.driveServiceHelper to a Drive service for the signed-in account; nothing when none. */
    public void initDriveService(Activity activity) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // Without a signed-in account the method returns early and leaves whatever helper was
        // stored before.
        if (account == null) return;
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> {
                    try {
                        // This initializer runs for every request on the thread executing it;
                        // GoogleAuthUtil.getToken blocks, which fits the background executor
                        // DriveServiceHelper uses.
                        request.getHeaders().setAuthorization("Bearer " + GoogleAuthUtil.getToken(
                                activity, account.getAccount(), "oauth2:" + DriveScopes.DRIVE_FILE));
                    } catch (GoogleAuthException e) {
                        // The initializer may only throw IOException, so auth failures are wrapped
                        // and surface as a failed Drive call.
                        throw new IOException(e);
                    }
                })
                .setApplicationName(activity.getString(R.string.app_name))
                .build();
        MapitApp.accessors.setDriveServiceHelper(new DriveServiceHelper(drive));
    }

    /** Signs out and drops the Drive service. */
    public void signOut(Activity activity) {
        GoogleSignIn.getClient(activity, signInOptions()).signOut();
        // The helper is cleared at once, without waiting for the task signOut returns.
        MapitApp.accessors.setDriveServiceHelper(null);
    }
}

// Stand-in for play-services-auth's checked token error, which getToken declares; the stand-in never throws it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}

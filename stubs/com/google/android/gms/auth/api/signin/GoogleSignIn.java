// Stand-in for Google Sign-In GoogleSignIn. Signs nobody in unless a test gives an account with
//   GoogleSignIn.setSignInAccount(GoogleSignInAccount account)   (null: nobody)
//   GoogleSignIn.setSignInAccount(String id, String idToken)    (the same, in plain values)
// getSignedInAccountFromIntent(data) then succeeds with that account (which becomes the last signed-in
// one); without it, or when data is null (the user backed out of the sign-in screen), the Task fails
// with ApiException 12501 (sign-in cancelled). getLastSignedInAccount
// answers the account last signed in, until GoogleSignInClient.signOut forgets it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static volatile GoogleSignInAccount given;
    static volatile GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {}

    /** Test hook: the account the sign-in result holds (null: the user cancels). */
    public static void setSignInAccount(GoogleSignInAccount account) { given = account; }

    public static void setSignInAccount(String id, String idToken) { given = new GoogleSignInAccount(id, idToken); }

    /**
     * The options are ignored, unlike Google Sign-In, where they shape what the sign-in intent
     * requests.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return lastSignedIn; }

    /**
     * Only whether data is null counts; the real SDK reads the result from the intent.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = given;
        if (account == null || data == null) return Task.forException(new ApiException(12501, "Sign in cancelled"));
        lastSignedIn = account;
        return Task.forResult(account);
    }
}

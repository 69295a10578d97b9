// Stand-in for Google Sign-In GoogleSignInClient: the sign-in intent, and sign-out (forgets the account).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** Action of the stand-in's sign-in intent (no activity answers it; the result comes from GoogleSignIn). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    private final Context context;

    GoogleSignInClient(Context context) { this.context = context; }

    public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName()); }

    /**
     * Completes at once, unlike Google Sign-In, whose sign-out task finishes later.
     */
    public Task<Void> signOut() {
        GoogleSignIn.lastSignedIn = null;
        return Task.forResult(null);
    }
}

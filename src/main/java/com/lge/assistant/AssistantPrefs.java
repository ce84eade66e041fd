/*
 * Stores two boolean flags, whether mobile data use is allowed and whether the agreement was
 * accepted, in one private SharedPreferences file. Every method opens that file by the same name,
 * and all four are static synchronized, so they lock on the class. Writes go through apply(),
 * which updates the in-memory values at once and writes to disk in the background. Both getters
 * return false until their flag has been written. The agreement flag can only be set to true, and
 * no method here clears it.
 */
package com.lge.assistant;

import android.content.Context;
import android.content.SharedPreferences;

public class AssistantPrefs {
    /**
     * The file name is the package name with ".ASSISTANT" appended, so renaming the package opens
     * a new, empty file and every flag reads as false.
     */
    private static final String PREFS_NAME =
            AssistantPrefs.class.getPackage().getName() + ".ASSISTANT"; //$NON-NLS-1$

    private static final String MOBILE_ALLOWED = "MOBILE_ALLOWED"; // $NON-NLS-1$
    private static final String PREFS_AGREEMENT = "PREFS_AGREEMENT";

    public static synchronized void setMobileAllowed(
            final Context context,
            boolean allowed
    ) {
        final SharedPreferences preferences =
                context.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE
                );
        preferences
                .edit()
                .putBoolean(MOBILE_ALLOWED, allowed) //$NON-NLS-1$
                .apply();
    }
    public static synchronized boolean isMobileAllowed(final Context context) {
        final SharedPreferences preferences =
                context.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE
                );

        return preferences.getBoolean(MOBILE_ALLOWED, false);
    }

    /**
     * Takes no argument and writes true, so acceptance cannot be revoked through this class.
     */
    public static synchronized void setAgreementAccepted(final Context context) {
        final SharedPreferences preferences =
                context.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE
                );
        preferences
                .edit()
                .putBoolean(PREFS_AGREEMENT, true) //$NON-NLS-1$
                .apply();
    }

    public static synchronized boolean isAgreementAccepted(final Context context) {
        final SharedPreferences preferences =
                context.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE
                );

        return preferences.getBoolean(PREFS_AGREEMENT, false);
    }
}

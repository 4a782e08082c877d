/*
 * Stand-in for the IronSource SDK's integration check (see IronSource): the stand-in has no
 * adapters to validate, so there is nothing to check.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {

    public static void validateIntegration(Activity activity) {
    }
}

// Stand-in for the unserved Crashlytics crash-report service: a Fabric kit that records and
// sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}

// Stand-in for Crashlytics (a crash-report service): a kit for the stand-in Fabric that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}

// Stand-in for the ad service's initialization status.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

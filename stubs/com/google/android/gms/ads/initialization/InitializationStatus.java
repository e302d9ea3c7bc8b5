// Stand-in for the mobile ads SDK's initialization result; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

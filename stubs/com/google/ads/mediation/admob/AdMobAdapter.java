/*
 * Stand-in for Google Mobile Ads' AdMobAdapter (an ad service, not served here): only its class
 * is used, as the key of the network extras of an AdRequest.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

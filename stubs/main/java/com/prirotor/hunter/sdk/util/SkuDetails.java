package com.prirotor.hunter.sdk.util;

/**
 * Stand-in for the product details of Google Play's billing helper (see IabHelper). The game only
 * declares a field of this type and never reads one, so it has no members.
 */
public class SkuDetails {
}

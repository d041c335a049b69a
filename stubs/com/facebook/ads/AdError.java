/*
 * Stand-in for the ad SDK that no registry here serves: it shows no ad. Only the members that
 * MainActivity uses are here.
 */
package com.facebook.ads;

public class AdError {
}

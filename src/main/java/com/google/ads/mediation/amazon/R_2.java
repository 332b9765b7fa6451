/*
 * Final class whose private constructor blocks instantiation; it has no other members.
 */
package com.google.ads.mediation.amazon;

public final class R_2 {
  private R_2() {}
}

/*
 * Final class with an empty body that holds no state or behavior.
 */
package com.dalmelio.xcmp.flutter;

public final class XcmpFlutterResources {}

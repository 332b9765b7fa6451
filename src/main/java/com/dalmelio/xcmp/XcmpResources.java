/*
 * Final class with no declared members, so only its default constructor exists.
 */
package com.dalmelio.xcmp;

public final class XcmpResources {
}

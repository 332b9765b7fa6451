/*
 * Builds mediation VersionInfo objects from two fixed version strings. Both public methods split
 * their string on dots through the shared private splitter and parse each part as an int. The
 * adapter version folds its third and fourth parts into one micro value.
 */
package com.google.ads.mediation.bidmachine.common;

import com.google.android.gms.ads.VersionInfo;

import java.util.List;
import java.util.ListIterator;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

public final class h_2 {
    public static final h_2 INSTANCE = new h_2();

    private h_2() {}

    public static final VersionInfo adapterVersionInfo() {
        String versionString = "3.4.0.48";

        // Split the version string into its numeric components
        List<String> version = INSTANCE.splitVersion(versionString);

        int major = Integer.parseInt(version.get(0));
        int minor = Integer.parseInt(version.get(1));
        int micro = (Integer.parseInt(version.get(2)) * 100 + Integer.parseInt(version.get(3)));

        return new VersionInfo(major, minor, micro);
    }

    public static final VersionInfo sdkVersionInfo() {
        String versionString = "3.4.0";

        // Split the version string into major, minor and micro numbers
        List<String> version = INSTANCE.splitVersion(versionString);

        int major = Integer.parseInt(version.get(0));
        int minor = Integer.parseInt(version.get(1));
        int micro = Integer.parseInt(version.get(2));

        return new VersionInfo(major, minor, micro);
    }

    // Splits on '.' and drops trailing empty components
    private List<String> splitVersion(String versionString) {
        Regex regex = new Regex("\\.");
        List<String> components = regex.split(versionString, 0);
        List<String> trimmedComponents;

        if (!components.isEmpty()) {
            for (ListIterator<String> iterator = components.listIterator(components.size());
                    iterator.hasPrevious(); ) {
                if (iterator.previous().length() != 0) {
                    // After previous() returns the element at index i, nextIndex() is i, so take
                    // keeps i+1 items; for "3.4." the parts are ["3","4",""] and two are kept.
                    trimmedComponents = CollectionsKt.take(components, iterator.nextIndex() + 1);
                    return trimmedComponents;
                }
            }
        }
        // This is reached only when every part is empty, e.g. for "."; a get(0) on the returned
        // list would then throw IndexOutOfBoundsException.
        trimmedComponents = CollectionsKt.emptyList();
        return trimmedComponents;
    }
}

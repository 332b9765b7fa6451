/*
 * Gives null-guarded dispatch, so an optional listener is invoked in one call; with a null
 * listener the call lambda never runs.
 */
package com.lanbezo.admobmediation;

import java.util.function.Consumer;

final class ListenerUtils {
    private ListenerUtils() {
    }

    /** Calls the listener when there is one. */
    static <L> void callListener(L listener, Consumer<L> call) {
        if (listener != null) {
            call.accept(listener);
        }
    }
}

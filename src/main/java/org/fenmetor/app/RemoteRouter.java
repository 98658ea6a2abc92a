package org.fenmetor.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Pair;

import java.util.Arrays;
import java.util.List;

/**
 * Routes "<source>.<command>" methods to the matching source.
 */
public abstract class RemoteRouter {

    public static final @NonNull List<RemoteSource> SOURCES = Arrays.asList(new RemoteSource[]
            { FixController.INSTANCE, RemoteModules.settings, RemoteModules.status, RemoteModules.places });

    /** The source owning [method] and the command within it, or null when no source claims the prefix. */
    public static @Nullable Pair<RemoteSource, String> route(@NonNull String method) {
        int dot = method.indexOf('.');
        // A missing dot or one at index 0 routes nowhere.
        if (dot <= 0) return null;
        RemoteSource source = SOURCES.stream()
                .filter(s -> s.name().equals(method.substring(0, dot))).findFirst().orElse(null);
        // Only the first dot splits, so "x.y.z" gives the command "y.z" to source "x".
        return source == null ? null : new Pair<>(source, method.substring(dot + 1));
    }
}

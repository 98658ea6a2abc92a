/*
 * Holds an immutable snapshot of status: the access state, the sessions list, the muted set,
 * attach failures, poll failures, poll count, the source name, and an optional last error. equals
 * compares all eight fields, and hashCode folds them with the usual factor 31 so the two stay
 * consistent. toString prints them under the label Info.
 */
package org.fenmetor.app;

import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class StatusInfo {
    public final int attachFailures;
    public final String lastError;
    public final Set muted;
    public final int pollFailures;
    public final int polls;
    public final String source;
    /**
     * Declared as Object although the constructor only accepts a List.
     */
    public final Object sessions;
    public final AccessState status;

    public StatusInfo(AccessState status, List sessions, Set muted, int attachFailures, int pollFailures, int polls, String source, String lastError) {
        // Kotlin's check throws NullPointerException for a null status, sessions or source. muted
        // and lastError are not checked.
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(sessions, "sessions");
        Intrinsics.checkNotNullParameter(source, "source");
        this.status = status;
        this.sessions = sessions;
        this.muted = muted;
        this.attachFailures = attachFailures;
        this.pollFailures = pollFailures;
        this.polls = polls;
        this.source = source;
        this.lastError = lastError;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StatusInfo)) {
            return false;
        }
        StatusInfo statusInfo = (StatusInfo) obj;
        if (this.status != statusInfo.status) {
            return false;
        }
        // areEqual is null-safe, unlike the equals call used for muted.
        if (!Intrinsics.areEqual(this.sessions, statusInfo.sessions)) {
            return false;
        }
        if (!this.muted.equals(statusInfo.muted)) {
            return false;
        }
        if (this.attachFailures != statusInfo.attachFailures) {
            return false;
        }
        if (this.pollFailures != statusInfo.pollFailures) {
            return false;
        }
        if (this.polls != statusInfo.polls) {
            return false;
        }
        if (!Intrinsics.areEqual(this.source, statusInfo.source)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastError, statusInfo.lastError)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = this.status.hashCode() * 31;
        int hashCode1 = (this.sessions.hashCode() + hashCode) * 31;
        int hashCode2 = (this.muted.hashCode() + hashCode1) * 31;
        int hashCode3 = (Integer.hashCode(this.attachFailures) + hashCode2) * 31;
        int hashCode4 = (Integer.hashCode(this.pollFailures) + hashCode3) * 31;
        int hash = ((Integer.hashCode(this.polls) + hashCode4) * 31 + this.source.hashCode()) * 31;
        String error = this.lastError;
        // A null lastError adds 0 in the final step, so such a snapshot hashes to the value
        // computed so far.
        if (error == null) {
            return hash;
        }
        return hash + error.hashCode();
    }

    public final String toString() {
        return "Info(status=" + this.status + ", sessions=" + this.sessions + ", muted=" + this.muted + ", attachFailures=" + this.attachFailures + ", pollFailures=" + this.pollFailures + ", polls=" + this.polls + ", source=" + this.source + ", lastError=" + this.lastError + ")";
    }
}

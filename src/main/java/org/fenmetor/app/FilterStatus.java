/*
 * Holds an immutable snapshot of a filter job: its phase, title, progress, optional result Uri, a
 * video flag and an optional error. Equality and hashing cover all six values, so two snapshots
 * with the same contents compare equal. The flag-mask constructor swaps chosen arguments for
 * defaults, and withProgress derives a new snapshot that differs mainly in progress.
 */
package org.fenmetor.app;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class FilterStatus
{
    public final FilterPhase phase;
    
    public final String title;
    
    public final float progress;
    
    public final Uri result;
    
    public final boolean isVideo;
    
    public final String error;
    
    public FilterStatus(FilterPhase phase, String title, float progress, Uri result,
            boolean isVideo, String error)
    {
        // title must not be null, and hashCode relies on that.
        Intrinsics.checkNotNullParameter(title, "title");
        this.phase = phase;
        this.title = title;
        this.progress = progress;
        this.result = result;
        this.isVideo = isVideo;
        this.error = error;
    }
    
    // Default arguments support
    public FilterStatus(FilterPhase phase, String title, float progress, Uri result,
            boolean isVideo, String error, int flags)
    {
        // Each set bit replaces one argument: 2 gives an empty title, 4 progress -1f, 8 a null
        // result, 16 isVideo true and 32 a null error. Bit 1 is not read, so phase always passes
        // through. For example, flags 6 yields title "" and progress -1f.
        this(phase, (flags & 2) != 0 ? "" : title, (flags & 4) != 0 ? -1f : progress, 
             (flags & 8) != 0 ? null : result, (flags & 16) != 0 ? true : isVideo, 
             (flags & 32) != 0 ? null : error);
    }
    
    public static FilterStatus withProgress(FilterStatus status, float progress, int defaultMask)
    {
        // Phase is kept only when bit 1 of defaultMask is set, and otherwise it becomes FILTERING.
        // The remaining fields are copied whatever the mask. For example, a DOWNLOADING status
        // with withProgress(s, 0.5f, 0) becomes FILTERING at 0.5.
        FilterPhase phase = (defaultMask & 1) != 0 ? status.phase : FilterPhase.FILTERING;
        String title = (defaultMask & 2) != 0 ? status.title : status.title;
        float progressVal = progress;
        Uri result = (defaultMask & 8) != 0 ? status.result : status.result;
        boolean isVideo = (defaultMask & 16) != 0 ? status.isVideo : status.isVideo;
        String error = (defaultMask & 32) != 0 ? status.error : status.error;
        
        return new FilterStatus(phase, title, progressVal, result, isVideo, error);
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof FilterStatus))
            return false;
        FilterStatus that = (FilterStatus) other;
        if (this.phase != that.phase)
            return false;
        if (!Intrinsics.areEqual(this.title, that.title))
            return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // Float.hashCode.
        if (Float.compare(this.progress, that.progress) != 0)
            return false;
        if (!Intrinsics.areEqual(this.result, that.result))
            return false;
        if (this.isVideo != that.isVideo)
            return false;
        if (!Intrinsics.areEqual(this.error, that.error))
            return false;
        return true;
    }
    
    @Override
    public int hashCode()
    {
        // Uses the usual multiply-by-31 chain over the fields in declaration order. A null result
        // or error adds 0.
        int titleHash = (this.phase.hashCode() * 31 + this.title.hashCode()) * 31;
        int hash = (Float.hashCode(this.progress) + titleHash) * 31;
        hash = (hash + (this.result == null ? 0 : this.result.hashCode())) * 31;
        hash = (Boolean.hashCode(this.isVideo) + hash) * 31;
        return hash + (this.error != null ? this.error.hashCode() : 0);
    }
    
    @Override
    public String toString()
    {
        return "Status(phase=" + this.phase + ", title=" + this.title + ", progress=" + this.progress + ", result=" + this.result + ", isVideo=" + this.isVideo + ", error=" + this.error + ")";
    }
}

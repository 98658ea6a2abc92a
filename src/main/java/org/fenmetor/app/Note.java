/*
 * Immutable value of seven strings, any of which may be null. equals compares every field with
 * Objects.equals, so two nulls count as equal, and hashCode combines the same fields, keeping both
 * consistent.
 */
package org.fenmetor.app;

import java.util.Objects;

/** One note: its time, kind, place and app, with the filter, blur and models in effect. */
public final class Note {
    public final String time;
    public final String kind;
    public final String where;
    public final String filter;
    public final String blur;
    public final String app;
    public final String models;

    /**
     * The parameter order differs from the field order: app comes fourth, before filter and blur,
     * so callers must pass it there.
     */
    public Note(String time, String kind, String where, String app, String filter, String blur, String models) {
        this.time = time;
        this.kind = kind;
        this.where = where;
        this.app = app;
        this.filter = filter;
        this.blur = blur;
        this.models = models;
    }

    /**
     * True only when all seven fields match; the first differing field returns false.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Note)) return false;
        Note that = (Note) other;
        if (Objects.equals(this.time, that.time)) {
            if (Objects.equals(this.kind, that.kind)) {
                if (Objects.equals(this.where, that.where)) {
                    if (Objects.equals(this.app, that.app)) {
                        if (Objects.equals(this.filter, that.filter)) {
                            if (Objects.equals(this.blur, that.blur)) {
                                if (Objects.equals(this.models, that.models)) {
                                    return true;
                                }
                                return false;
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public int hashCode() {
        // Each step adds a field's hash and multiplies by 31, with null hashing to 0; overflow
        // wraps silently.
        int withTime = Objects.hashCode(this.time) * 31;
        int withKind = (withTime + Objects.hashCode(this.kind)) * 31;
        int withWhere = (withKind + Objects.hashCode(this.where)) * 31;
        int withApp = (withWhere + Objects.hashCode(this.app)) * 31;
        int withFilter = (withApp + Objects.hashCode(this.filter)) * 31;
        int withBlur = (withFilter + Objects.hashCode(this.blur)) * 31;
        return withBlur + Objects.hashCode(this.models);
    }

    /**
     * Fields appear in equals order, with app before filter, and a null prints as "null".
     */
    public String toString() {
        return "Note(time=" + this.time + ", kind=" + this.kind + ", where=" + this.where + ", app=" + this.app + ", filter=" + this.filter + ", blur=" + this.blur + ", models=" + this.models + ")";
    }
}

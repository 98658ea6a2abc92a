/*
 * Keeps a log of fix notes as tab-separated lines in fix_notes.txt. readFixNotes loads the file's
 * non-blank lines under LOCK, and a read failure gives an empty list. appendEntry builds the next
 * set of lines from such a list plus one note.
 */
package org.fenmetor.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import text.FieldFormatter;

public abstract class MistakeLog {
    public static final Set NOTE_KINDS = SetsKt.setOf(new String[]{"missed", "wrong"});
    /**
     * Guards the reading of fix_notes.txt, so the read is not interleaved with other code that
     * holds the same lock.
     */
    public static final Object LOCK = new Object();

    /** Drops blank lines, appends the note as one tab-separated line and keeps the last 500 lines. */
    public static List<String> appendEntry(ArrayList<String> list, Note note) {
        ArrayList kept = new ArrayList<>();
        for (Object line : list) {
            if (!StringsKt.isBlank((String) line)) {
                kept.add(line);
            }
        }
        // Fields appear in this fixed order, joined with tabs, and each one goes through
        // FieldFormatter(2).
        String entry = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{note.time, note.kind, note.where, note.app, note.filter, note.blur, note.models}), "\t", "", "", -1, "...", new FieldFormatter(2));
        ArrayList lines = new ArrayList<>(kept.size() + 1);
        lines.addAll(kept);
        lines.add(entry);
        // The cap drops the oldest lines: 500 kept lines plus one new line gives 501, so
        // subList(1, 501) is returned as a view of lines.
        return lines.size() > 500 ? lines.subList(lines.size() - 500, lines.size()) : lines;
    }

    /** The non-blank lines of fix_notes.txt, or none when it cannot be read. */
    public static ArrayList<String> readFixNotes(File file) {
        ArrayList list;
        synchronized (LOCK) {
            Object lines;
            try {
                lines = kotlin.io.FilesKt.readLines(new File(file, "fix_notes.txt"), kotlin.text.Charsets.UTF_8);
            } catch (Throwable failure) {
                lines = kotlin.ResultKt.createFailure(failure);
            }
            // A missing or unreadable file gives an empty result instead of an exception.
            if (lines instanceof kotlin.Result.Failure) {
                lines = EmptyList.INSTANCE;
            }
            Iterable iterable = (Iterable) lines;
            list = new ArrayList<>();
            for (Object line : iterable) {
                if (!StringsKt.isBlank((String) line)) {
                    list.add(line);
                }
            }
        }
        return list;
    }
}

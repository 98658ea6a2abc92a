/*
 * Checks MistakeLog's line format for fix notes in plain JUnit with a temporary folder. A note
 * whose fields hold a tab and a newline is written through appendEntry to fix_notes.txt, read
 * back, and split into seven tab-separated fields, with those characters replaced by spaces.
 * appendEntry also keeps only the last 500 lines.
 */
package org.fenmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MistakeLogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void noteSurvivesTheLineFormat() throws Exception {
        // One field holds a tab and another a newline, and either one would break a line of
        // tab-separated fields.
        Note note = new Note("2026-01-02 10:00:00", "wrong", "screen", "Reader (com.example.reader)",
                "voice\tsinging", "women\nstrict", "Waaiya 0.2.12; m");
        // A folder with no notes file reads as an empty list.
        assertTrue(MistakeLog.readFixNotes(tmp.getRoot()).isEmpty());
        // The old lines are "old" and a blank " ". After the write and read, index 1 holds the
        // note, so the blank line does not survive.
        List<String> lines = MistakeLog.appendEntry(new ArrayList<>(List.of("old", " ")), note);
        Files.write(new File(tmp.getRoot(), "fix_notes.txt").toPath(), lines);
        ArrayList<String> read = MistakeLog.readFixNotes(tmp.getRoot());
        assertEquals("old", read.get(0));
        // The reader's split (FixController "notes") gives the seven fields back in order.
        String[] f = read.get(1).split("\t");
        // The expected note matches the original except that the tab and the newline have become
        // spaces.
        assertEquals(new Note(note.time, note.kind, note.where, note.app, "voice singing", "women strict", note.models),
                new Note(f[0], f[1], f[2], f[3], f[4], f[5], f[6]));
        // Equal notes hash alike, null fields too.
        assertEquals(new Note("t", null, null, null, null, null, null).hashCode(),
                new Note("t", null, null, null, null, null, null).hashCode());
    }

    @Test
    public void keepsTheLast500() {
        ArrayList<String> old = new ArrayList<>();
        // Starts with 500 lines, n0 through n499, so appending one note makes 501.
        for (int i = 0; i < 500; i++) old.add("n" + i);
        List<String> lines = MistakeLog.appendEntry(old, new Note("t", "missed", "filter", "", "", "", ""));
        // The oldest line, n0, is dropped, which leaves 500 lines starting at n1 with the note
        // last.
        assertEquals(500, lines.size());
        assertEquals("n1", lines.get(0));
        // The four empty fields still get their slots: seven fields give six tabs, four of them
        // after "filter".
        assertEquals("t\tmissed\tfilter\t\t\t\t", lines.get(499));
    }
}

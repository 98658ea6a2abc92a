/*
 * Immutable pair of a name and a long timestamp whose text form is name@timestamp, for example
 * "a@5".
 */
package org.fenmetor.app;

public final class TimestampedName {
    public final String name;
    public final long timestamp;

    public TimestampedName(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }

    public final String toString() {
        return this.name + "@" + this.timestamp;
    }
}

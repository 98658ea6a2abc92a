package org.fenmetor.app;

import java.util.Map;

/** A group of "<name>.<command>" channel methods that SetupBridge forwards through RemoteRouter. */
public interface RemoteSource {
    /** The prefix before the dot. */
    String name();

    /** What this source shows in the state's features. */
    Map<String, Object> describe(SourceHost host);

    /** Runs command with its arguments and returns the reply value. */
    Object request(SourceHost host, String command, Map<String, Object> args) throws Exception;
}

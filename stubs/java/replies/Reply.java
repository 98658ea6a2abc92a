/*
 * Stand-in for Flutter's embedding (not served): MethodChannel.Result, the answer to one method call.
 */
package replies;

public interface Reply {
    void reply(Object result);

    void error(Object details, String code, String message);

    /** The method is not known on this channel. */
    void notFound();
}

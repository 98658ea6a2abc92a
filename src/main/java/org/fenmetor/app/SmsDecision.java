/*
 * Outcome of one prayer SMS check; only SEND leads to sending.
 */
package org.fenmetor.app;

public enum SmsDecision {
    SEND,
    TOO_EARLY,
    NOT_RINGING,
    OUTSIDE_PRAYER,
    NO_NUMBER,
    ALREADY_SENT,
    ROAMING,
    OFF
}

package adb.pairing;

/**
 * Stages of a pairing attempt; DONE and FAILED are the terminal ones.
 */
public enum PairingPhase {
    WAITING,
    PAIRING,
    CONNECTING,
    DONE,
    FAILED
}

package adb.pairing;

/**
 * Status and error codes reported during pairing, with NONE meaning no status.
 */
public enum PairingStatus {
    NONE,
    OPEN_PAIRING_DIALOG,
    ENTER_CODE,
    CODE_WAITING_FOR_DIALOG,
    WRONG_CODE,
    PAIRING_FAILED,
    WAITING_FOR_CONNECT_PORT,
    NOT_PAIRED,
    CONNECT_FAILED,
    GRANT_FAILED,
    VIA_HELPER,
    TIMEOUT
}

package adb.pairing;

/** A step the wireless setup runs on its executor: a PairStep or a ConnectStep. */
public abstract class NsdStep {
}

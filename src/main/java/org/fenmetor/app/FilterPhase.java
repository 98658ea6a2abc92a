/*
 * Five stages a FilterStatus phase takes: IDLE, DOWNLOADING, FILTERING, DONE or FAILED.
 */
package org.fenmetor.app;

public enum FilterPhase
{
    IDLE, DOWNLOADING, FILTERING, DONE, FAILED;
    
}

/*
 * The base checked exception, holding an ErrorCodes value set once at construction. No message is
 * passed, so getMessage returns null and callers use the error code instead.
 */
package com.zensatia.parkinstation.exceptions;

public class ParkInStationException extends Exception {

    public final ErrorCodes errorCode;

    public ParkInStationException(ErrorCodes errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCodes getErrorCode() {
        return this.errorCode;
    }
}

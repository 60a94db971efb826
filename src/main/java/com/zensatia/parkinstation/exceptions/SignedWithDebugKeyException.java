/*
 * A checked exception that carries the SIGNED_WITH_DEBUG_KEY error code and no message.
 */
package com.zensatia.parkinstation.exceptions;

public class SignedWithDebugKeyException extends ParkInStationException {

    public SignedWithDebugKeyException() {
        super(ErrorCodes.SIGNED_WITH_DEBUG_KEY);
    }
}

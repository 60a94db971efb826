/*
 * A checked exception that carries the SIGNED_WITH_INVALID_KEY error code and no message.
 */
package com.zensatia.parkinstation.exceptions;

public class SignedWithInvalidKeyException extends ParkInStationException {

    public SignedWithInvalidKeyException() {
        super(ErrorCodes.SIGNED_WITH_INVALID_KEY);
    }

}

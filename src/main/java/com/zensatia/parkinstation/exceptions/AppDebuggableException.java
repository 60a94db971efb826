/*
 * A checked exception that carries the APP_DEBUGGABLE error code and no message.
 */
package com.zensatia.parkinstation.exceptions;

public class AppDebuggableException extends ParkInStationException {

    public AppDebuggableException() {
        super(ErrorCodes.APP_DEBUGGABLE);
    }
}

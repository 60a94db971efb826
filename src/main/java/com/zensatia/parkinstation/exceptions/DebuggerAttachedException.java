/*
 * A checked exception that carries the DEBUGGER_ATTACHED error code and no message.
 */
package com.zensatia.parkinstation.exceptions;

public class DebuggerAttachedException extends ParkInStationException {

    public DebuggerAttachedException() {
        super(ErrorCodes.DEBUGGER_ATTACHED);
    }

}

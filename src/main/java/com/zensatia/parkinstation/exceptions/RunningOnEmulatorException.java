/*
 * A checked exception that carries the RUNNING_ON_EMULATOR error code and no message.
 */
package com.zensatia.parkinstation.exceptions;

public class RunningOnEmulatorException extends ParkInStationException {

    public RunningOnEmulatorException() {
        super(ErrorCodes.RUNNING_ON_EMULATOR);
    }
}

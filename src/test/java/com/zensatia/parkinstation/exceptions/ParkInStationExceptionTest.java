/*
 * Throws each condition-specific exception and catches it as the shared ParkInStationException
 * type. It then checks the code the exception reports against the matching ErrorCodes constant.
 */
package com.zensatia.parkinstation.exceptions;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.function.Supplier;
import org.junit.Test;

public class ParkInStationExceptionTest {

    @Test
    public void eachExceptionIsCaughtAsParkInStationExceptionWithItsOwnCode() {
        List<Supplier<ParkInStationException>> thrown = List.of(
                AppDebuggableException::new, DebuggerAttachedException::new, RunningOnEmulatorException::new,
                SignedWithDebugKeyException::new, SignedWithInvalidKeyException::new);
        List<ErrorCodes> expected = List.of(ErrorCodes.APP_DEBUGGABLE, ErrorCodes.DEBUGGER_ATTACHED,
                ErrorCodes.RUNNING_ON_EMULATOR, ErrorCodes.SIGNED_WITH_DEBUG_KEY, ErrorCodes.SIGNED_WITH_INVALID_KEY);
        // The two lists are matched by index, so adding an exception means adding its code at the
        // same position in expected.
        for (int i = 0; i < thrown.size(); i++) {
            try {
                throw thrown.get(i).get();
            } catch (ParkInStationException e) {
                assertEquals(expected.get(i), e.getErrorCode());
            }
        }
    }
}

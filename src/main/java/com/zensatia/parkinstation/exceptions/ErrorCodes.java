/*
 * Enumerates the error codes carried by the app's exceptions, one per detected condition.
 */
package com.zensatia.parkinstation.exceptions;

public enum ErrorCodes {
    APP_DEBUGGABLE,
    DEBUGGER_ATTACHED,
    RUNNING_ON_EMULATOR,
    SIGNED_WITH_DEBUG_KEY,
    SIGNED_WITH_INVALID_KEY
}

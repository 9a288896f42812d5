/*
 * Enumerates the three server modes: DEV, STAGE and PROD, with no extra data.
 */
package com.lanlevel.nxsignal.config.enums;

public enum ServerMode {
    DEV,
    STAGE,
    PROD
}

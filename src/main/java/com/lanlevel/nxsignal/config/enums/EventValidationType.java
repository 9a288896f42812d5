package com.lanlevel.nxsignal.config.enums;

/**
 * This enum lists the validation status of individual events
 */
public enum EventValidationType {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal() and
     * values().
     */
    EVTValid,
    EVTInvalidEventType,
    EVTValidationDataNotLoaded,
    EVTValidationDataMissing,
    EVTParameterDataTypeInvalid,
    EVTUnknownParameterKey,
    EVTRequiredDataInvalid,
    EVTRequiredDataMissing,
    EVTOptionalDataInvalid,
}

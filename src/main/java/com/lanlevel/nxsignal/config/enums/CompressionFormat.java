/*
 * Maps each compression format to a lowercase text name, which toString prints and fromString
 * parses back without regard to case.
 */
package com.lanlevel.nxsignal.config.enums;

public enum CompressionFormat {
    RAW("raw"),
    COMPRESSED("compressed");

    private String strValue;

    CompressionFormat(String strValue) {
        this.strValue = strValue;
    }

    public String toString() {
        return this.strValue;
    }

    public static CompressionFormat fromString(String strVal) {
        for(CompressionFormat v : CompressionFormat.values()) {
            if (v.strValue.equalsIgnoreCase(strVal)) {
                return v;
            }
        }
        // Returns null, not an exception, for null or unmatched input.
        return null;
    }
}

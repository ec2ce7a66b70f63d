package com.amazon.ags.api;

/**
 * Errors reported to the game, each with the code that the game service uses for it.
 */
public enum ErrorCode {
    UNRECOVERABLE(1),
    IO_ERROR(2);

    private final int serviceResponseCode;

    ErrorCode(int serviceResponseCode) {
        this.serviceResponseCode = serviceResponseCode;
    }

    public int getServiceResponseCode() {
        return serviceResponseCode;
    }

    /**
     * A code that no constant carries gives UNRECOVERABLE.
     */
    public static ErrorCode fromServiceResponseCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.serviceResponseCode == code) {
                return errorCode;
            }
        }
        return UNRECOVERABLE;
    }
}

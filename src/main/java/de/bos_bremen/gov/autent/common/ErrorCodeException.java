package de.bos_bremen.gov.autent.common;

/**
 * Checked exception that carries an {@link ErrorCode}, so a caller can answer with an error response.
 */
public class ErrorCodeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    /**
     * Constructor.
     *
     * @param errorCode the error code
     * @param cause     the cause, may be null
     */
    public ErrorCodeException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.toDescription(cause == null ? "" : cause.getMessage()), cause);
        this.errorCode = errorCode;
    }

    /**
     * @return the error code
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

}

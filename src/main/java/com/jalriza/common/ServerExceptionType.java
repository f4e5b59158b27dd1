package com.jalriza.common;

import com.jalriza.FieldOneApplication;
import com.jalriza.R;

/**
 * The enumeration for ServerException types.
 */
public enum ServerExceptionType  {
    /**
     * These constants read their text from the application context while the enum class
     * initializes, so that context must be ready before any constant is first used.
     */
    CONNECTION_TIMED_OUT(R.string.error_connection_timed_out),
    CONNECTION_ERROR(R.string.error_server_connection), 
    /**
     * Constants without a resource id start with a null message.
     */
    SERVER_ERROR,
    SESSION_ERROR(R.string.error_session_not_found),
    DATA_DUPLICATION,
    RECORD_NOT_EXIST,
    UNDEFINED;
    
    private String message = null;
    
    ServerExceptionType() {
        this.message = null;
    }

    ServerExceptionType(int messageId) {
        this.message = FieldOneApplication.getContext().getString(messageId);
    }

    /**
     * Gets exception message.
     *
     * @return the exception message.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Assigns message to the exception.
     *
     * @param message the exception message.
     */
    public void setMessage(String message) {
        this.message = message;
    }
    
    
}

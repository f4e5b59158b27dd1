package com.jalriza.common;

/**
 * The exception thrown when a server error occurs, classified by a ServerExceptionType.
 */
public class ServerException extends Exception {
	
	private static final long serialVersionUID = -7657990789701800906L;
	/**
	 * Constructors that take no type keep UNDEFINED here, so getType returns non-null for them.
	 */
	private ServerExceptionType type = ServerExceptionType.UNDEFINED;

   /**
    * Constructs an instance of this class
    */
	public ServerException() {
		super();
	}
	
	/**
	 * Constructs an instance of this class with the specified type.
	 * 
	 * @param type the specified exception type
	 */
	
	public ServerException(ServerExceptionType type) {
		super();
		this.type = type;
	}
	
	/**
	 * Constructs an instance of this class with the specified message and type.
	 * 
	 * @param message the specified message
	 * @param type the specified exception type
	 */
	
    public ServerException(ServerExceptionType type, String message) {
        super(message);
        this.type = type;
    }
	
	/**
	 * Constructs an instance of this class with the specified message
	 * 
	 * @param message the specified message
	 */
	
	public ServerException(String message) {
		super(message);
	}
	
	/**
	 * Return exception type (ServerExceptionType)
	 * 
	 * @return exception type (ServerExceptionType) 
	 */
	
	public ServerExceptionType getType() {
		return type;
	}
	
	
    /**
     * Return detail message string
     * 
     * @return detail message string
     * 
     */
    @Override
    public String getMessage() {
        // A message held by the type wins over the constructor message, which is used only when
        // the type has none.
        String message = type.getMessage();

        if (message == null) {
            message = super.getMessage();
        }

        return message;
    }
}

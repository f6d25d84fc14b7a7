/*
 * Throwable that carries an integer code; getMessage picks the matching English text from a fixed
 * table by that code.
 */
package ru.dalbefen.reidmobile;

public class FMDriverThrow extends Throwable {
	private static final long serialVersionUID = 2328620305180227645L;
	final static int MSG_FLASH_NO_ACCESSABLE = 0;
	final static int MSG_ROOT_DIR_CANNT_BE_CREATED = 1;
	final static int MSG_NO_CALLBACK_HANDLER = 2;
	final static int MSG_WRONG_FILE_NAME = 3;
	final static int MSG_WRONG_DIR_NAME = 4;
	final static int MSG_FUNCTION_PARAM_NULL = 5;
	final static int MSG_ROOT_FILE_CANNT_BE_CREATED = 6;
	final static int MSG_ROOT_FILE_PARSE = 7;
	/**
	 * Indexed by code, so the order must match the MSG_ constants 0 to 7.
	 */
	private final String[] MSGS =  {
			"Flash not mounted",
			"Can't create root dir or exist file not dir",
			"Callback handler is null",
			"File not exist",
			"Directory not exist",
			"Function get null parameters",
			"Can not create new file",
			"Document parse error"};
	private int code;
	/**
	 * The code is not range-checked here; a value outside 0 to 7 makes getMessage throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public FMDriverThrow(int code){
		super();
		this.code = code;
	}
	@Override
	public String getMessage(){
			return MSGS[code];
	}
}

/*
 * Wraps an ErrorInfo in a checked exception. Every constructor funnels into the last one, which
 * takes the exception message from the info and keeps the info for getError.
 */
package app.error;

public class ErrorException extends Exception
{
	ErrorInfo error;

	public ErrorInfo getError()
	{
		return error;
	}

	public ErrorException(int id, String message)
	{
		this(new ErrorInfo(id, message));
	}

	public ErrorException(int id, String message, Exception inner)
	{
		this(new ErrorInfo(id, message), inner);
	}

	public ErrorException(ErrorInfo error)
	{
		this(error, null);
	}

	public ErrorException(ErrorInfo error, Exception inner)
	{
		super(error.getMessage(), inner);

		this.error = error;
	}
}

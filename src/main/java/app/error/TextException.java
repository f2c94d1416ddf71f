/*
 * A checked exception holding only a detail message, passed unchanged to Exception.
 */
package app.error;

public class TextException extends Exception
{
	public TextException(String detailMessage) {
		super(detailMessage);
	}
}

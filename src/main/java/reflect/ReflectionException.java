/*
 * Checked exception; its one constructor keeps the original failure as the cause.
 */
package reflect;

/**
 * A wrapper for a variety of reflection exceptions triggered when
 * reflection is being used.
 *
 */
public final class ReflectionException extends Exception{
	public ReflectionException(String msg,Throwable parent){
		super(msg,parent);
	}
}

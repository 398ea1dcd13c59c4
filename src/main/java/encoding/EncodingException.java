/*
 * Thrown when the bundled event transport cannot encode a value into its JSON request body.
 */
package encoding;

public final class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}

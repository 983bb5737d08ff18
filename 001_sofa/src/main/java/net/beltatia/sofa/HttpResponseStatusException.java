/*
 * Unchecked exception that carries the HTTP status code and reason phrase of a response whose
 * status marks a failure.
 */
package net.beltatia.sofa;

public class HttpResponseStatusException extends RuntimeException {
    public final int statusCode;
    public final String reason;

    public HttpResponseStatusException(int statusCode, String reason) {
        super("HTTP Status Code Error: " + statusCode + " " + reason);
        this.statusCode = statusCode;
        this.reason = reason;
    }
}

/*
 * Receives a request's outcome: onResponse with status, caching headers and body, or handleFailure
 * with a type code and message.
 */
package http;

public interface HttpResponseListener {

    void onResponse(
            final int code,
            final String eTag,
            final String lastModified,
            final String cacheControl,
            final String expires,
            final String retryAfter,
            final String xRateLimitReset,
            final byte[] body);

    void handleFailure(final int type, final String message);

}

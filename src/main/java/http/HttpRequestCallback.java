/*
 * Starts one resource request that reports to a listener, or cancels it.
 */
package http;

public interface HttpRequestCallback {
  void request(HttpResponseListener listener, long nativePtr, String resourceUrl,
               String eTag, String modified, String userAgent, boolean offline);
  void cancel();
}

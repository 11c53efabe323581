/*
 * Receives the outcome of one queued post: the response body or an error text.
 */
package unnamed;

public interface HttpCallback {

	public void onSuccess(String response);

	public void onFailure(String error);
}

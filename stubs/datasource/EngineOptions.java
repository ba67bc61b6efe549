/*
 * Stand-in for the media engine's HTTP data-source options (media3 is not served here): the user
 * agent and timeouts the engine loads media with.
 */
package datasource;

public final class EngineOptions {
	public String userAgent;
	public int connectTimeoutMs = 8000;
	public int readTimeoutMs = 8000;

	public EngineOptions(int kind, boolean flag) {
	}
}

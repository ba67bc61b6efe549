/*
 * Stand-in for the media engine's data-source factory (media3 is not served here): it holds the
 * options the engine loads with.
 */
package source;

import datasource.EngineOptions;

public final class OptionsHolder {
	public final EngineOptions options;

	public OptionsHolder(EngineOptions options) {
		this.options = options;
	}
}

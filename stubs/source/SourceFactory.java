/*
 * Stand-in for the media engine's media-source factory (media3 is not served here): it hands the
 * engine its data-source options.
 */
package source;

public final class SourceFactory {
	public final int kind;
	public final OptionsHolder holder;

	public SourceFactory(int kind, OptionsHolder holder) {
		this.kind = kind;
		this.holder = holder;
	}
}

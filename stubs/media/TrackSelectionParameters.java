/*
 * Stand-in for the media engine's track selection parameters (media3 is not served here). The
 * engine re-selects when they are set.
 */
package media;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrackSelectionParameters {
	public List<String> preferredAudioLanguages = Collections.emptyList();
	public final Map<MediaGroup, TrackOverride> overrides = new LinkedHashMap<>();
	public boolean textDisabled;
	public String preferredTextLanguage;
}

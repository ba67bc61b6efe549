/*
 * A path handler waiting to be turned into an AssetRoute.
 */
package routes;

import common.AssetLoader;

public final class AssetEntry {
	public final AssetLoader loader;

	public AssetEntry(AssetLoader loader) {
		this.loader = loader;
	}
}

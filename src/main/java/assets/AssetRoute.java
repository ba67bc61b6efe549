/*
 * One asset route: https requests on the authority whose path starts with the prefix are served
 * by the handler.
 */
package assets;

import common.AssetLoader;

public final class AssetRoute {
	public final String authority = "appassets.androidplatform.net";
	public final String prefix = "/assets/";
	public final AssetLoader handler;

	public AssetRoute(AssetLoader handler) {
		this.handler = handler;
	}
}

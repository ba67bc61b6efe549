/*
 * The asset routes that WebInterceptClient tries in order.
 */
package assets;

import java.util.ArrayList;

public final class AssetRouter {
	public final ArrayList<AssetRoute> routes;

	public AssetRouter(ArrayList<AssetRoute> routes) {
		this.routes = routes;
	}
}

/*
 * Decides what the WebView may open and load. Navigation stays inside only for the app's own index
 * page; user-started https links go to an external viewer and everything else is cancelled.
 * Requests to the /provider path are fetched natively, with redirects followed by hand and each
 * hop checked, then returned whole from memory. Other https requests are served from packaged
 * assets when a route's authority and path prefix match; anything unmatched gets 403.
 */
package app.bridge;

import assets.AssetResolver;
import loader.AssetRoute;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendalin.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

public final class RequestInterceptClient extends WebViewClient {

    public final MainActivity activity;

    public RequestInterceptClient(final MainActivity owner) {
        activity = owner;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final Uri uri = request.getUrl();
        // Only this exact scheme, host and path loads in the WebView; returning false lets it go
        // ahead.
        if ("https".equals(uri.getScheme())
                && "appassets.androidplatform.net".equals(uri.getHost())
                && "/assets/web/index.html".equals(uri.getPath())) return false;
        // Without a user gesture, or for non-https links, the navigation is dropped; a failure to
        // start a viewer is ignored too.
        if (request.hasGesture() && "https".equals(uri.getScheme())) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (final Exception ignored) {}
        }
        // true cancels the navigation in the WebView for every url except the index page.
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if ("appassets.androidplatform.net".equals(uri.getHost()) && "/provider".equals(uri.getPath())) {
            HttpURLConnection connection = null;
            try {
                final String target = uri.getQueryParameter("url");
                // Any exception from toSafeUrl or anywhere in the loop ends in the 502 catch
                // below.
                URL current = MainActivity.toSafeUrl(target);
                // Redirects are followed by hand, at most 6 times.
                for (int redirects = 0; redirects < 6; ++redirects) {
                    // Refuse hosts that resolve to local, private or multicast addresses.
                    for (final InetAddress address : InetAddress.getAllByName(current.getHost())) {
                        // Every address the host resolves to is checked on each hop; one bad
                        // address rejects the whole request.
                        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                                || address.isMulticastAddress()) throw new IllegalArgumentException();
                    }
                    connection = (HttpURLConnection) current.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    // Automatic redirects are off so each Location goes through the same address
                    // and scheme checks before it is fetched.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", "VLC/3.0.21 LibVLC/3.0.21");
                    // identity asks the server for an uncompressed body, so the bytes can be
                    // passed on unchanged.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    final int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        final String location = connection.getHeaderField("Location");
                        // Location is resolved against the current URL, so relative redirects
                        // work, then passed through toSafeUrl again.
                        final URL next = MainActivity.toSafeUrl(new URL(current, location).toString());
                        // A redirect from https to any other scheme is refused; http to https is
                        // allowed.
                        if ("https".equals(current.getProtocol()) && !"https".equals(next.getProtocol())) throw new IllegalArgumentException();
                        connection.disconnect();
                        current = next;
                        continue;
                    }
                    // Error statuses are passed on with their own code; statuses below 300 are
                    // read as a body.
                    if (status >= 400) return MainActivity.createTextResponse(status, "Kaynak istegi basarisiz.");
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (java.io.InputStream input = connection.getInputStream()) {
                        final byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // The body is capped at 33554432 bytes, 32 MiB; the check comes before
                            // writing, so exactly that size passes and one byte more ends in 502.
                            if (output.size() + count > 33554432) throw new IllegalArgumentException();
                            output.write(buffer, 0, count);
                        }
                    }
                    final String type = connection.getContentType();
                    // The content type keeps only its part before the first semicolon, so
                    // "text/html; charset=x" becomes "text/html". The charset x is passed on,
                    // UTF-8 when none is given, and the status is reported as 200.
                    final java.util.regex.Matcher charset = java.util.regex.Pattern.compile("(?i);\\s*charset=\"?([^\";]+)").matcher(type == null ? "" : type);
                    return new WebResourceResponse((type == null ? "text/plain" : type).split(";")[0],
                            charset.find() ? charset.group(1).trim() : "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"),
                            new ByteArrayInputStream(output.toByteArray()));
                }
                // Reached only after six redirects in a row with no final response.
                return MainActivity.createTextResponse(502, "Kaynak baglantisi kurulamadi.");
            } catch (final Exception ignored) {
                return MainActivity.createTextResponse(502, "Kaynak baglantisi kurulamadi.");
            } finally {
                // Disconnects the last connection on every path, including the returns inside the
                // loop.
                if (connection != null) connection.disconnect();
            }
        }
        // Routes are tried in list order and the first match answers, even when its asset fails to
        // open.
        for (final AssetRoute route : (ArrayList<AssetRoute>) activity.localeStrings.routes) {
            final String prefix = route.prefix;
            final AssetResolver resolver;
            // Only https gets past this test: http fails the first clause and other schemes the
            // second. The authority must equal the route's and the path must start with its
            // prefix.
            if (uri.getScheme().equals("http")
                    || !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
                    || !uri.getAuthority().equals(route.authority) || !uri.getPath().startsWith(prefix)) {
                resolver = null;
            } else {
                resolver = route.handler;
            }
            if (resolver == null) continue;
            final String path = uri.getPath().replaceFirst(prefix, "");
            WebResourceResponse response;
            try {
                final AssetResolver helper = (AssetResolver) resolver.handler;
                final String assetPath = path.length() > 1 && path.charAt(0) == '/' ? path.substring(1) : path;
                final InputStream raw = ((MainActivity) helper.handler).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                // .svgz assets are gzip data and are unpacked while streaming; the mime type is
                // still guessed from the path.
                final InputStream stream = assetPath.endsWith(".svgz") ? new GZIPInputStream(raw) : raw;
                response = new WebResourceResponse(AssetResolver.guessMimeType(path), null, stream);
            } catch (final IOException exception) {
                Log.e("WebViewAssetLoader", "Error opening asset path: " + path, exception);
                // On failure an empty response is returned, not the next route or the 403.
                response = new WebResourceResponse(null, null, null);
            }
            return response;
        }
        // No route matched: a 403 rather than null, so the WebView does not load the request from
        // the network itself.
        return MainActivity.createTextResponse(403, "Blocked");
    }
}

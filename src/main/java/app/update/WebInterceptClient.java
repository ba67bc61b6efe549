/*
 * Serves two kinds of WebView requests itself. Requests to the asset host with path /provider are
 * proxied: the url query parameter is fetched over HTTP(S), redirects are followed step by step,
 * and the whole body is buffered and returned as a new response. Every other request is matched
 * against the route list in activity.assetRouter.routes. The first route that matches streams a file
 * from the APK assets, and a request that matches no route gets a 403. shouldOverrideUrlLoading
 * keeps only the app's index page inside the WebView and hands https navigations made with a user
 * gesture to an external app.
 */
package app.update;

import assets.AssetRoute;

import common.AssetLoader;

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
import java.util.Collections;
import java.util.zip.GZIPInputStream;

public final class WebInterceptClient extends WebViewClient {
    public final MainActivity activity;

    public WebInterceptClient(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
        Uri uri=request.getUrl();
        if("appassets.androidplatform.net".equals(uri.getHost())&&"/provider".equals(uri.getPath())){
            String source=uri.getQueryParameter("url");
            HttpURLConnection connection=null;
            try{
                URL current=MainActivity.toSafeUrl(source);
                // Follows at most 6 redirects by hand; local and private addresses are refused
                for(int redirects=0;redirects<6;redirects++){
                    // Every address the host resolves to is checked, so a single private entry
                    // among public ones aborts the request, and the thrown exception leads to the
                    // 502 below.
                    for(InetAddress address:InetAddress.getAllByName(current.getHost())){
                        if(address.isAnyLocalAddress()||address.isLoopbackAddress()||address.isLinkLocalAddress()||address.isSiteLocalAddress()||address.isMulticastAddress())throw new IllegalArgumentException();
                    }
                    connection=(HttpURLConnection)current.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    // Automatic redirects are off so that each Location passes through toSafeUrl
                    // and the address test on the next pass of the loop.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent","VLC/3.0.21 LibVLC/3.0.21");
                    // Requesting the identity encoding keeps the body bytes unchanged, so they can
                    // be handed to the WebView exactly as read.
                    connection.setRequestProperty("Accept-Encoding","identity");
                    int code=connection.getResponseCode();
                    if(code>=300&&code<400){
                        String location=connection.getHeaderField("Location");
                        URL next=MainActivity.toSafeUrl(new URL(current,location).toString());
                        // An https hop may not redirect to a non-https URL, while http to https is
                        // allowed.
                        if("https".equals(current.getProtocol())&&!"https".equals(next.getProtocol()))throw new IllegalArgumentException();
                        connection.disconnect();current=next;continue;
                    }
                    // Upstream 4xx and 5xx codes reach the WebView with their own status and a
                    // fixed message.
                    if(code>=400)return MainActivity.buildAssetResponse(code,"Kaynak istegi basarisiz.");
                    try(InputStream input=connection.getInputStream();ByteArrayOutputStream buffer=new ByteArrayOutputStream()){
                        // The size check runs before each write, so a body of exactly 33554432
                        // bytes is accepted and one more byte aborts with a 502.
                        byte[] chunk=new byte[8192];int count;
                        // Response bodies are capped at 32 MiB
                        while((count=input.read(chunk))!=-1){if(buffer.size()+count>33554432)throw new IllegalArgumentException();buffer.write(chunk,0,count);}
                        // A missing Content-Type falls back to text/plain. Parameters are dropped,
                        // e.g. "text/html; charset=ISO-8859-1" becomes "text/html", and the declared
                        // charset (ISO-8859-1 here) is passed on, UTF-8 when none is given.
                        String type=connection.getContentType();if(type==null)type="text/plain";
                        java.util.regex.Matcher charset=java.util.regex.Pattern.compile("(?i);\\s*charset=\"?([^\";]+)").matcher(type);
                        // Any status below 300 is reported as 200 OK, and no-store keeps the
                        // WebView from caching the proxied body.
                        return new WebResourceResponse(type.split(";")[0],charset.find()?charset.group(1).trim():"UTF-8",200,"OK",java.util.Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(buffer.toByteArray()));
                    }
                }
            }catch(Exception ignored){}
            finally{
                // The body is already copied into a byte array, so disconnecting here, even after
                // the return inside the try block, does not cut off the stream given to the
                // WebView.
                if(connection!=null)connection.disconnect();
            }
            // Reached on any exception from the block above, or once the redirect limit is used up
            // without a final response.
            return MainActivity.buildAssetResponse(502,"Kaynak baglantisi kurulamadi.");
        }
        WebResourceResponse response=null;
        // Routes are tried in list order, and the first route whose check passes ends the loop,
        // even if opening its asset fails.
        for(AssetRoute route:activity.assetRouter.routes){
            String prefix=route.prefix;
            AssetLoader handler;
            // Only https requests on the route's authority and path prefix are served
            if(uri.getScheme().equals("http")||!uri.getScheme().equals("http")&&!uri.getScheme().equals("https")||!uri.getAuthority().equals(route.authority)||!uri.getPath().startsWith(prefix)){
                handler=null;
            }else{
                handler=route.handler;
            }
            if(handler==null)continue;
            // The route prefix is removed from the path, e.g. prefix /assets/ and path
            // /assets/web/index.html leave web/index.html.
            String clean=uri.getPath().replaceFirst(prefix,"");
            try{
                AssetLoader helper=(AssetLoader)handler.pathHandler;
                // A lone "/" is kept as is, because the slash is stripped only when more than one
                // character remains.
                String assetPath=clean.length()>1&&clean.charAt(0)=='/'?clean.substring(1):clean;
                InputStream input=((MainActivity)helper.pathHandler).getAssets().open(assetPath,AssetManager.ACCESS_STREAMING);
                // .svgz files are gzip-compressed SVG, so they are unzipped while streaming.
                if(assetPath.endsWith(".svgz"))input=new GZIPInputStream(input);
                String mime=AssetLoader.guessMimeType(clean);
                response=new WebResourceResponse(mime,null,input);
            }catch(IOException exception){
                Log.e("WebViewAssetLoader","Error opening asset path: "+clean,exception);
                // A failed open still yields a non-null response with no data, so the request is
                // answered as empty rather than with the 403 below.
                response=new WebResourceResponse(null,null,null);
            }
            break;
        }
        if(response!=null)return response;
        return MainActivity.buildAssetResponse(403,"Blocked");
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Only the app's own index page may load inside the WebView.
        if (
            "https".equals(uri.getScheme()) &&
            "appassets.androidplatform.net".equals(uri.getHost()) &&
            "/assets/web/index.html".equals(uri.getPath())
        ) return false;
        // Every other navigation is cancelled in the WebView, and one without a user gesture or
        // not over https is dropped entirely.
        if(!request.hasGesture()||!"https".equals(uri.getScheme()))return true;
        try{
            // Gesture-driven https links open in another app. A missing handler is ignored, and
            // the navigation stays cancelled either way.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,uri));
        }catch(Exception ignored){}
        return true;
    }
}

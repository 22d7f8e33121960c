/*
 * Downloads a site's favicon or any image and returns its bytes, or null on a non-200 status or
 * any failure. Exceptions are printed and never thrown to the caller. getFavicon uses
 * HttpURLConnection and decodes the icon, then re-encodes it as PNG. getRawFavicon and getImage
 * use Apache DefaultHttpClient and return the body exactly as served. Each call makes its own
 * connection or client and releases it before returning.
 */
package com.beldalio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpConnectionHelper {

    public static byte[] getFavicon(String url) {
        App.Log_i("Inside getFavicon");
        byte[] favicon = null;
        try {
            URL siteUrl = new URL(url);
            URL faviconUrl = new URL(siteUrl.getProtocol(), siteUrl.getHost(), siteUrl.getPort(), "/favicon.ico");
            App.Log_i("favicon url: " + faviconUrl.toString());
            HttpURLConnection faviconn = (HttpURLConnection) faviconUrl.openConnection();
            try {
                faviconn.connect();
                // Any status other than 200 skips the body and leaves favicon null.
                if (faviconn.getResponseCode() == 200) {
                    InputStream is = faviconn.getInputStream();
                    // decodeStream returns null for data it cannot decode as an image, so an
                    // unreadable icon yields null rather than bytes.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap == null) {
                        App.Log_i("favicon bitmap is null for: " + faviconUrl.toString());
                    }
                    else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 is ignored; the result
                        // is always PNG bytes whatever format the server sent.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        favicon = baos.toByteArray();
                        App.Log_i("favicon length is: " + favicon.length);
                    }
                    is.close();
                }
            } finally {
                // Also closes the stream when decoding fails.
                faviconn.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return favicon;
    }

    public static byte[] getRawFavicon(String url) {
        App.Log_i("Inside getRawFavicon");
        byte[] favicon = null;
        try {
            URL siteUrl = new URL(url);
            // Same root favicon address as getFavicon, but the body is kept undecoded.
            URL faviconUrl = new URL(siteUrl.getProtocol(), siteUrl.getHost(), siteUrl.getPort(), "/favicon.ico");
            App.Log_i("raw favicon url: " + faviconUrl.toString());

            HttpClient httpclient = new DefaultHttpClient();
            // toURI can throw URISyntaxException; the outer catch handles it and the method
            // returns null.
            HttpGet httpget = new HttpGet(faviconUrl.toURI());
            HttpContext hc = new BasicHttpContext();
            try {
                HttpResponse response = httpclient.execute(httpget, hc);
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() == 200) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole entity is buffered in memory before being turned into the array.
                    response.getEntity().writeTo(baos);
                    favicon = baos.toByteArray();
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Each call builds a fresh client, so shutting down its connection manager
                // releases every connection it opened, on success and on error alike.
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return favicon;
    }

    /**
     * Unlike the favicon methods, the URL is fetched exactly as given, path and query included.
     */
    public static byte[] getImage(String url) {
        App.Log_i("Inside getImage");
        byte[] image = null;
        try {
            URL imageUrl = new URL(url);
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(imageUrl.toURI());
            HttpContext hc = new BasicHttpContext();
            try {
                HttpResponse response = httpclient.execute(httpget, hc);
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() == 200) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    response.getEntity().writeTo(baos);
                    image = baos.toByteArray();
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
}

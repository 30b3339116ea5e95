/*
 * Stand-in for com.jakewharton:picasso2-okhttp3-downloader, which no registry here serves: a
 * Picasso 2.5 Downloader that loads images through OkHttp 3 with a disk cache in the app's cache
 * folder. Written from its caller (ApplicationModule) only.
 */
package com.jakewharton.picasso;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public final class OkHttp3Downloader implements Downloader {

  /**
   * The library sizes the default cache from the disk, at 2% kept between 5 and 50 MB; this stub
   * always asks for 50 MB.
   */
  private static final long CACHE_SIZE = 50 * 1024 * 1024L;

  private final OkHttpClient client;

  public OkHttp3Downloader(Context context) {
    File cacheDir = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");
    client = new OkHttpClient.Builder().cache(new Cache(cacheDir, CACHE_SIZE)).build();
  }

  @Override
  public Response load(Uri uri, int networkPolicy) throws IOException {
    Request.Builder request = new Request.Builder().url(uri.toString());
    if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
      request.cacheControl(CacheControl.FORCE_CACHE);
    } else {
      CacheControl.Builder cacheControl = new CacheControl.Builder();
      if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
        cacheControl.noCache();
      }
      if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
        cacheControl.noStore();
      }
      request.cacheControl(cacheControl.build());
    }
    okhttp3.Response response = client.newCall(request.build()).execute();
    if (!response.isSuccessful()) {
      response.close();
      throw new ResponseException(response.code() + " " + response.message(), networkPolicy,
          response.code());
    }
    ResponseBody body = response.body();
    return new Response(body.byteStream(), response.cacheResponse() != null, body.contentLength());
  }

  @Override
  public void shutdown() {
    Cache cache = client.cache();
    if (cache != null) {
      try {
        cache.close();
      } catch (IOException ignored) {
        // the cache is closed with the process anyway
      }
    }
  }
}

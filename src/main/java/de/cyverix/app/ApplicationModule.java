/*
 * Builds the shared application objects for Dagger: a Retrofit ApiClient, a Gson instance, the
 * HTTP disk cache, the default shared preferences, the application itself and a version source.
 * The constructor reads the API key and base URL from the application. It computes the version
 * string and the Basic authorization header once and installs a global Picasso instance. The
 * provider methods then reuse those fields. Every API request passes through one interceptor that
 * stamps the stored headers on it, logs it and, when enabled, reports it as an analytics event.
 */
package de.cyverix.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import de.cyverix.app.common.ApiClient;
import de.cyverix.app.common.VersionInfo;
import de.cyverix.app.common.util.DateTimeTypeConverter;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.joda.time.DateTime;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * DI module for the entire application.
 */
@Module
public class ApplicationModule {

  /** HTTP disk cache */
  private final Cache httpCache;

  /** Application context */
  private final MikaApplication application;

  private final String TAG = "ACME-PRL-1782-ApplicationModule";

  private final String authorizationHeader;

  private final String userAgent;

  private final String apiKey;

  private final String baseURL;

  /** Constructor */
  public ApplicationModule(MikaApplication application) {
    this.application = application;
    // Capped at 10 * 1024 * 1024 = 10,485,760 bytes in the app cache directory; the same instance
    // backs the API client and is returned by provideHttpCache.
    this.httpCache = new Cache(application.getCacheDir(), 10 * 1024 * 1024L);
    this.apiKey = application.getApiKey();
    this.baseURL = application.getBaseURL();
    this.userAgent = getUserAgentHeader();
    // Must run after apiKey is assigned, because the header is built from that field.
    this.authorizationHeader = getAuthorizationHeader();
    this.initPicasso();
  }

  private void initPicasso() {
    OkHttp3Downloader picassoDownloader = new OkHttp3Downloader(application);

    Picasso picasso = new Picasso.Builder(application)
        .downloader(picassoDownloader)
        .build();

    picasso.setIndicatorsEnabled(false);
    picasso.setLoggingEnabled(false);
    // Picasso lets its singleton be set only once and throws if one is already set, so building
    // this module twice in one process fails here.
    Picasso.setSingletonInstance(picasso);

  }

  /**
   * @return Returns the Base64-encoded HTTP auth header string.
   */
  private String getAuthorizationHeader() {
    String credentials = String.format(Locale.US,
        "apiVersion=%d;apiKey=%s;%s:%s", 1, apiKey, "", "");
    // NO_WRAP keeps the Base64 text on a single line, as a header value requires.
    credentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    return String.format(Locale.US, "Basic %s", credentials);
  }

  /**
   * @return Returns the HTTP user agent header string.
   */
  private String getUserAgentHeader() {

    PackageManager packageManager = application.getPackageManager();
    String version;
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
      version = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup is logged, not rethrown, so construction continues with an empty version.
      version = "";
      Log.e(TAG, e.getMessage());
    }

    String logMessage = String.format(Locale.US, "Using HTTP User-Agent: '%s'", version);
    Log.v(TAG, logMessage);

    return version;
  }

  /** Provides the API client. */
  @Provides
  @Singleton
  public ApiClient provideApiClient() {

    final Interceptor requestHeaderInterceptor = chain -> {
      Request original = chain.request();
      // header() replaces any value the caller already set for these names, so these three always
      // take effect.
      Request.Builder requestBuilder = original.newBuilder()
          .header("User-Agent", userAgent)
          .header("Authorization", authorizationHeader)
          .header("Content-Type", "application/json");
      Request request = requestBuilder.build();
      String url = request.url().toString();
      Log.d(TAG, String.format("ApplicationModule: API Call [%s]: %s", request.method(), url));
      // The analytics flag is read on every request, so a change applies without rebuilding the
      // client; the event label is the full URL.
      if (application.getUseGA()) {
        Tracker tracker = application.getDefaultTracker();
        tracker.send(new HitBuilders.EventBuilder()
            .set("&ec", "Action")
            .set("&ea", "API Call")
            .set("&el", url)
            .build());
      }

      return chain.proceed(request);
    };

    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
        .addInterceptor(requestHeaderInterceptor)
        .connectTimeout(5000, TimeUnit.MILLISECONDS)
        .writeTimeout(5000, TimeUnit.MILLISECONDS)
        .readTimeout(5000, TimeUnit.MILLISECONDS)
        .cache(httpCache);

    return new Retrofit.Builder()
        .baseUrl(baseURL)
        .addConverterFactory(GsonConverterFactory.create(provideGson()))
        .client(clientBuilder.build())
        .build()
        .create(ApiClient.class);
  }

  /** Provides the application instance. */
  @Provides
  public Application provideApplication() {
    return application;
  }

  /** Provides the GSON instance. */
  @Provides
  @Singleton
  public Gson provideGson() {
    // Only @Expose fields are mapped, and names become lower case with underscores, e.g. startTime
    // maps to start_time.
    return new GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        .registerTypeAdapter(DateTime.class, new DateTimeTypeConverter())
        .excludeFieldsWithoutExposeAnnotation()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create();
  }

  /** Provides the HTTP disk cache. */
  @Provides
  public Cache provideHttpCache() {
    return this.httpCache;
  }

  /** Provides the shared preferences. */
  @Provides
  public SharedPreferences provideSharedPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(application);
  }

  /** Provides the version info. */
  @Provides
  public VersionInfo provideVersionInfo() {
    // Yields the same versionName that is sent as the User-Agent.
    return () -> userAgent;
  }
}

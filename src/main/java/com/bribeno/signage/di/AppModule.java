package com.bribeno.signage.di;

import android.content.Context;

import androidx.room.Room;

import com.bribeno.signage.BuildConfig;
import com.bribeno.signage.data.api.AuthInterceptor;
import com.bribeno.signage.data.api.BindexApi;
import com.bribeno.signage.data.db.AppDatabase;
import com.bribeno.signage.data.db.ManifestCacheDao;
import com.bribeno.signage.data.db.MediaCacheDao;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.qualifiers.ApplicationContext;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The network client, the server API and the database the app's classes are built with. */
@Module
public final class AppModule {
  private AppModule() {
  }

  /** Every call, the API's and the media downloads', goes through the 401 logout check. */
  @Provides
  @Singleton
  static OkHttpClient okHttpClient(AuthInterceptor authInterceptor) {
    return new OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build();
  }

  @Provides
  @Singleton
  static BindexApi bindexApi(OkHttpClient client) {
    return new Retrofit.Builder()
        .baseUrl(BuildConfig.SERVER_URL.replaceAll("/+$", "") + "/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(BindexApi.class);
  }

  @Provides
  @Singleton
  static AppDatabase appDatabase(@ApplicationContext Context context) {
    return Room.databaseBuilder(context, AppDatabase.class, "bindex_signage_db").build();
  }

  @Provides
  static MediaCacheDao mediaCacheDao(AppDatabase database) {
    return database.mediaCacheDao();
  }

  @Provides
  static ManifestCacheDao manifestCacheDao(AppDatabase database) {
    return database.manifestCacheDao();
  }
}

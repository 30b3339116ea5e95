package de.cyverix.app;

import com.google.gson.Gson;

import de.cyverix.app.common.ApiClient;
import de.cyverix.app.leaderboard.task.api.AgeGroupAsyncTask;
import de.cyverix.app.leaderboard.task.api.EventSplitsAsyncTask;
import de.cyverix.app.leaderboard.task.api.LeaderAsyncTask;
import de.cyverix.app.news.task.api.NewsRssFeedAsyncTask;

import javax.inject.Singleton;

import dagger.Component;

/**
 * DI component of the application: fills the API tasks' fields from the ApplicationModule.
 */
@Singleton
@Component(modules = ApplicationModule.class)
public interface ApplicationComponent {

  /** The component for the application's module; Dagger writes its implementation. */
  static ApplicationComponent create(ApplicationModule module) {
    return DaggerApplicationComponent.builder().applicationModule(module).build();
  }

  ApiClient apiClient();

  Gson gson();

  void inject(LeaderAsyncTask task);

  void inject(AgeGroupAsyncTask task);

  void inject(EventSplitsAsyncTask task);

  void inject(NewsRssFeedAsyncTask task);
}

package nl.dorrolix.ftmpulse;

import android.app.Application;
import android.content.Context;

/**
 * The application: gives the helpers a context and remembers the resumed MainActivity, so that
 * a refreshed push token can reach its page.
 */
public class App extends Application {
    public static App app;
    private MainActivity currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Context getContext() {
        return app.getApplicationContext();
    }

    public MainActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(MainActivity currentActivity) {
        this.currentActivity = currentActivity;
    }
}

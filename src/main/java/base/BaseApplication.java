package base;

import android.app.Application;
import android.content.Context;

/** The app's Application base: runs the subclass's late init once the base context is attached. */
public abstract class BaseApplication extends Application {

    public abstract void lateInit1();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        lateInit1();
    }
}

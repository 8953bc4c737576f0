package unnamed;

/** The app's singleton registry; startFlag is set while the app is started in the foreground. */
public final class AppRegistry {
    private static final AppRegistry instance = new AppRegistry();

    public boolean startFlag;

    private AppRegistry() {}

    public static AppRegistry getInstance() {
        return instance;
    }
}

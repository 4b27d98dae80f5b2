package __PACKAGE__.__NAME__;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

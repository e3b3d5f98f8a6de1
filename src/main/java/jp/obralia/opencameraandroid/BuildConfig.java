package jp.obralia.opencameraandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.obralia.opencameraandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}

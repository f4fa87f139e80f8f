package io.zenreria.agent;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.zenreria.agent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rustore";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0";
  public static final boolean DIRECT_BATTERY_REQUEST = true;
  public static final String AGENT_API_BASE = "https://app.example/api/desktop-agent/";
}

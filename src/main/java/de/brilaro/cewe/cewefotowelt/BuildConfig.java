package de.brilaro.cewe.cewefotowelt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.brilaro.photiety.systeme_u";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "photoworldSysteme_u";
  public static final int VERSION_CODE = 2475;
  public static final String VERSION_NAME = "4.0.5";
  // Fields from product flavor: photoworldSysteme_u
  public static final String APPSTORE = "google";
  public static final String BRANCH = "cewe_fotowelt_4_0_4";
  public static final String BUILDDATE = "20180618";
  public static final String BUILDREPOID = "projects_cewe";
  public static final String HOST = "buildhost.example";
  public static final String PROJECTS_FOLDER = "My Photo Projects";
  public static final String REPOREVISION = "35a9ca7b56a43a0eaf1bba1d25ed69dd17220dce";
  public static final String SHORTREPOREVISION = "35a9c";
  public static final String FLAVOR_customer = "systeme_u";
  public static final String FLAVOR_purpose = "photoworld";
}

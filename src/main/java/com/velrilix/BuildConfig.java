package com.velrilix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

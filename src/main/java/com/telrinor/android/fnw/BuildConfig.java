package com.telrinor.android.fnw;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}

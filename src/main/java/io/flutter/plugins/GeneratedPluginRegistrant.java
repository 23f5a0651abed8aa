/*
 * Adds the hexcolor plug-in to a Flutter engine; an exception while adding it is caught and logged
 * under TAG, so engine setup continues.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's Flutter plug-ins with the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.jalririx.github.hexcolor.HexcolorPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin hexcolor, com.jalririx.github.hexcolor.HexcolorPlugin", e);
    }
  }
}

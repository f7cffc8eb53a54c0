/*
 * Caches parsed JSON animation assets by file name in one process-wide map reached through a
 * lazily created singleton. get returns null for a name that was never put, put replaces any
 * existing entry, and clear empties the whole cache.
 */
package com.tordazo.lifelinebase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphicStoryAnimationHelper {
  private final Map<String, JSONObject> animationAssetMap = new HashMap<>();

  private static GraphicStoryAnimationHelper instance = null;
  private GraphicStoryAnimationHelper() {
    // Exists only to defeat instantiation.
  }

  public static GraphicStoryAnimationHelper getInstance() {

    if(instance == null) {
      instance = new GraphicStoryAnimationHelper();
    }
    return instance;
  }

  public JSONObject get(String fileName) {
    return animationAssetMap.get(fileName);
  }

  public void put(String fileName, JSONObject json) {
    animationAssetMap.put(fileName, json);
  }

  public void clear() {
    animationAssetMap.clear();
  }
}

/*
 * Builds a map from hash strings to files under resourceDir/localResources. It reads resource.acfg
 * in the root and in each direct subdirectory. Each config is read as bytes, passed through
 * ACEng.DABM and then ACEng.DAMS2, and split into lines of the form name=hash1,hash2.
 */
package app.bridge;

import hk.com.torvoria.android.lib.ACEng;

import app.host.AppConfig;
import app.host.FileUtils;
import app.host.StringCipher;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class ResourceIndex {
  public final AppConfig app;
  public final HashMap<String, String> resourceNames;
  public HashMap<String, ResourceEntry> resourceMap;

  public class ResourceEntry {
    public final File file;
    public final int index;

    public ResourceEntry(File file, int i) {
      this.file = file;
      this.index = i;
    }
  }

  /**
   * Replaces the map, so entries from an earlier load never survive a reload.
   */
  public void reload() {
    this.resourceMap = new HashMap<>();
    this.resourceNames.clear();
    File root = new File(this.app.resourceDir, "localResources");
    // Without the root (a fresh install) listFiles returns null, and only the root is looked at.
    File[] files = root.listFiles(
        new FileFilter() {
          @Override
          public boolean accept(File file) {
            return file.isDirectory();
          }
        });

    ArrayList<File> listFiles = new ArrayList<>();
    // The root comes first, so a hash that a subdirectory also lists ends up pointing at the
    // subdirectory's file; the order among subdirectories follows listFiles.
    listFiles.add(root);
    if (files != null) {
      for(File f : files){
        listFiles.add(f);
      }
    }
    for (File dir : listFiles) {
      File resourceConfig = new File(dir, "resource.acfg");
      if (resourceConfig.exists()) {
        try {
          byte[] bs = FileUtils.readFileBytes(resourceConfig);
          String path = StringCipher.cachedKey;
          String text = new String(ACEng.DABM(bs));
          for (String line : ACEng.DAMS2(text).split("\n")) {
            // Each hash maps to the named file and its position in the list, so "a.png=h1,h2"
            // gives h1 → (a.png, 0) and h2 → (a.png, 1).
            String[] parts = line.split("=");
            String[] hashes = parts[1].split(",");
            for (int i = 0; i < hashes.length; i++) {
              File thisFile = new File(dir, parts[0]);
              ResourceEntry entry = new ResourceEntry(thisFile, i);
              resourceMap.put(hashes[i], entry);
            }
          }
        } catch (Exception ignored) {
        }
      }
    }
  }

  public ResourceIndex(AppConfig app) {
    this.resourceNames = new HashMap<>();
    this.app = app;
  }
}

/*
 * Finds every package that answers either theme action and reads its resources only through names
 * resolved by id(). It prints the metadata, the previews, how each component in the components
 * system property resolves through appfilter.xml, and the icon counts from drawable.xml and
 * icon_pack.
 */
package com.lordalia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: does a launcher's part with the icon pack, by names alone, and prints what it finds.
 * Run: mvn -q test -Dtest=LauncherExample -Dcomponents="ComponentInfo{a/b},ComponentInfo{c/d}"
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
  private static final String[] THEME_ACTIONS = {"org.adw.launcher.THEMES", "com.anddoes.launcher.THEME"};

  @Test
  public void run() throws Exception {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // Insertion order is kept, and a pack that answers both actions is shown only once.
    Set<String> packs = new LinkedHashSet<>();
    for (String action : THEME_ACTIONS) {
      for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
        if (packs.add(info.activityInfo.packageName)) {
          System.out.println("icon pack " + info.activityInfo.packageName + ": " + info.loadLabel(pm));
        }
      }
    }
    for (String pack : packs) {
      // getResourcesForApplication returns the pack's own Resources, which is why every lookup
      // below goes by name in that package.
      show(pack, pm.getResourcesForApplication(pack));
    }
  }

  private static void show(String pack, Resources res) throws Exception {
    System.out.println("  title: " + res.getString(id(res, pack, "string", "theme_title")));
    System.out.println("  description: " + res.getString(id(res, pack, "string", "theme_description")));
    System.out.println("  config_iconpack: " + res.getBoolean(id(res, pack, "bool", "config_iconpack")));
    for (String preview : new String[] {"theme_preview1", "theme_preview2"}) {
      String name = res.getString(id(res, pack, "string", preview));
      // The preview string holds a drawable name, and the simple class name shows what kind of
      // drawable was loaded.
      String loaded = res.getDrawable(id(res, pack, "drawable", name), null).getClass().getSimpleName();
      System.out.println("  " + preview + ": " + name + " (" + loaded + ")");
    }
    Map<String, String> mapped = new HashMap<>();
    Map<String, String> fallback = new HashMap<>();
    XmlResourceParser parser = res.getXml(id(res, pack, "xml", "appfilter"));
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event != XmlPullParser.START_TAG) continue;
      if (parser.getName().equals("item")) {
        mapped.put(parser.getAttributeValue(null, "component"), parser.getAttributeValue(null, "drawable"));
      } else if (parser.getName().startsWith("icon")) {
        fallback.put(parser.getName(), parser.getAttributeValue(null, "img1"));
      }
    }
    // Without the property, the default "" splits to one empty string, which is skipped, so
    // nothing is printed. "ComponentInfo{a/b},ComponentInfo{c/d}" gives two lookups.
    for (String component : System.getProperty("components", "").split(",")) {
      if (component.isEmpty()) continue;
      String drawable = mapped.get(component);
      // An unmapped component prints the three layer drawables, and a missing layer prints as
      // null.
      System.out.println("  " + component + " -> " + (drawable != null ? drawable
          : "unmapped: drawn on " + fallback.get("iconback") + " with " + fallback.get("iconmask")
              + " and " + fallback.get("iconupon")));
    }
    int offered = 0;
    XmlResourceParser icons = res.getXml(id(res, pack, "xml", "drawable"));
    for (int event = icons.getEventType(); event != XmlPullParser.END_DOCUMENT; event = icons.next()) {
      if (event == XmlPullParser.START_TAG && icons.getName().equals("item")) offered++;
    }
    // The two counts are only printed side by side, not compared.
    System.out.println("  drawable.xml offers " + offered + " icons; icon_pack offers "
        + res.getStringArray(id(res, pack, "array", "icon_pack")).length);
  }

  private static int id(Resources res, String pack, String type, String name) {
    int id = res.getIdentifier(name, type, pack);
    // A missing resource becomes NotFoundException naming pack:type/name, so the run stops at the
    // first one.
    if (id == 0) throw new Resources.NotFoundException(pack + ":" + type + "/" + name);
    return id;
  }
}

/*
 * Checks under Robolectric that the app's resources make up a launcher icon pack. Both theme
 * actions must resolve to this package with its title and icon. appfilter.xml must name the three
 * fallback layers and map well-formed component names to drawables that exist. drawable.xml and
 * the icon_pack array must each list exactly the pack's icons, and every id in R must map back to
 * its own package, type and entry name. The drawable() and icons() helpers tie these checks to
 * R.drawable, so a new drawable must be listed in both drawable.xml and icon_pack unless icons()
 * excludes it.
 */
package com.lordalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {
  private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
  private final Resources res = RuntimeEnvironment.getApplication().getResources();

  @Test
  public void launchersFindThePackByBothThemeActions() {
    for (String action : new String[] {"org.adw.launcher.THEMES", "com.anddoes.launcher.THEME"}) {
      List<ResolveInfo> found = pm.queryIntentActivities(new Intent(action), 0);
      // The action is the failure message, so a failure shows which action broke; exactly one
      // activity must answer each action, so a second one for the same action fails here.
      assertEquals(action, 1, found.size());
      assertEquals("com.lordalia", found.get(0).activityInfo.packageName);
      assertEquals(res.getString(R.string.theme_title), found.get(0).loadLabel(pm).toString());
      assertEquals(R.mipmap.icon, found.get(0).activityInfo.applicationInfo.icon);
    }
  }

  @Test
  public void appfilterNamesTheFallbackLayersAndMapsAppsToExistingDrawables() throws Exception {
    List<String> fallback = new ArrayList<>();
    Map<String, String> mapped = new HashMap<>();
    XmlResourceParser parser = res.getXml(R.xml.appfilter);
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      // Skips text, end tags and the root element, so every other start tag is either an item or a
      // fallback layer; any new tag kind lands in fallback and fails the check below.
      if (event != XmlPullParser.START_TAG || parser.getName().equals("resources")) continue;
      if (parser.getName().equals("item")) {
        mapped.put(parser.getAttributeValue(null, "component"), parser.getAttributeValue(null, "drawable"));
      } else {
        fallback.add(parser.getName() + "=" + parser.getAttributeValue(null, "img1"));
      }
    }
    // Order matters: the layers must appear as iconback, iconmask, iconupon in document order, and
    // each img1 must be the drawable of the same name.
    assertEquals(Arrays.asList("iconback=iconback", "iconmask=iconmask", "iconupon=iconupon"), fallback);
    assertEquals("whatsapp", mapped.get("ComponentInfo{com.whatsapp/com.whatsapp.Main}"));
    for (Map.Entry<String, String> item : mapped.entrySet()) {
      // A key must read ComponentInfo{package/class}, where the class may also hold '$'. Because
      // mapped is a HashMap, a duplicated component keeps only its last drawable.
      assertTrue(item.getKey(), item.getKey().matches("ComponentInfo\\{[\\w.]+/[\\w.$]+\\}"));
      // getIdentifier gives 0 for an unknown name, so every mapped drawable must exist.
      assertNotEquals(item.getValue(), 0, drawable(item.getValue()));
    }
  }

  @Test
  public void drawableXmlListsEveryIconOfThePack() throws Exception {
    List<String> listed = new ArrayList<>();
    XmlResourceParser parser = res.getXml(R.xml.drawable);
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
        listed.add(parser.getAttributeValue(null, "drawable"));
      }
    }
    // listed keeps document order while icons() is sorted, so drawable.xml must list its names
    // alphabetically, with no duplicates or extras.
    assertEquals(icons(), listed);
  }

  @Test
  public void iconPackArrayListsTheSameIcons() {
    // The same holds for the array: same names, same sorted order.
    assertEquals(icons(), Arrays.asList(res.getStringArray(R.array.icon_pack)));
  }

  @Test
  public void themeSettingsDescribeAnIconPackWithoutSkin() {
    assertTrue(res.getBoolean(R.bool.config_iconpack));
    assertFalse(res.getBoolean(R.bool.config_apexskin));
    // The preview strings hold drawable names, which are resolved to ids and compared with the
    // real ones.
    assertEquals(R.drawable.preview1, drawable(res.getString(R.string.theme_preview1)));
    assertEquals(R.drawable.preview2, drawable(res.getString(R.string.theme_preview2)));
    for (int text : new int[] {R.string.theme_title, R.string.theme_description, R.string.theme_feature,
        R.string.developer_name, R.string.developer_link}) {
      assertFalse(res.getString(text).isEmpty());
    }
  }

  @Test
  public void everyIdInRNamesItsResourceAndEveryDrawableLoads() throws Exception {
    // getClasses yields R's nested classes such as R.drawable and R.string, and getInt(null) reads
    // each static id field.
    for (Class<?> type : R.class.getClasses()) {
      for (Field field : type.getFields()) {
        int id = field.getInt(null);
        assertEquals("com.lordalia", res.getResourcePackageName(id));
        assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
        assertEquals(field.getName(), res.getResourceEntryName(id));
        // Only drawable and mipmap ids are loaded; a failure is reported under the field's name.
        if (type == R.drawable.class || type == R.mipmap.class) {
          assertNotNull(field.getName(), res.getDrawable(id, null));
        }
      }
    }
  }

  private int drawable(String name) {
    return res.getIdentifier(name, "drawable", "com.lordalia");
  }

  /** R.drawable's names, less the appfilter's layers and the previews. */
  private static List<String> icons() {
    List<String> names = new ArrayList<>();
    for (Field field : R.drawable.class.getFields()) {
      names.add(field.getName());
    }
    // These five are the appfilter layers and the previews, which are not icons of the pack.
    names.removeAll(Arrays.asList("iconback", "iconmask", "iconupon", "preview1", "preview2"));
    // Sorted because getFields returns fields in no fixed order.
    Collections.sort(names);
    return names;
  }
}

/*
 * Lists the Expo module classes the Expo runtime loads. These five are exactly the set that
 * MainActivityTest expects in AppContext.moduleNames, under their registered names. Adding or
 * dropping a class here therefore changes what that test must list.
 */
package expo.modules;

import com.calrarel.anon.appprovenance.AnonAppProvenanceModule;
import com.calrarel.anon.appupdate.AnonAppUpdateModule;
import com.calrarel.anon.backgroundruntime.AnonBackgroundRuntimeModule;
import com.calrarel.anon.backgroundruntime.AnonNotificationsModule;
import com.calrarel.anon.windowlayout.AnonWindowLayoutModule;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/** The Expo modules Expo's autolinking finds in the app. */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.asList(
        AnonAppUpdateModule.class,
        AnonBackgroundRuntimeModule.class,
        AnonNotificationsModule.class,
        AnonAppProvenanceModule.class,
        AnonWindowLayoutModule.class);
  }
}

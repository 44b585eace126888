/*
 * Written in place of the list that React Native's Gradle plugin generates from autolinking; this
 * build links React Native's own main package alone.
 */
package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.List;

public class PackageList {
  public PackageList(Application application) {}

  public List<ReactPackage> getPackages() {
    List<ReactPackage> packages = new ArrayList<>();
    packages.add(new MainReactPackage(null));
    return packages;
  }
}

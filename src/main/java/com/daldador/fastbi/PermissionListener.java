/*
 * Callbacks that TActivity.requestPermissions calls once runtime permissions are settled.
 */
package com.daldador.fastbi;

import java.util.List;

public interface PermissionListener {

  public void onGranted();

  public void onDenied(List<String> deniedPermissions);

  public void onGranted(List<String> grantedPermissions);
}

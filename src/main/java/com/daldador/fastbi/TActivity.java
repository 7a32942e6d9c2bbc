/*
 * Base activity for the app's pages. It keeps itself as mContext, can paint its window white,
 * swaps fragments into a container, routes the back key, shows a two-button dialog and wraps
 * runtime permission requests. A back press goes to the last TFragment shown through showFragment,
 * whose default calls onBack here, so subclasses override onBack to change what leaving means. The
 * permission listener is kept in a field between requestPermissions and
 * onRequestPermissionsResult, so only the latest request's listener is answered.
 */
package com.daldador.fastbi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面基类
 */
public class TActivity extends Activity {

  public enum ANIM_TYPE {
    NULL
  }

  private static final int REQUEST_CODE_PERMISSIONS = 100;

  protected Context mContext;

  /**
   * Read once in onCreate, so a subclass must set it in its own field initializer or before
   * calling super.onCreate.
   */
  protected boolean isBackgroundWhite = false;

  private TFragment shownFragment;

  private PermissionListener permissionListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = this;
    if (isBackgroundWhite) {
      getWindow().setBackgroundDrawableResource(android.R.color.white);
    }
  }

  public void showFragment(int containerId, Fragment fragment, String tag, boolean addToBackStack, ANIM_TYPE animType) {
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(containerId, fragment, tag);
    if (addToBackStack) {
      transaction.addToBackStack(tag);
    }
    // commitAllowingStateLoss lets the swap go through even after state is saved, at the cost of
    // the swap being lost if the activity is later restored.
    transaction.commitAllowingStateLoss();
    // A fragment that is not a TFragment clears the field, so back presses then fall through to
    // onBack.
    shownFragment = fragment instanceof TFragment ? (TFragment) fragment : null;
  }

  @Override
  public void onBackPressed() {
    if (shownFragment != null) {
      shownFragment.onBackPressed();
    } else {
      onBack();
    }
  }

  public void onBack() {
    finish();
  }

  public void showAlertDialog(String message, DialogInterface.OnClickListener okListener,
      DialogInterface.OnClickListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton("确定", okListener)
        .setNegativeButton("取消", cancelListener)
        .show();
  }

  public void requestPermissions(String[] permissions, PermissionListener listener) {
    List<String> needed = new ArrayList<String>();
    for (String permission : permissions) {
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        needed.add(permission);
      }
    }
    // Permissions already held are filtered out first; if none remain, the listener gets onGranted
    // at once and no system prompt is shown.
    if (needed.isEmpty()) {
      listener.onGranted();
      return;
    }
    permissionListener = listener;
    requestPermissions(needed.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQUEST_CODE_PERMISSIONS || permissionListener == null) {
      return;
    }
    List<String> granted = new ArrayList<String>();
    List<String> denied = new ArrayList<String>();
    for (int i = 0; i < permissions.length; i++) {
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        granted.add(permissions[i]);
      } else {
        denied.add(permissions[i]);
      }
    }
    // With any denial the listener gets the denied list and then the granted list, which may be
    // empty; with no denial it gets only the no-argument onGranted.
    if (denied.isEmpty()) {
      permissionListener.onGranted();
    } else {
      permissionListener.onDenied(denied);
      permissionListener.onGranted(granted);
    }
  }
}

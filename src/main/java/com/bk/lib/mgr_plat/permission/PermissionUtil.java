/*
 * Requests Android runtime permissions through the AndPermission library on behalf of script code
 * and reports each outcome through PlatMgr.callbackJs as one of the string constants below. The
 * activity arrives through init, called via SDKWrapper, and each request, check and dialog uses
 * it. When a denial is permanent, a settings dialog opens and the pending callback index is kept
 * in static fields. It stays there until the user quits the dialog or returns from the system
 * settings screen, where onActivityResult finishes the report.
 */
package com.bk.lib.mgr_plat.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.bk.lib.mgr_plat.PlatMgr;
import com.cocos.service.SDKWrapper;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

public class  PermissionUtil implements SDKWrapper.SDKInterface {
    /**
     * Set only by init. While it is null, requestPermission returns without asking or calling
     * back.
     */
    private static Activity mActivity;

    public static final int REQUEST_CODE_SETTING = 10012;
    public static final String BACK_FROM_SETTING = "BACK_FROM_SETTING";
    public static final String REJECT_SETTING = "REJECT_SETTING";
    public static final String DENIED = "DENIED";
    public static final String GRANTED = "GRANTED";
    public static final String ALLWAYS_DENIED = "ALLWAYS_DENIED";
    /**
     * Pending callback index and permissions for the open settings dialog; 0 and null mean nothing
     * is pending.
     */
    private static int deniedMethod;
    private static List<String> deniedPermissions;

    @Override
    public void init(Context context) {
        mActivity = (Activity) context;
    }

    public interface RequestCallback {
        void onGranted(List<String> permissions);
        void onDenied(List<String> permissions);
        void onAlwayDenied(List<String> permissions);
    }

    /**
     * Reads, by reflection, the public static field of the runtime Permission class whose name is
     * the argument, and returns its value as text. For example, "CAMERA" gives the value of
     * Permission.CAMERA. An unknown name prints the stack trace and returns null.
     */
    public static String getPermissionName(String permission) {
        String permissionName = null;
        try {
            permissionName = Permission.class.getField(permission).get(null).toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return permissionName;
    }

    /**
     * methodIdx selects the script callback. A grant is reported only when it is positive, but a
     * denial is reported for any value. An always-denied result opens the settings dialog instead
     * of calling back at once.
     */
    public static void requestPermission(final int methodIdx, String[] permissions) {
        requestPermission(permissions, new PermissionUtil.RequestCallback() {
            @Override
            public void onGranted(List<String> permissions) {
                if (methodIdx > 0) {
                    PlatMgr.callbackJs(methodIdx, GRANTED);
                }
            }

            @Override
            public void onDenied(List<String> permissions) {
                PlatMgr.callbackJs(methodIdx, DENIED);
            }

            @Override
            public void onAlwayDenied(List<String> permissions) {
                PermissionUtil.showMissingPermissionDialog(methodIdx, permissions);
            }
        });
    }

    /**
     * The rationale dialog may be shown before the system prompt. On denial the list is split: if
     * no denied permission still warrants a rationale, the denial counts as permanent and goes to
     * onAlwayDenied, otherwise to onDenied.
     */
    public static void requestPermission(String[] permissions, final RequestCallback cb) {
        if (mActivity == null) return;

        AndPermission.with(mActivity)
            .runtime()
            .permission(permissions)
            .rationale(new RuntimeRationale())
            .onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    cb.onGranted(permissions);
                }
            })
            .onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    if (hasAlwaysDeniedPermission(permissions)) {
                        cb.onAlwayDenied(permissions);
                    }
                    else {
                        cb.onDenied(permissions);
                    }
                }
            })
            .start();
    }

    /**
     * Checks against the stored activity, so init must have run first.
     */
    public static boolean hasPermissions(String... permissions){
        return AndPermission.hasPermissions(mActivity, permissions);
    }

    /**
     * Returns false as soon as any permission would still show a rationale, and true otherwise,
     * including for an empty list. Android gives no rationale once the user has chosen not to be
     * asked again.
     */
    public static boolean hasAlwaysDeniedPermission(List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)){
                return false;
            }
        }

        return true;
    }

    public static boolean hasAlwaysDeniedPermission(String... deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the method and permissions in the static fields, overwriting any earlier pending
     * ones, so the button handlers and onActivityResult can report later.
     */
    public static void showMissingPermissionDialog(int method, List<String> permissions) {
        deniedMethod = method;
        deniedPermissions = permissions;

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                mActivity,R.style.Theme_AppCompat_Dialog);
        builder.setTitle(com.bk.lib.mgr_plat.R.string.help);
        builder.setMessage(com.bk.lib.mgr_plat.R.string.string_help_text);
        final AlertDialog alertDialog = builder.create();
        // 拒绝
        builder.setNegativeButton(com.bk.lib.mgr_plat.R.string.quit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Quit reports REJECT_SETTING only for a positive index, then clears the
                        // pending state so a later return from settings reports nothing.
                        if (deniedMethod > 0) {
                            PlatMgr.callbackJs(deniedMethod, REJECT_SETTING);
                        }
                        deniedMethod = 0;
                        deniedPermissions = null;
                        alertDialog.dismiss();
                    }
                });

        builder.setPositiveButton(com.bk.lib.mgr_plat.R.string.settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                });

        // Not cancelable, so back or outside taps cannot dismiss it without choosing one of the
        // two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    // 启动应用的设置
    private static void startAppSettings() {
        // Opens this app's system details page. The request code lets onActivityResult recognise
        // the return.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivityForResult(intent, REQUEST_CODE_SETTING);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Any result code counts: returning from settings is reported as BACK_FROM_SETTING without
        // rechecking whether the permission is now granted.
        if (requestCode == REQUEST_CODE_SETTING) {
            if (deniedMethod > 0) {
                PlatMgr.callbackJs(deniedMethod, BACK_FROM_SETTING);
                deniedMethod = 0;
                deniedPermissions = null;
            }
        }
    }

    /**
     * Runs callback only once RECORD_AUDIO is granted. An ordinary denial does nothing, and a
     * permanent one shows the settings dialog with index 0, so it makes no script callback.
     */
    public static void requestPermission_RECORD_AUDIO(final Runnable callback) {
        requestPermission(new String[]{Manifest.permission.RECORD_AUDIO}, new RequestCallback() {
            @Override
            public void onGranted(List<String> permissions) {
                callback.run();
            }

            @Override
            public void onDenied(List<String> permissions) {

            }

            @Override
            public void onAlwayDenied(List<String> permissions) {
                PermissionUtil.showMissingPermissionDialog(0, permissions);
            }
        });
    }
}

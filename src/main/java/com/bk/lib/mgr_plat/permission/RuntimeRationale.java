/*
 * PermissionUtil attaches this rationale to each request it starts. The dialog text and button
 * labels are fixed strings and do not list the requested permissions. The dialog uses the
 * AppCompat dialog theme and cannot be dismissed by back or outside taps, so the request stays
 * pending until a button is pressed.
 */
package com.bk.lib.mgr_plat.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.R;

import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

// 申请权限前向用户说明，用户选择后由RequestExecutor继续或取消申请
public final class RuntimeRationale implements Rationale<List<String>> {

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        Permission.transformText(context, permissions);
        String message = "开启权限，继续游戏";

        // Each button ends the pending request one way, and the dialog closes itself on the click.
        new AlertDialog.Builder(context,R.style.Theme_AppCompat_Dialog)
                .setCancelable(false)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("Resume", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 如果用户继续：
                        executor.execute();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 如果用户中断：
                        executor.cancel();
                    }
                }).show();
    }
}

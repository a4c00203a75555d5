// Part of the small XXPermissions replacement: a headless fragment that asks for the runtime
// permissions with requestPermissions, then opens the settings page of each special one that is
// still missing, and reports once everything has come back.
package com.hjq.permissions;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 1025;

    private List<IPermission> mPermissions;
    private final LinkedList<IPermission> mSpecial = new LinkedList<>();
    private OnPermissionCallback mCallback;

    static void request(FragmentActivity activity, List<IPermission> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mPermissions = new ArrayList<>(permissions);
        fragment.mCallback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPermissions == null) {
            // Recreated by the system without its request: nothing to report to.
            finish();
            return;
        }
        List<String> names = new ArrayList<>();
        for (IPermission permission : mPermissions) {
            if (permission.isGrantedPermission(requireContext())) {
                continue;
            }
            String name = permission.getRequestName();
            if (name == null) {
                mSpecial.add(permission);
            } else if (!names.contains(name)) {
                names.add(name);
            }
        }
        if (names.isEmpty()) {
            nextSpecial();
        } else {
            requestPermissions(names.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            nextSpecial();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CODE) {
            nextSpecial();
        }
    }

    private void nextSpecial() {
        IPermission permission = mSpecial.poll();
        if (permission == null) {
            XXPermissions.report(requireContext(), mPermissions, mCallback);
            finish();
            return;
        }
        try {
            startActivityForResult(permission.getSettingIntent(requireContext()), REQUEST_CODE);
        } catch (android.content.ActivityNotFoundException e) {
            nextSpecial();
        }
    }

    private void finish() {
        mCallback = null;
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}

/*
 * Bottom dialog that lists the earbuds that can be made to sound (left, right and, for model
 * "E12", a third row) and sends start and stop find commands over BLE. A tap records the row and
 * sets pendingAction to 1, and dismiss sets it to 2. Both paths ask BLEKit for the connection
 * status, and onKEStatus then acts on pendingAction. Each start command is paired with a stop
 * command posted 10 s later, and dismissal sends all three stop commands. The adapter's loading
 * state for a row starts and ends alongside these commands.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.CMDFindEarphone;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.ui.adapter.DeviceFindEarphoneAdapter;
import com.pelratec.earphone.utils.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * desc   : 底部智能操作
 */
public class DialogBottomFindEarphone {
    /**
     * Holds the icon and name resource ids for one row of the find list.
     */
    public static class Entity {
        public int resIcon;
        public int resName;

        public Entity(int icon, int name) {
            resIcon = icon;
            resName = name;
        }
    }

    public static final class Builder
            extends BaseDialog.Builder<Builder>
            implements BaseAdapter.OnItemClickListener, DeviceListener.OnKEStatusCallback {
        private RecyclerView mRvFindList;
        private DeviceFindEarphoneAdapter deviceFindEarphoneAdapter;
        /**
         * 0 before any action, 1 after a row tap (start a search) and 2 after dismiss (stop all);
         * onKEStatus reads it to decide what to do once the connection status arrives.
         */
        private int pendingAction = 0;
        /**
         * Row chosen by the user, -1 until one is clicked.
         */
        int pos = -1;

        public Builder(Activity activity, String modelCode) {
            super(activity);
            setContentView(R.layout.view_dialog_bottom_find_earphone);

            mRvFindList = findViewById(R.id.rv_find_list);
            deviceFindEarphoneAdapter = new DeviceFindEarphoneAdapter(activity);
            deviceFindEarphoneAdapter.setOnItemClickListener(this);
            mRvFindList.setAdapter(deviceFindEarphoneAdapter);
            List<Entity> list = new ArrayList<>();
            list.add(new Entity(R.mipmap.ic_earphone_l, R.string.app_find_earphone_L));
            list.add(new Entity(R.mipmap.ic_earphone_r, R.string.app_find_earphone_R));
            // "E12".equals also handles a null modelCode; e.g. "E12" yields rows at positions 0, 1
            // and 2, and any other code yields only 0 and 1.
            if ("E12".equals(modelCode)) {
                list.add(new Entity(R.mipmap.ic_earphone_w, R.string.app_find_earphone_W));
            }
            deviceFindEarphoneAdapter.setData(list);
        }

        /**
         * 打开
         *
         * @param recyclerView recyclerView
         * @param itemView     点击的item
         * @param position     点击的position
         */
        @Override
        public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
            // The row is stored before the status request so showCMD can tell which row was
            // tapped.
            this.pos = position;
            pendingAction = 1;
            BLEKit.getInstance().getEKConnected(Builder.this);
        }

        /**
         * 关闭音频
         */
        @Override
        public void dismiss() {
            ALog.d("ss关闭dialog");
            // Asks for the connection status before setting pendingAction to 2; if the reply
            // arrived synchronously it would still see the old value.
            BLEKit.getInstance().getEKConnected(this);
            pendingAction = 2;

            super.dismiss();
        }

        /**
         * 失败
         */
        @Override
        public void onKEStatusFail() {
            // A failed status read shows the same message as a disconnected result, and no command
            // is sent.
            toast(R.string.app_e_k_connect);
        }

        /**
         * 查找耳机K状态
         */
        @Override
        public void onKEStatus(boolean isConnected) {
            ALog.d("ss连接" + isConnected);
            // When the earphones are not connected neither action runs, so nothing is sent for a
            // tap or a dismissal.
            if (!isConnected) {
                toast(R.string.app_e_k_connect);
                return;
            }
            //查找耳机
            if (pendingAction == 1) {
                // The two checks are separate ifs, but pendingAction holds only one value, so at
                // most one of them runs per callback.
                showCMD();
            }
            //关闭耳机
            if (pendingAction == 2) {
                dismissCMD();
            }
        }

        //打开
        private void showCMD() {
            // Each row starts its own search and schedules the matching stop command 10000 ms (10
            // s) later. Each delayed task ends the row it was scheduled for.
            if (pos == 0) {
                // The row is marked as loading before the start command is sent; the posted task
                // sends the left stop command and clears row 0's loading state.
                deviceFindEarphoneAdapter.setChangeLoadingStart(pos);
                BLEKit.getInstance().onFindEarphone(CMDFindEarphone.CMD_DEVICE_FIND_E_L_S);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BLEKit.getInstance().onFindEarphone(CMDFindEarphone.CMD_DEVICE_FIND_E_L_E);
                        deviceFindEarphoneAdapter.setChangeLoadingEnd(0);
                    }
                }, 10000);
            }
            if (pos == 1) {
                deviceFindEarphoneAdapter.setChangeLoadingStart(pos);
                BLEKit.getInstance().onFindEarphone(CMDFindEarphone.CMD_DEVICE_FIND_E_R_S);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BLEKit.getInstance().onFindEarphone(CMDFindEarphone.CMD_DEVICE_FIND_E_R_E);
                        deviceFindEarphoneAdapter.setChangeLoadingEnd(1);
                    }
                }, 10000);
            }
            if (pos == 2) {
                deviceFindEarphoneAdapter.setChangeLoadingStart(pos);
                // The third row uses onFindEarphoneW with its own start and stop commands, unlike
                // rows 0 and 1.
                BLEKit.getInstance().onFindEarphoneW(CMDFindEarphone.CMD_DEVICE_FIND_K_S);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BLEKit.getInstance().onFindEarphoneW(CMDFindEarphone.CMD_DEVICE_FIND_K_E);
                        deviceFindEarphoneAdapter.setChangeLoadingEnd(2);
                    }
                }, 10000);
            }

        }

        public void dismissCMD() {
            ALog.d("---关闭--");
            // Sends the left, right and third stop commands in that order, 50 ms apart, whether or
            // not a search is running or the model has a third row.
            BLEKit.getInstance()
                    .onFindEarphone(CMDFindEarphone.CMD_DEVICE_FIND_E_L_E);
            try {
                Thread.sleep(50);
                BLEKit.getInstance()
                        .onFindEarphone(CMDFindEarphone.CMD_DEVICE_FIND_E_R_E);
                Thread.sleep(50);
                BLEKit.getInstance()
                        .onFindEarphoneW(CMDFindEarphone.CMD_DEVICE_FIND_K_E);
            } catch (InterruptedException e) {
                // An interrupt during a pause is rethrown unchecked, so any stop command after
                // that point is not sent.
                throw new RuntimeException(e);
            }
        }

    }
}

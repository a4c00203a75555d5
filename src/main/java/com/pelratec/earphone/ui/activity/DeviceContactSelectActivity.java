/*
 * Lets the user pick contacts from the phone's address book and write them to the connected
 * earphone through BLEKit, limited by the capacity the earphone reports. The contacts are read
 * once the user grants permission and are shown in a checkable list with no repeated numbers.
 * Checkbox changes, the select-all action in the title bar and the capacity reply all end in
 * updateRightAction, which keeps the right-hand title correct. A sync first clears the earphone's
 * contacts. onContactClearResult then starts a chain in which each onContactSyncResult moves
 * mSyncIndex forward and sends the next contact, until every entry in mSelectedContacts has been
 * sent. Two flags separate a clear the user asked for from the clear that comes before a sync.
 */
package com.pelratec.earphone.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.hjq.bar.TitleBar;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.model.entity.ContactSelectEntity;
import com.pelratec.earphone.ui.adapter.ContactSelectAdapter;
import com.pelratec.earphone.views.TopSnackbarFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeviceContactSelectActivity extends AppActivity implements ContactSelectAdapter.OnCheckedChangeListener, DeviceListener.OnDeviceContactCallback {

    /**
     * After normalizing, any number longer than this is skipped while loading, so it never appears
     * in the list.
     */
    private static final int MAX_SYNC_PHONE_LENGTH = 20;

    private TextView mTvContactSelectTip;

    private RecyclerView mRvContactList;

    private View mBtnClearContacts;

    private View mBtnContactSyncConfirm;

    private ContactSelectAdapter mAdapter;

    /**
     * Copy of the checked rows, taken when a sync starts. syncNextContact walks it by mSyncIndex,
     * so checkbox changes made during a sync do not change what is sent.
     */
    private final List<ContactSelectEntity> mSelectedContacts = new ArrayList<>();

    /**
     * Capacity taken from a successful onContactCapacity reply. It stays 0 until that first reply
     * arrives. Sync and select-all both refuse to run while it is 0 or less, and any attempt to
     * check a row is rejected.
     */
    private int mMaxCount;

    /**
     * Position in mSelectedContacts of the contact being sent. It is reset in startSyncContacts
     * and incremented once per sync result.
     */
    private int mSyncIndex;

    private int mSyncSuccessCount;

    private int mSyncFailCount;

    /**
     * True while the clear that comes before a sync is pending. It tells onContactClearResult to
     * start sending contacts instead of only showing a toast.
     */
    private boolean mIsClearingBeforeSync;

    /**
     * True while a clear started by the user is pending. onContactClearResult checks it first, so
     * that result only produces a success or failure toast.
     */
    private boolean mIsManualClearing;

    /**
     * Set after the first load, even when the load finds nothing, so later resumes do not read the
     * address book again.
     */
    private boolean mContactLoaded;

    /**
     * Limits the automatic permission request to once per activity instance. Later resumes only
     * load the contacts if permission has meanwhile been granted, for example in system settings.
     */
    private boolean mHasRequestedContactPermission;

    /**
     * Blocks a second automatic request while the permission dialog from the first one is still
     * open.
     */
    private boolean mIsRequestingContactPermission;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_contact_select;
    }

    @Override
    protected void initView() {
        mTvContactSelectTip = findViewById(R.id.tv_contact_select_tip);
        mRvContactList = findViewById(R.id.rv_contact_list);
        mBtnClearContacts = findViewById(R.id.btn_clear_contacts);
        mBtnContactSyncConfirm = findViewById(R.id.btn_contact_sync_confirm);

        mAdapter = new ContactSelectAdapter(this, this);
        mRvContactList.setLayoutManager(new LinearLayoutManager(this));
        mRvContactList.setAdapter(mAdapter);

        setOnClickListener(mBtnClearContacts, mBtnContactSyncConfirm);

        updateRightAction();
        applyNavigationBarInsetPaddingToContent();
    }

    @Override
    protected void initData() {
        queryContactCapacity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Capacity is queried again on every resume, so the tip and the select limit follow the
        // current device state.
        queryContactCapacity();
        if (!mContactLoaded) {
            if (hasContactPermission()) {
                loadContactsIntoList();
            } else if (!mHasRequestedContactPermission && !mIsRequestingContactPermission) {
                mHasRequestedContactPermission = true;
                // Posting makes the request run on the main thread after onResume has returned,
                // not during it.
                mRvContactList.post(this::requestContactsAndLoad);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBtnClearContacts) {
            clearDeviceContacts();
            return;
        }
        if (v == mBtnContactSyncConfirm) {
            startSyncContacts();
        }
    }

    /**
     * Callback from the adapter when a row's checkbox changes. The current row is not selected
     * yet, so getSelectedCount does not include it. Example: with mMaxCount 10 and 10 rows already
     * checked, checking an 11th row shows the limit tip and the refresh unticks it again.
     */
    @Override
    public void onCheckedChanged(int position, boolean checked) {
        List<ContactSelectEntity> list = mAdapter.getData();
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }

        ContactSelectEntity entity = list.get(position);
        int selectedCount = getSelectedCount();
        if (checked && selectedCount >= mMaxCount) {
            toast(getString(R.string.app_device_contact_select_max_tip, mMaxCount));
            entity.setSelected(false);
            mAdapter.notifyDataSetChanged();
            updateRightAction();
            return;
        }

        entity.setSelected(checked);
        mAdapter.notifyDataSetChanged();
        updateRightAction();
    }

    private void queryContactCapacity() {
        BLEKit.getInstance().getContactCapacity(this);
    }

    /**
     * The clear button has two jobs. If any row is checked, it only unchecks the rows. If none is
     * checked, it erases the contacts stored on the earphone and waits for onContactClearResult.
     */
    private void clearDeviceContacts() {
        if (hasSelectedContacts()) {
            clearSelectedState();
            toast(R.string.app_device_contact_select_clear_selection);
            return;
        }
        mIsManualClearing = true;
        showDialog(getString(R.string.app_device_contact_sync_clearing));
        BLEKit.getInstance().clearContacts(this);
    }

    private boolean hasContactPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when permission is already granted. Otherwise it shows a top banner,
     * starts an asynchronous request and returns false; in that case the contacts are loaded from
     * the request callback instead. If the user denies, the app's permission settings screen
     * opens.
     */
    private boolean hasContactPermissionWithTip() {
        if (hasContactPermission()) {
            return true;
        }
        mIsRequestingContactPermission = true;
        Snackbar snackbar = TopSnackbarFactory.create(this, getString(R.string.permission_title), getString(R.string.permission_desc_contacts));
        snackbar.show();
        XXPermissions.with(this)
                .permission(PermissionLists.getReadContactsPermission())
                .request((grantedList, deniedList) -> {
                    mIsRequestingContactPermission = false;
                    snackbar.dismiss();
                    if (deniedList.isEmpty()) {
                        loadContactsIntoList();
                    } else {
                        toast(R.string.app_device_contact_sync_permission_denied);
                        XXPermissions.startPermissionActivity(this);
                    }
                });
        return false;
    }

    private void requestContactsAndLoad() {
        if (hasContactPermissionWithTip()) {
            loadContactsIntoList();
        }
    }

    /**
     * Replaces the adapter data and refreshes the title action, because the number of selectable
     * rows depends on the list size.
     */
    private void loadContactsIntoList() {
        List<ContactSelectEntity> list = loadLocalContacts();
        mContactLoaded = true;
        mAdapter.setData(list);
        updateRightAction();
        if (list.isEmpty()) {
            toast(R.string.app_device_contact_sync_no_data);
        }
    }

    /**
     * Requires a known capacity and at least one checked row before anything is sent to the
     * device.
     */
    private void startSyncContacts() {
        if (mMaxCount <= 0) {
            toast(R.string.app_device_contact_sync_query_first);
            return;
        }
        if (!hasSelectedContacts()) {
            toast(R.string.app_device_contact_select_choose_first);
            return;
        }

        // Takes the snapshot that the sync chain will walk. The second empty check protects the
        // case where the adapter data is null.
        mSelectedContacts.clear();
        List<ContactSelectEntity> list = mAdapter.getData();
        if (list != null) {
            for (ContactSelectEntity entity : list) {
                if (entity.isSelected()) {
                    mSelectedContacts.add(entity);
                }
            }
        }
        if (mSelectedContacts.isEmpty()) {
            toast(R.string.app_device_contact_select_choose_first);
            return;
        }

        // The device contacts are cleared first; syncing starts in onContactClearResult
        mIsClearingBeforeSync = true;
        mIsManualClearing = false;
        mSyncIndex = 0;
        mSyncSuccessCount = 0;
        mSyncFailCount = 0;

        showDialog(getString(R.string.app_device_contact_sync_syncing));
        BLEKit.getInstance().clearContacts(this);
    }

    /**
     * Ends the chain once the index passes the last entry. The name is shortened to at most 16
     * UTF-8 bytes. The phone number is sent exactly as it was normalized while loading.
     */
    private void syncNextContact() {
        if (mSyncIndex >= mSelectedContacts.size()) {
            finishSyncContacts();
            return;
        }
        ContactSelectEntity entity = mSelectedContacts.get(mSyncIndex);
        BLEKit.getInstance().syncContact(buildSyncName(entity.getName()), entity.getPhone(), this);
    }

    /**
     * Closes the progress dialog, reports the success and failure counts, and queries capacity
     * again so the tip and the select limit reflect the device after the sync.
     */
    private void finishSyncContacts() {
        hideDialog();
        toast(getString(R.string.app_device_contact_sync_result, mSyncSuccessCount, mSyncFailCount));
        queryContactCapacity();
    }

    private int getSelectedCount() {
        List<ContactSelectEntity> list = mAdapter.getData();
        if (list == null) {
            return 0;
        }
        int count = 0;
        for (ContactSelectEntity entity : list) {
            if (entity.isSelected()) {
                count++;
            }
        }
        return count;
    }

    private boolean hasSelectedContacts() {
        return getSelectedCount() > 0;
    }

    private void clearSelectedState() {
        List<ContactSelectEntity> list = mAdapter.getData();
        if (list == null) {
            return;
        }
        for (ContactSelectEntity entity : list) {
            entity.setSelected(false);
        }
        mAdapter.notifyDataSetChanged();
        updateRightAction();
    }

    /**
     * Checks the first min(mMaxCount, size) rows and unchecks all the others. For example, with a
     * capacity of 5 and 8 contacts, rows 0 to 4 end up checked. With a capacity of 0, every row is
     * unchecked.
     */
    private void selectAllState() {
        List<ContactSelectEntity> list = mAdapter.getData();
        if (list == null || list.isEmpty()) {
            return;
        }
        int selectableCount = Math.min(mMaxCount, list.size());
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSelected(i < selectableCount);
        }
        mAdapter.notifyDataSetChanged();
        updateRightAction();
    }

    /**
     * True only for the exact pattern selectAllState produces: the first min(mMaxCount, size) rows
     * checked and no others. Checking the same number of rows elsewhere, such as rows 1 to 5,
     * therefore counts as not all selected.
     */
    private boolean isAllSelectableSelected() {
        List<ContactSelectEntity> list = mAdapter.getData();
        if (list == null || list.isEmpty() || mMaxCount <= 0) {
            return false;
        }
        int selectableCount = Math.min(mMaxCount, list.size());
        for (int i = 0; i < selectableCount; i++) {
            if (!list.get(i).isSelected()) {
                return false;
            }
        }
        for (int i = selectableCount; i < list.size(); i++) {
            if (list.get(i).isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Switches the right-hand title between "unselect all" and "select all", depending on whether
     * the select-all pattern is currently in place.
     */
    private void updateRightAction() {
        setRightTitle(isAllSelectableSelected()
                ? R.string.app_device_contact_select_unselect_all
                : R.string.app_device_contact_select_select_all);
    }

    /**
     * Reads one row per phone number, sorted by display name. A contact with several numbers can
     * therefore appear more than once, but each normalized number is kept only the first time it
     * is seen. The normalized number from the provider is used when it is not empty; otherwise the
     * raw number is used. Either way it goes through normalizePhone before the empty, duplicate
     * and length checks.
     */
    private List<ContactSelectEntity> loadLocalContacts() {
        List<ContactSelectEntity> list = new ArrayList<>();
        Set<String> addedPhones = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
                    },
                    null,
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            );
            // The query can return null, in which case an empty list is returned.
            if (cursor == null) {
                return list;
            }
            // getColumnIndex returns -1 for a missing column. Such a column is read as an empty
            // string instead of failing.
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int normalizedPhoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            while (cursor.moveToNext()) {
                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
                String phone = phoneIndex >= 0 ? cursor.getString(phoneIndex) : "";
                String normalizedPhone = normalizedPhoneIndex >= 0 ? cursor.getString(normalizedPhoneIndex) : "";
                if (!TextUtils.isEmpty(normalizedPhone)) {
                    phone = normalizedPhone;
                }
                phone = normalizePhone(phone);
                if (TextUtils.isEmpty(phone)
                        || addedPhones.contains(phone)
                        || phone.length() > MAX_SYNC_PHONE_LENGTH) {
                    continue;
                }
                addedPhones.add(phone);
                list.add(new ContactSelectEntity(buildDisplayName(name), phone));
            }
        } finally {
            // The cursor is closed in the finally block, so it is released even if reading a row
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * If the select-all pattern is already in place, the action unchecks everything. Otherwise it
     * needs a known capacity before it can select anything.
     */
    @Override
    public void onRightClick(TitleBar titleBar) {
        super.onRightClick(titleBar);
        if (isAllSelectableSelected()) {
            clearSelectedState();
            return;
        }
        if (mMaxCount <= 0) {
            toast(R.string.app_device_contact_sync_query_first);
            return;
        }
        selectAllState();
    }

    /**
     * Null, empty and whitespace-only names all become the default name. That is why emptiness is
     * checked both before and after trimming.
     */
    private String buildDisplayName(String name) {
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.app_device_contact_sync_default_name);
        } else {
            name = name.trim();
        }
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.app_device_contact_sync_default_name);
        }
        return name;
    }

    /**
     * Shortens a name to at most 16 UTF-8 bytes. The "..." suffix takes 3 of them, leaving 13 for
     * content. Example: six CJK characters of 3 bytes each (18 bytes) keep 4 characters (12 bytes,
     * since a fifth would make 15), plus "...", for 15 bytes. An 18-letter ASCII name keeps 13
     * letters plus "...".
     */
    private String buildSyncName(String name) {
        String originName = buildDisplayName(name);
        // Names longer than 16 UTF-8 bytes are cut at a code point boundary and get an ellipsis
        int maxBytes = 16;
        if (originName.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
            return originName;
        }

        String ellipsis = "...";
        int contentMaxBytes = maxBytes - ellipsis.getBytes(StandardCharsets.UTF_8).length;
        StringBuilder builder = new StringBuilder();
        int currentBytes = 0;
        int index = 0;
        while (index < originName.length()) {
            // Steps through the name by code point, so a surrogate pair is either copied whole or
            // left out, never split.
            int codePoint = originName.codePointAt(index);
            String codePointText = new String(Character.toChars(codePoint));
            int charBytes = codePointText.getBytes(StandardCharsets.UTF_8).length;
            if (currentBytes + charBytes > contentMaxBytes) {
                break;
            }
            builder.append(codePointText);
            currentBytes += charBytes;
            index += Character.charCount(codePoint);
        }
        builder.append(ellipsis);
        return builder.toString();
    }

    /**
     * Example: "+1 (555) 010-0199" becomes "+15550100199", and "0049 30 123" becomes "004930123"
     * and then "+4930123". A '+' is kept only when no digit has been written yet, so "1+2" becomes
     * "12".
     */
    private String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        phone = phone.trim();
        if (TextUtils.isEmpty(phone)) {
            return "";
        }

        // Keep digits and a leading '+'; a leading "00" becomes '+'
        StringBuilder builder = new StringBuilder();
        boolean hasLeadingPlus = false;
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if ((c >= '0' && c <= '9') || (c == '+' && builder.length() == 0)) {
                builder.append(c);
                if (c == '+') {
                    hasLeadingPlus = true;
                }
            }
        }
        // Requires more than two digits, so "00" on its own is left as it is.
        if (!hasLeadingPlus && builder.length() > 2 && builder.charAt(0) == '0' && builder.charAt(1) == '0') {
            builder.replace(0, 2, "+");
        }
        return builder.toString();
    }

    /**
     * On failure the previous mMaxCount is kept and only a toast is shown. On success the tip text
     * and the select limit are updated.
     */
    @Override
    public void onContactCapacity(boolean success, int maxCount, int currentCount) {
        if (!success) {
            toast(R.string.app_fail);
            return;
        }
        mMaxCount = maxCount;
        mTvContactSelectTip.setText(getString(R.string.app_device_contact_select_tip, mMaxCount));
        updateRightAction();
    }

    @Override
    public void onContactSyncResult(int state) {
        // A state of 0 counts as a success and any other value as a failure. Either way the chain
        // moves on, so a single failed contact does not stop the rest.
        if (state == 0) {
            mSyncSuccessCount++;
        } else {
            mSyncFailCount++;
        }
        mSyncIndex++;
        syncNextContact();
    }

    @Override
    public void onContactClearResult(boolean success) {
        // The manual flag is checked before the sync flag, so the result of a user-requested clear
        // never starts a sync.
        if (mIsManualClearing) {
            mIsManualClearing = false;
            hideDialog();
            if (success) {
                toast(R.string.app_success);
            } else {
                toast(R.string.app_fail);
            }
            return;
        }

        if (!mIsClearingBeforeSync) {
            return;
        }
        // If the clear before a sync fails, the sync is abandoned and no contacts are sent.
        if (!success) {
            mIsClearingBeforeSync = false;
            hideDialog();
            toast(R.string.app_device_contact_sync_clear_failed);
            return;
        }
        mIsClearingBeforeSync = false;
        syncNextContact();
    }
}

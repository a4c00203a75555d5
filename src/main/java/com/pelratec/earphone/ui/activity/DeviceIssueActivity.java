/*
 * Fills the device-name TextView with the issue description string, formatted by
 * NumberedTextFormatter for that TextView.
 */
package com.pelratec.earphone.ui.activity;

import android.widget.ImageView;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.utils.NumberedTextFormatter;

public class DeviceIssueActivity extends AppActivity {

    private TextView tvDeviceName;

    private ImageView ivProductImage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_issue;
    }

    @Override
    protected void initView() {
        tvDeviceName = findViewById(R.id.tv_device_name);
        ivProductImage = findViewById(R.id.iv_product_image);
    }

    @Override
    protected void initData() {
        // The view is passed to the formatter together with the text, so the formatting can depend
        // on that TextView.
        tvDeviceName.setText(NumberedTextFormatter.formatForTextView(tvDeviceName, getString(R.string.app_device_issue_desc)));
    }
}

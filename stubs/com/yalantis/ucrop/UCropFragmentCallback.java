// Small replacement for com.yalantis.ucrop.UCropFragmentCallback (uCrop library).
package com.yalantis.ucrop;

public interface UCropFragmentCallback {

    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragment.UCropResult result);
}

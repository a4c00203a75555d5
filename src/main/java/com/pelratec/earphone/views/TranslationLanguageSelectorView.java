/*
 * Lets the user pick a source and a target translation language from lists loaded out of the
 * database, shown as two tappable labels with a swap button between them. initTextLanguages or
 * initVoiceLanguages fills both option lists through applyLanguageOptions, which picks default
 * languages and reports the pair to the listener. Tapping either label opens a ListPopup under
 * that label, and a pick updates the matching field, refreshes the labels and notifies the
 * listener. The swap button exchanges the pair unless the source option reports auto detect; in
 * that case only onExchangeBlockedByAutoDetect fires. The listener hears of a change only when
 * both languages are set.
 */
package com.pelratec.earphone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BasePopupWindow;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.LanguageEntity;
import com.pelratec.earphone.model.entity.LanguageVoiceEntity;
import com.pelratec.earphone.model.entity.TranslationLanguageOption;
import com.pelratec.earphone.ui.popup.ListPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * 翻译语言选择器。
 * 左侧展示当前源语言，中间交换按钮互换语言，右侧展示当前目标语言。
 * 当源语言为自动识别时不允许交换。
 */
public class TranslationLanguageSelectorView extends LinearLayout {

    /**
     * 语言选择或交换完成后的回调。
     */
    public interface OnLanguageChangeListener {
        /**
         * Receives the current pair after loading, a pick or a swap; triggeredByExchange is true
         * only for calls made from the swap button.
         */
        void onLanguageChanged(TranslationLanguageOption sourceOption, TranslationLanguageOption targetOption, boolean triggeredByExchange);

        /**
         * Called instead of swapping when the source option is auto detect; both picks are left
         * unchanged.
         */
        void onExchangeBlockedByAutoDetect();
    }

    /**
     * Choices offered in the left popup; applyLanguageOptions clears and refills it, and swapping
     * searches it by value.
     */
    private final List<TranslationLanguageOption> sourceOptions = new ArrayList<>();
    /**
     * Choices offered in the right popup; both init methods fill it with the same option objects
     * as the source list.
     */
    private final List<TranslationLanguageOption> targetOptions = new ArrayList<>();

    private LinearLayout llLeft;
    private TextView tvLeft;
    private ImageView ivExchange;
    private LinearLayout llRight;
    private TextView tvRight;

    /**
     * Current picks; null until options are loaded, or when that side's list is empty.
     */
    private TranslationLanguageOption sourceLanguage;
    private TranslationLanguageOption targetLanguage;
    private OnLanguageChangeListener onLanguageChangeListener;
    /**
     * When false, popups and swap taps are ignored, but the labels still show the current pair.
     */
    private boolean selectorEnabled = true;
    /**
     * When true, the labels show fixedLeftLabel and fixedRightLabel instead of the picks, and
     * every tap is ignored.
     */
    private boolean fixedDisplayMode;
    private String fixedLeftLabel;
    private String fixedRightLabel;

    /**
     * 初始化语言选择器并绑定交互。
     */
    public TranslationLanguageSelectorView(Context context) {
        this(context, null);
    }

    /**
     * 初始化语言选择器并绑定交互。
     */
    public TranslationLanguageSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化语言选择器并绑定交互。
     */
    public TranslationLanguageSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化语言选择器并绑定交互。
     */
    private void init() {
        setOrientation(VERTICAL);
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and the findViewById calls below resolve against them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_translation_language_selector, this, true);
        llLeft = findViewById(R.id.ll_left);
        tvLeft = findViewById(R.id.tv_left);
        ivExchange = findViewById(R.id.iv_exchange);
        llRight = findViewById(R.id.ll_right);
        tvRight = findViewById(R.id.tv_right);

        // Each handler checks the enabled and fixed display flags itself, so the listeners stay
        // attached for the view's whole life.
        llLeft.setOnClickListener(v -> showSourcePopup());
        llRight.setOnClickListener(v -> showTargetPopup());
        ivExchange.setOnClickListener(v -> exchangeLanguages());
    }

    /**
     * 设置语言变化回调，并在当前已有语言时立即抛出一次初始状态。
     */
    public void setOnLanguageChangeListener(OnLanguageChangeListener listener) {
        this.onLanguageChangeListener = listener;
        // Replays the current pair at once with triggeredByExchange false, so a listener set after
        // loading still learns the defaults; with no pair loaded nothing is sent.
        if (listener != null && sourceLanguage != null && targetLanguage != null) {
            notifyLanguageChanged(false);
        }
    }

    /**
     * 设置选择器是否可交互；关闭后仅展示当前语言。
     */
    public void setSelectorEnabled(boolean selectorEnabled) {
        // Only read when a tap arrives; changing it does not redraw the labels.
        this.selectorEnabled = selectorEnabled;
    }

    /**
     * 使用数据库中的“文本语言”列表初始化语言选择器。
     */
    public void initTextLanguages() {
        // Each entity becomes one option object added to both lists, so source and target hold the
        // same instances in query order.
        List<LanguageEntity> entityList = BaseDatabase.getInstance(getContext()).languageDao().queryAllLanguage();
        List<TranslationLanguageOption> options = new ArrayList<>();
        List<TranslationLanguageOption> targetOptions = new ArrayList<>();
        for (LanguageEntity entity : entityList) {
            TranslationLanguageOption option = new TranslationLanguageOption(entity.getValue(), entity.getLabel());
            options.add(option);
            targetOptions.add(option);
        }
        applyLanguageOptions(options, targetOptions);
    }

    /**
     * 使用数据库中的“语音语言”列表初始化语言选择器。
     */
    public void initVoiceLanguages() {
        // Same as initTextLanguages, but reads the voice language table.
        List<LanguageVoiceEntity> entityList = BaseDatabase.getInstance(getContext()).languageVoiceDao().queryAllVoiceLanguage();
        List<TranslationLanguageOption> options = new ArrayList<>();
        List<TranslationLanguageOption> targetOptions = new ArrayList<>();
        for (LanguageVoiceEntity entity : entityList) {
            TranslationLanguageOption option = new TranslationLanguageOption(entity.getValue(), entity.getLabel());
            options.add(option);
            targetOptions.add(option);
        }
        applyLanguageOptions(options, targetOptions);
    }

    /**
     * 应用完整的源语言与目标语言选项集合。
     */
    private void applyLanguageOptions(List<TranslationLanguageOption> options,
                                      List<TranslationLanguageOption> targetOptions) {
        // Earlier picks are dropped, so a reload always resets to the first entries instead of
        // keeping the previous pair.
        sourceOptions.clear();
        this.targetOptions.clear();
        sourceLanguage = null;
        targetLanguage = null;

        // A null list leaves that side empty, and its pick stays null.
        if (options != null) {
            sourceOptions.addAll(options);
        }
        if (targetOptions != null) {
            this.targetOptions.addAll(targetOptions);
        }

        // 默认回退到列表里的第一项，避免初始化后左右任意一侧为空。
        if (sourceLanguage == null && !sourceOptions.isEmpty()) {
            sourceLanguage = sourceOptions.get(0);
        }
        if (targetLanguage == null && !this.targetOptions.isEmpty()) {
            targetLanguage = this.targetOptions.get(0);
        }

        // 如果出现相同语言，自动把目标语言顺延到下一个可选项，避免展示成自己翻成自己。
        if (sourceLanguage != null
                && targetLanguage != null
                && sourceLanguage.getValue().equals(targetLanguage.getValue())
                && this.targetOptions.size() > 1) {
            targetLanguage = this.targetOptions.get(1);
        }

        // Labels refresh even when a side is empty and show empty text there; the listener hears
        // only a full pair.
        updateLanguageText();
        if (sourceLanguage != null && targetLanguage != null) {
            notifyLanguageChanged(false);
        }
    }

    /**
     * 返回当前源语言选项。
     */
    public TranslationLanguageOption getSourceLanguage() {
        return sourceLanguage;
    }

    /**
     * 返回当前目标语言选项。
     */
    public TranslationLanguageOption getTargetLanguage() {
        return targetLanguage;
    }

    /**
     * 弹出源语言选择列表。
     */
    private void showSourcePopup() {
        // Does nothing in fixed display mode, when disabled, or when there is nothing to choose
        // from.
        if (fixedDisplayMode
                || !selectorEnabled
                || sourceOptions.isEmpty()) {
            return;
        }
        // A new popup is built on each tap from the live option list and shown as a dropdown under
        // the left label.
        new ListPopup.Builder(getContext())
                .setList(sourceOptions)
                .setListener(new ListPopup.OnListener<TranslationLanguageOption>() {
                    @Override
                    public void onSelected(BasePopupWindow popupWindow, int position, TranslationLanguageOption option) {
                        // The pick is taken as is, so a source equal to the current target is
                        // accepted here, unlike at load time.
                        sourceLanguage = option;
                        updateLanguageText();
                        notifyLanguageChanged(false);
                    }
                })
                .showAsDropDown(tvLeft);
    }

    /**
     * 弹出目标语言选择列表。
     */
    private void showTargetPopup() {
        if (fixedDisplayMode
                || !selectorEnabled
                || targetOptions.isEmpty()) {
            return;
        }
        // Same as the source popup, but for the target side and anchored under the right label.
        new ListPopup.Builder(getContext())
                .setList(targetOptions)
                .setListener(new ListPopup.OnListener<TranslationLanguageOption>() {
                    @Override
                    public void onSelected(BasePopupWindow popupWindow, int position, TranslationLanguageOption option) {
                        targetLanguage = option;
                        updateLanguageText();
                        notifyLanguageChanged(false);
                    }
                })
                .showAsDropDown(tvRight);
    }

    /**
     * 交换左右语言，若源语言是自动检测则通知上层禁止交换。
     */
    private void exchangeLanguages() {
        // A swap needs both picks; without them, or when interaction is off, the tap does nothing.
        if (fixedDisplayMode || !selectorEnabled || sourceLanguage == null || targetLanguage == null) {
            return;
        }
        // When the source reports auto detect the swap is refused, and the listener gets only the
        // blocked callback.
        if (sourceLanguage.isAutoDetect()) {
            if (onLanguageChangeListener != null) {
                onLanguageChangeListener.onExchangeBlockedByAutoDetect();
            }
            return;
        }

        // Both old picks are kept because each side is reassigned from the other.
        TranslationLanguageOption oldSource = sourceLanguage;
        TranslationLanguageOption oldTarget = targetLanguage;

        // 优先在各自列表中复用同 value 的新对象，缺失时退回旧对象，避免交换后出现空值。
        sourceLanguage = findOptionByValue(sourceOptions, oldTarget.getValue());
        targetLanguage = findOptionByValue(targetOptions, oldSource.getValue());
        if (sourceLanguage == null) {
            sourceLanguage = oldSource;
        }
        if (targetLanguage == null) {
            targetLanguage = oldTarget;
        }
        updateLanguageText();
        // true marks this change as a swap for the listener.
        notifyLanguageChanged(true);
    }

    /**
     * 把当前选中的语言组合通知给使用方。
     */
    private void notifyLanguageChanged(boolean triggeredByExchange) {
        // Checks again so that callers need not; with no listener the change is only shown, not
        // reported.
        if (onLanguageChangeListener != null && sourceLanguage != null && targetLanguage != null) {
            onLanguageChangeListener.onLanguageChanged(sourceLanguage, targetLanguage, triggeredByExchange);
        }
    }

    /**
     * 刷新左右标签文本，兼容正常模式和只读展示模式。
     */
    private void updateLanguageText() {
        // In fixed display mode the picks are kept but not shown; a null label shows as empty
        // text.
        if (fixedDisplayMode) {
            tvLeft.setText(fixedLeftLabel == null ? "" : fixedLeftLabel);
            tvRight.setText(fixedRightLabel == null ? "" : fixedRightLabel);
            return;
        }
        tvLeft.setText(sourceLanguage == null ? "" : sourceLanguage.getLabel());
        tvRight.setText(targetLanguage == null ? "" : targetLanguage.getLabel());
    }

    /**
     * 按 value 在目标列表中查找对应选项，用于交换后保持稳定映射。
     */
    private TranslationLanguageOption findOptionByValue(List<TranslationLanguageOption> options, String value) {
        // Returns the first option whose value equals the given one, skipping null entries;
        // returns null when nothing matches or the list is empty.
        if (value == null || options == null || options.isEmpty()) {
            return null;
        }
        for (TranslationLanguageOption option : options) {
            if (option != null && value.equals(option.getValue())) {
                return option;
            }
        }
        return null;
    }
}

/*
 * A custom modal card that lays itself out in code from the pixel size it is given. It stacks a
 * title, a prompt and up to three lgInputView fields above a Cancel/Confirm button row.
 * setLayoutParams records the size and replays the last show arguments to compute the layout, then
 * hides the dialog, so a later call to show is what makes it visible. Button taps report the
 * dialog id and result to the listener. Cancel also dismisses the dialog, which resets the id,
 * clears the pending input texts and hides the soft keyboard.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcfld.vision410w.R;

public class lgDialog extends FrameLayout {
    public enum DialogType {
        Notitle,
        Prompt,
        Iput1,
        Iput2,
        Iput3;

        public static DialogType[] allTypes() {
            return new DialogType[] {Notitle, Prompt, Iput1, Iput2, Iput3};
        }
    }

    public enum ClickResult {
        Null,
        Cancel,
        Confirm;

        public static ClickResult[] allResults() {
            return new ClickResult[] {Null, Cancel, Confirm};
        }
    }

    // 对话框唯一标识有
    public int dialogId = -1;

    // Told of each button click with the dialog's id; a confirm leaves closing to it.
    public interface ClickListener {
        void onDialogClick(lgDialog dialog, int id, ClickResult result);
    }
    public ClickListener listener = null;

    // 对话框形状
    public DialogType dialogType = DialogType.Prompt;
    public String title = "";
    public String prompt = "";
    public String hint1 = "";
    public String hint2 = "";

    // 对话框尺寸
    public class DialogSize {
        public float width = 0;
        public float height = 0;

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
    public DialogSize size = new DialogSize();

    public Context context = null;

    // 整个组件持有列表
    public View root = null;
    public FrameLayout cardView = null;
    public TextView titleText = null;
    public TextView promptText = null;
    // 输入框
    public lgInputView input0 = null;
    public lgInputView input1 = null;
    public lgInputView input2 = null;
    public View bottomLine = null;
    public View midLine = null;
    public TextView cancelBtn = null;
    public TextView commitBtn = null;

    // 对话框点击绑定事件
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ClickResult result = ClickResult.Null;
            // The id is captured before dismiss runs, so the listener still receives the original
            // id on Cancel even though dismiss resets dialogId to -1.
            int id = dialogId;

            switch (view.getId()) {
                case R.id.lgDialogCancelBtn:
                    result = ClickResult.Cancel;
                    break;

                case R.id.lgDialogCommitBtn:
                    result = ClickResult.Confirm;
                    break;

                default:
                    // Clicks from any other view are ignored and no callback fires.
                    return;
            }

            // 不是确定按钮
            if (result != ClickResult.Confirm) {
                dismiss();
            }
            if (listener != null) {
                listener.onDialogClick(lgDialog.this, id, result);
            }
        }
    };

    // 输入框要类型
    public lgInputView.InputType inputType0 = lgInputView.InputType.TEXT;
    /**
     * Preset text for the first input field, read only at the next show and cleared by dismiss, so
     * it must be set again before each show. The other two inputs have no setters among the
     * methods here.
     */
    public String inputText0 = null;

    public lgInputView.InputType inputType1 = lgInputView.InputType.TEXT;
    public String inputText1 = null;

    public lgInputView.InputType inputType2 = lgInputView.InputType.TEXT;
    public String inputText2 = null;

    public void dismiss() {
        // Clearing these makes the next show start with empty fields unless new text is set first.
        dialogId = -1;
        inputText0 = null;
        inputText1 = null;
        inputText2 = null;

        // 隐藏键盘
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        setVisibility(View.GONE);
    }

    public lgDialog(@NonNull Context context) {
        super(context);

        initViews(context);
    }

    public lgDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public lgDialog(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;

        // 绑定布局
        root = LayoutInflater.from(context).inflate(R.layout.lg_dialog, this, true);
        cardView = root.findViewById(R.id.lgDialogCardView);
        titleText = root.findViewById(R.id.lgDialogTieleText);
        promptText = root.findViewById(R.id.lgDialogPromptText);

        input0 = root.findViewById(R.id.lgDialogIputView0);
        input1 = root.findViewById(R.id.lgDialogIputView1);
        input2 = root.findViewById(R.id.lgDialogIputView2);

        bottomLine = root.findViewById(R.id.lgDialogBotmLine);
        midLine = root.findViewById(R.id.lgDialogMidLine);
        cancelBtn = root.findViewById(R.id.lgDialogCancelBtn);
        commitBtn = root.findViewById(R.id.lgDialogCommitBtn);

        // 绑定所有按钮的监听事件
        cancelBtn.setOnClickListener(clickListener);
        commitBtn.setOnClickListener(clickListener);
    }

    public static void setViewBounds(float x, float y, float width, float height, View v) {
        // Places v by top and left margins inside its FrameLayout parent, with sizes truncated to
        // whole pixels.
        ViewGroup.MarginLayoutParams lps = new FrameLayout.LayoutParams((int) width, (int) height);
        lps.setMargins((int) x, (int) y, 0, 0);
        v.setLayoutParams(lps);
    }

    public final void setRoundedBackground(int color, float radius, View v) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        v.setBackground(shape);
    }

    /**
     * Arguments are stored before the size check so setLayoutParams can replay them later. Before
     * a valid size arrives, size is 0 and the card would have zero width. A complete show makes the
     * dialog visible.
     */
    public void show(DialogType type, int id, String title, String prompt, String hint1, String hint2) {
        dialogType = type;
        dialogId = id;

        this.title = title;
        this.prompt = prompt;
        this.hint1 = hint1;
        this.hint2 = hint2;

        // A null root means the views were not inflated yet. The arguments are already saved
        // above, so a later setLayoutParams can lay them out.
        if ((size.width < 0) || (size.height < 0) || (root == null)) {
            return;
        }

        // 获取尺寸
        float width = size.width;
        float height = size.height;

        // 最大宽度850, 卡片宽度
        float cardWidth = Math.min(width * 0.4f, 850);

        // 元素高度
        float unitHeight = Math.min(cardWidth * 0.7f / (2 + 1), 150);

        // 卡片高度
        float cardHeight = 0;
        float cardOffY = -1;

        // 设置组件显示或隐藏
        titleText.setVisibility(View.VISIBLE);
        // Every optional view is reset to hidden first, so each branch below only turns on what
        // its type needs.
        promptText.setVisibility(View.GONE);
        input0.setVisibility(View.GONE);
        input1.setVisibility(View.GONE);
        input2.setVisibility(View.GONE);

        // 绑定标题文本
        titleText.setText(title);

        // Each card height is the sum of the rows that become visible below. For example, Prompt
        // has a title of 1 unit, a prompt of 2 units and buttons of 1 unit, which is 4 units.
        // Notitle has a prompt of 1.5 units and buttons of 1 unit, which is 2.5 units.
        if (dialogType == DialogType.Notitle) {
            titleText.setVisibility(GONE);
            promptText.setVisibility(VISIBLE);
            promptText.setText(prompt);

            // 卡片高度
            cardHeight = unitHeight * 2.5f;

            // 只显示提示文本
            cardOffY = (height - cardHeight) / 2;
        } else if (dialogType == DialogType.Prompt) {
            // 提示文本
            promptText.setVisibility(VISIBLE);
            promptText.setText(prompt);

            // 卡片高度
            cardHeight = unitHeight * 4;

            // 只显示提示文本
            cardOffY = (height - cardHeight) / 2;
        } else if (dialogType == DialogType.Iput1) {
            // Input types leave cardOffY at -1, which selects the upper-third placement below.
            cardHeight = unitHeight * 3;
            input0.setVisibility(VISIBLE);
        } else if (dialogType == DialogType.Iput2) {
            cardHeight = unitHeight * 4;

            input0.setVisibility(VISIBLE);
            input1.setVisibility(VISIBLE);
        } else if (dialogType == DialogType.Iput3) {
            cardHeight = unitHeight * 5;

            input0.setVisibility(VISIBLE);
            input1.setVisibility(VISIBLE);
            input2.setVisibility(VISIBLE);
        } else {
            return;
        }

        // 计算卡片位置, 宽度: width
        float offsetX = (width - cardWidth) / 2;
        // -1 is a flag meaning "not centred". For Iput2 at 1080 px high, the card is 600 px tall
        // and its top is 360 - 300 = 60.
        float offsetY = (cardOffY < 0) ? ((height / 3) - cardHeight / 2) : cardOffY;
        setViewBounds(offsetX, offsetY, cardWidth, cardHeight, cardView);
        setRoundedBackground(Color.WHITE, unitHeight / 3, cardView);

        // 内边距
        float viewWidth = cardWidth * 0.9f;
        offsetX = (cardWidth - viewWidth) / 2; offsetY = 0;

        // 第一栏
        setViewBounds(offsetX, offsetY, viewWidth, unitHeight, titleText);
        if (titleText.getVisibility() == View.VISIBLE)
            offsetY += unitHeight;

        // 提示框
        float promptHeight = 0;
        if (titleText.getVisibility() == View.VISIBLE) {
            promptHeight = unitHeight * 2;
        } else {
            promptHeight = unitHeight * 1.5f;
        }
        // The prompt and inputs are lifted by a tenth of a unit to overlap the row above slightly.
        // The button row after them is not shifted.
        setViewBounds(offsetX, offsetY - (unitHeight * 0.1f), viewWidth, promptHeight, promptText);
        if (promptText.getVisibility() == View.VISIBLE)
            offsetY += promptHeight;

        // 输入框1
        setViewBounds(offsetX, offsetY - (unitHeight * 0.1f), viewWidth, unitHeight, input0);
        if (input0.getVisibility() == View.VISIBLE)
            offsetY += unitHeight;

        // 输入框2
        setViewBounds(offsetX, offsetY - (unitHeight * 0.1f), viewWidth, unitHeight, input1);
        if (input1.getVisibility() == View.VISIBLE)
            offsetY += unitHeight;

        // 输入框3
        setViewBounds(offsetX, offsetY - (unitHeight * 0.1f), viewWidth, unitHeight, input2);
        if (input2.getVisibility() == View.VISIBLE)
            offsetY += unitHeight;

        // 底部线
        setViewBounds(0, offsetY - 1, cardWidth, 2, bottomLine);
        // 中间线
        setViewBounds((cardWidth / 2) - 1, offsetY, 2, unitHeight, midLine);

        // 确定取消按钮
        setViewBounds(0, offsetY, cardWidth / 2, unitHeight, cancelBtn);
        setViewBounds(cardWidth / 2, offsetY, cardWidth / 2, unitHeight, commitBtn);

        // 文本大小为 元素高度的 1/2.9
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitHeight / 2.9f);
        promptText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitHeight / 3);

        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitHeight / 2.9f);
        commitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitHeight / 2.9f);

        // 绑定输入内容
        input0.bind(inputType0, inputText0, prompt);
        input1.bind(inputType1, inputText1, hint1);
        input2.bind(inputType2, inputText2, hint2);

        setVisibility(View.VISIBLE);
    }

    public int getmID() {
        // Returns -1 before any show and after a dismiss.
        return dialogId;
    }

    public void setCancelText(String text) { if (null != cancelBtn) cancelBtn.setText(text); }
    public void setCommitText(String text) { if (null != commitBtn) commitBtn.setText(text); }

    public void setInputText(String text) {
        inputText0 = text;
    }
    public void setInputType(lgInputView.InputType type) { inputType0 = type; }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        // 初始化尺寸，并重新绑定视图
        int width = layoutParams.width, height = layoutParams.height;
        // Negative values such as MATCH_PARENT or WRAP_CONTENT leave the stored size unchanged and
        // skip the layout.
        if ((width < 0) || (height < 0) || (root == null)) {
            return;
        }
        size.setSize(width, height);

        // Replays the last show to apply the new size. The GONE that follows keeps this layout
        // pass from displaying the dialog.
        show(dialogType, dialogId, title, prompt, hint1, hint2);

        setVisibility(View.GONE);
    }
}

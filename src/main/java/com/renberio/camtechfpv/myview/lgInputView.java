/*
 * A single-line text or password field with a clear icon or a show/hide eye icon, laid out in code
 * from its pixel size. bind sets the content and type, the right padding reserved for icons, and
 * which icons appear. setLayoutParams sizes the child views, then calls bind again with the stored
 * values so the padding uses the new icon size. The eye toggles masking only for PASW fields.
 */
package com.renberio.camtechfpv.myview;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lcfld.vision410w.R;

public class lgInputView extends FrameLayout {
    public enum InputType {
        TEXT,
        PASW;

        public static InputType[] allTypes() {
            return new InputType[] {TEXT, PASW};
        }
    }

    public class InputSize {
        public float width, height;

        public InputSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        public void setSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Whether the password is currently shown in plain text. bind resets it to false for PASW
     * fields.
     */
    public boolean passwordVisible = false;
    public Context context = null;

    // 整个组件
    public View root = null;
    public EditText editText = null;
    public ImageView eyeIcon = null;
    public ImageView clearIcon = null;
    public View underline = null;

    // 当前类型，默认文本
    public InputType inputType = InputType.TEXT;

    /**
     * Zero until setLayoutParams runs, so an earlier bind reserves no icon padding.
     */
    public float iconSize = 0;

    // 标记当前的尺寸
    public InputSize size = null;

    // 内部控件点击事件
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lgInputViewCroImg:
                    if (null == editText)
                        break;
                    // 清空编辑框
                    editText.setText("");
                    break;

                case R.id.lgInputViewPwdImg:
                    if (null == editText)
                        break;
                    // 只有密码类型可切换明暗文
                    if (lgInputView.this.inputType != InputType.PASW)
                        break;
                    // 明文、暗文
                    lgInputView.this.setPwdEditState(!lgInputView.this.passwordVisible);
                    break;
            }
        }
    };

    public String text = "";
    public String hint = "";

    public lgInputView(@NonNull Context context) {
        super(context);

        init(context);
    }

    public lgInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public lgInputView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public final void init(Context context) {
        this.context = context;

        root = LayoutInflater.from(context).inflate(R.layout.lg_input_view, this, true);
        editText = root.findViewById(R.id.lgInputViewEdit);
        eyeIcon = root.findViewById(R.id.lgInputViewPwdImg);
        clearIcon = root.findViewById(R.id.lgInputViewCroImg);
        underline = root.findViewById(R.id.lgInputViewLine);

        // 默认初始化时隐藏
        eyeIcon.setVisibility(GONE);
        // 给按钮绑定一个事件
        eyeIcon.setClickable(true);
        eyeIcon.setOnClickListener(clickListener);

        clearIcon.setVisibility(GONE);
        clearIcon.setClickable(true);
        clearIcon.setOnClickListener(clickListener);

        underline.setVisibility(GONE);
    }

    public static void setViewBounds(float x, float y, float width, float height, View v) {
        ViewGroup.MarginLayoutParams lps = new FrameLayout.LayoutParams((int) width, (int) height);
        lps.setMargins((int) x, (int) y, 0, 0);
        v.setLayoutParams(lps);
    }

    private void setPwdEditState(boolean visible) {
        this.passwordVisible = visible;
        if (passwordVisible) {
            // VISIBLE_PASSWORD shows the characters. The plain PASSWORD variation below masks
            // them.
            editText.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | android.text.InputType.TYPE_CLASS_TEXT);
            eyeIcon.setBackgroundResource(R.drawable.edit_eye_open);
        } else {
            editText.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD | android.text.InputType.TYPE_CLASS_TEXT);
            eyeIcon.setBackgroundResource(R.drawable.edit_eye_close);
        }
    }

    public void bind(lgInputView.InputType type, String text, String hint) {
        // 初始化编辑框
        inputType = type;
        // The raw values, possibly null, are kept so setLayoutParams can replay this call. Only
        // the EditText gets the null-to-empty substitution.
        this.text = text;
        this.hint = hint;

        if (null == text)
            text = "";
        if (null == hint)
            hint = "";

        editText.setText(text);
        editText.setHint(hint);

        // 右侧留出图标的位置
        float paddingX = iconSize * ((inputType == InputType.PASW) ? 2 : 1);
        editText.setPadding(0 + 10, 0, (int) paddingX, 0);
        if (inputType == InputType.TEXT) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);

            clearIcon.setBackgroundResource(R.drawable.edit_clean);
            clearIcon.setVisibility(VISIBLE);
        } else if (inputType == InputType.PASW) {
            underline.setVisibility(VISIBLE);

            eyeIcon.setVisibility(VISIBLE);
            // 初始话为密文模式
            setPwdEditState(false);
        }
    }

    public String getText() {
        // Reads the live EditText, so it includes user edits that the stored text field does not.
        return editText != null ? editText.getText().toString() : "";
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        // 初始化尺寸，并重新绑定视图
        int width = layoutParams.width, height = layoutParams.height;
        if (width < 0 || height < 0)
            return;

        if (size == null) {
            size = new InputSize(width, height);
        } else {
            size.setSize(width, height);
        }

        if ((size.width < 0) || (size.height < 0) || (root == null)) {
            return;
        }

        // 获取尺寸
        float boxWidth = size.width;
        float boxHeight = size.height;

        // Example for 600x150: margin = 30, so the box is 570x120 with a 15 px inset. The clear
        // icon is at x 465, the eye at x 345, and the divider is 72 px long at x 464, y 39. The
        // text size is 48 px.
        float margin = boxHeight * 0.1f * 2;
        boxHeight -= margin;
        boxWidth -= margin;

        float lineLength = boxHeight * 0.6f;// 底部线长度

        // The icons are square with the box height, which also sets the padding used by bind.
        iconSize = boxHeight;
        float offsetX = (size.width - boxWidth) / 2, offsetY = (size.height - boxHeight) / 2;

        // EditText位置
        setViewBounds(offsetX, offsetY, boxWidth, boxHeight, editText);
        // 只会显示其中一项, 图标
        setViewBounds(offsetX + boxWidth - boxHeight, offsetY, boxHeight, boxHeight, clearIcon);
        setViewBounds(offsetX + boxWidth - (iconSize * 2), offsetY, boxHeight, boxHeight, eyeIcon);
        // 下划线
        setViewBounds(offsetX + boxWidth - boxHeight - 1, (size.height - lineLength) / 2, 2, lineLength, underline);

        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, boxHeight / 2.5f);

        // Re-binding applies the padding for the new iconSize.
        this.bind(inputType, this.text, this.hint);
    }
}

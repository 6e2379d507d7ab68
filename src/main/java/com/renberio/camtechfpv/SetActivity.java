/*
 * Settings screen that loads stored preferences into a set of rows and sizes every row from the
 * screen dimensions. The rows cover hand mode, directional-control display, language, firmware
 * upgrade and a WiFi SSID row. onCreate finds the views, positions them, then shows the stored
 * values. Each tap updates both the visuals and the PrefsUtil key together. The upgrade path hands
 * a file path to the shared SdkManager, registers this activity as its update listener and shows
 * progress in an overlay until completion, a back press or destroy.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lcfld.vision410w.R;
import com.renberio.camtechfpv.myview.lgInputView;
import com.renberio.camtechfpv.myview.lxUpgradeView;
import com.renberio.camtechfpv.myview.lxVTextBtn;

import java.io.File;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.ControllerBase;
import unnamed.NetUtil;
import unnamed.PrefsUtil;
import unnamed.SdkManager;

/**
 * Acts as its own listener for plain clicks, long clicks, the custom image buttons and SdkManager
 * upgrade progress, so each handler below dispatches by view id or by button identity.
 */
public class SetActivity extends Activity implements View.OnClickListener
        , View.OnLongClickListener, lxVTextBtn.OnBtnClickListener, SdkManager.UpdateListener {
    public FrameLayout titleView;
    public ImageView returnBtn;
    public TextView titleText;
    public ScrollView scrollView;
    public FrameLayout ctrlView;
    public TextView ctrlModeText;
    public TextView ctrlModeLeft, ctrlModeRight;
    public FrameLayout helpView;
    public TextView helpText, helpBtn;
    public FrameLayout upgradeItemView;
    public TextView upgradeText, upgradeBtn;
    public FrameLayout languageView;
    public TextView languageText;
    public TextView langZh, langEn, langJa, langDe, langFr, langIt, langEs, langKo, langTr, langRu;
    public FrameLayout udrlView;
    public TextView udrlText;
    public lxVTextBtn udrlShowBtn, udrlHideBtn;
    /**
     * Counts title taps; onLongClick toggles the WiFi-row preference only when this is exactly 10,
     * and resets it to 0 on every title long press.
     */
    public int titleClickCount = 0;
    public FrameLayout wifiView;
    public TextView wifiText;
    public TextView wifiBtn;
    public lgInputView wifiInput;

    /**
     * Full-screen upgrade overlay; its visibility doubles as the "upgrade running" flag that
     * onBackPressed checks.
     */
    public lxUpgradeView upgradeProgressView = null;
    /**
     * Shared singleton that outlives this screen, which is why onDestroy clears the listener it
     * holds.
     */
    public SdkManager sdkManager = SdkManager.getInstance();

    /**
     * Places every view in absolute pixels derived from MyApplication's screen size; it
     * dereferences all view fields, so it must run after initViews and initWifiViews have filled
     * them.
     */
    public final void initLayout() {
        float w = MyApplication.screenWidth;
        float h = MyApplication.screenHeight;
        // Example for a 1080-pixel-high screen: barH = 118.8 and margin = 27.
        float barH = 0.11f * h;
        float margin = 0.025f * h;

        NetUtil.setFrame(0, 0, w, barH, titleView);
        NetUtil.setFrame(margin, 0, barH, barH, returnBtn);
        NetUtil.setFrame(0, 0, w, barH, titleText);

        NetUtil.setFrame(0, 0, w, h, upgradeProgressView);
        NetUtil.setFrame(0, barH, w, h - barH, scrollView);

        // textH = 0.105 × h, so for h = 1080 it is 113.4, rows are 1.5 × textH = 170.1 high and
        // btnW = 283.5.
        float textH = h * 0.15f * 0.7f;
        float btnW = (textH * 2.5f);

        float iptW = w - margin * 8;
        float sideW = iptW / 2;
        // Height of the two image buttons, 0.96 × textH, taller than the plain text buttons.
        float smallTextH = textH * 1.5f * 0.8f;

        // Centres the rows: iptW leaves four margins of space on each side.
        float lx = (w - iptW) / 2;
        float ay = margin;

        // Rows stack downward from ay; with h = 1080 each step adds 170.1 + 27 = 197.1.
        NetUtil.setFrame(lx, ay, iptW, textH * 1.5f, ctrlView);
        ay += 1.5f * textH + margin;

        NetUtil.setFrame(lx, ay, iptW, textH * 1.5f, udrlView);
        ay += 1.5f * textH + margin;

        NetUtil.setFrame(lx, ay, iptW, textH * 1.5f, languageView);
        ay += 1.5f * textH + margin;

        NetUtil.setFrame(lx, ay, iptW, textH * 1.5f, upgradeItemView);
        ay += 1.5f * textH + margin;

        NetUtil.setFrame(lx, ay, iptW, textH * 1.5f, wifiView);

        // Inside a row the label fills the left half, the first button starts at the midpoint and
        // the second one a margin after it; (1.5 × textH − textH) / 2 centres a button vertically,
        // 28.35 for h = 1080.
        NetUtil.setFrame(0, 0, sideW, textH * 1.5f, ctrlModeText);
        NetUtil.setFrame(sideW, (textH * 1.5f - textH) / 2, btnW, textH, ctrlModeLeft);
        NetUtil.setFrame(sideW + btnW + margin, (textH * 1.5f - textH) / 2, btnW, textH, ctrlModeRight);

        NetUtil.setFrame(0, 0, sideW, textH * 1.5f, udrlText);
        NetUtil.setFrame(sideW, (textH * 1.5f - smallTextH) / 2, btnW, smallTextH, udrlShowBtn);
        NetUtil.setFrame(sideW + btnW + margin, (textH * 1.5f - smallTextH) / 2, btnW, smallTextH, udrlHideBtn);

        NetUtil.setFrame(0, 0, sideW, textH * 1.5f, helpText);
        NetUtil.setFrame(sideW, (textH * 1.5f - textH) / 2, btnW, textH, helpBtn);

        NetUtil.setFrame(0, 0, sideW, textH * 1.5f, upgradeText);
        NetUtil.setFrame(sideW, (textH * 1.5f - textH) / 2, btnW, textH, upgradeBtn);

        NetUtil.setFrame(0, 0, sideW, textH * 1.5f, languageText);
        // Only the Chinese and English buttons get frames; the other language buttons are set GONE
        // in initViews and only receive text size and background here.
        NetUtil.setFrame(sideW, (textH * 1.5f - textH) / 2, btnW, textH, langZh);
        NetUtil.setFrame(sideW + btnW + margin, (textH * 1.5f - textH) / 2, btnW, textH, langEn);

        NetUtil.setFrame(0, 0, sideW, textH * 1.5f, wifiText);
        // The WiFi row departs from the half split: the input starts at a quarter of the width
        // plus a margin and is three buttons wide, with the button right after it.
        NetUtil.setFrame(sideW / 2 + margin, (textH * 1.5f - textH) / 2, btnW * 3, textH, wifiInput);
        NetUtil.setFrame(sideW / 2 + btnW * 3 + margin * 2, (textH * 1.5f - textH) / 2, btnW, textH, wifiBtn);

        // The cast binds to margin before the multiplication, so the fraction is dropped first:
        // margin 26.73 gives 26 × 9 = 234, not 240.
        int lp = (int) margin * 9;
        int rp = (int) margin;
        ctrlModeText.setPadding(lp, 0, rp, 0);
        udrlText.setPadding(lp, 0, rp, 0);
        helpText.setPadding(lp, 0, rp, 0);
        upgradeText.setPadding(lp, 0, rp, 0);
        languageText.setPadding(lp, 0, rp, 0);
        wifiText.setPadding(lp, 0, rp, 0);

        // Sizes are in raw pixels so text scales with the computed heights, not with the user's
        // font-scale setting.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, barH * 0.55f);
        ctrlModeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.55f);
        languageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.55f);
        udrlText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.55f);
        helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.55f);
        upgradeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.55f);
        wifiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.55f);

        wifiBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);

        ctrlModeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        ctrlModeRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        helpBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        upgradeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langZh.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langEn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langJa.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langDe.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langFr.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langIt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langEs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langKo.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langTr.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);
        langRu.setTextSize(TypedValue.COMPLEX_UNIT_PX, textH * 0.35f);

        // Corner radius is a quarter of textH; rows get dark grey and buttons a darker fill.
        NetUtil.setRoundBg(Color.DKGRAY, 0, 0, textH / 4, ctrlView);
        NetUtil.setRoundBg(Color.DKGRAY, 0, 0, textH / 4, udrlView);
        NetUtil.setRoundBg(Color.DKGRAY, 0, 0, textH / 4, languageView);
        NetUtil.setRoundBg(Color.DKGRAY, 0, 0, textH / 4, helpView);
        NetUtil.setRoundBg(Color.DKGRAY, 0, 0, textH / 4, upgradeItemView);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, ctrlModeLeft);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, ctrlModeRight);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, helpBtn);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, wifiBtn);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, upgradeBtn);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langZh);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langEn);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langJa);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langDe);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langFr);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langIt);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langEs);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langKo);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langTr);
        NetUtil.setRoundBg(0xff2b2b2b, 0, 0, textH / 4, langRu);
    }

    /**
     * Binds each field to its layout view and registers this activity as listener; initLayout and
     * refreshTexts dereference these fields, so this must run first.
     */
    public final void initViews() {
        titleView = findViewById(R.id.act_set_title_view);
        returnBtn = findViewById(R.id.act_set_return_btn);
        returnBtn.setOnClickListener(this);
        titleText = findViewById(R.id.act_set_title);
        scrollView = findViewById(R.id.act_set_scrollview);

        ctrlView = findViewById(R.id.act_set_ctrlView);
        ctrlModeText = findViewById(R.id.act_set_ctrlModeText);
        ctrlModeLeft = findViewById(R.id.act_set_ctrlMode_l);
        ctrlModeLeft.setOnClickListener(this);
        ctrlModeRight = findViewById(R.id.act_set_ctrlMode_r);
        ctrlModeRight.setOnClickListener(this);

        helpView = findViewById(R.id.act_set_htlp_view);
        helpText = findViewById(R.id.act_set_help_text);
        helpBtn = findViewById(R.id.act_set_help);
        helpBtn.setOnClickListener(this);

        upgradeItemView = findViewById(R.id.act_set_upgrade_view);
        upgradeText = findViewById(R.id.act_set_upgrade_text);
        upgradeBtn = findViewById(R.id.act_set_upgrade);
        upgradeBtn.setOnClickListener(this);

        languageView = findViewById(R.id.act_set_language_view);
        languageText = findViewById(R.id.act_set_language);
        langZh = findViewById(R.id.act_set_language_zh);
        langZh.setOnClickListener(this);
        langEn = findViewById(R.id.act_set_language_en);
        langEn.setOnClickListener(this);
        langJa = findViewById(R.id.act_set_language_ja);
        langJa.setOnClickListener(this);
        // Only Chinese and English are offered; the other eight language buttons keep their
        // listeners but start hidden.
        langJa.setVisibility(View.GONE);
        langDe = findViewById(R.id.act_set_language_de);
        langDe.setOnClickListener(this);
        langDe.setVisibility(View.GONE);
        langFr = findViewById(R.id.act_set_language_fr);
        langFr.setOnClickListener(this);
        langFr.setVisibility(View.GONE);
        langIt = findViewById(R.id.act_set_language_it);
        langIt.setOnClickListener(this);
        langIt.setVisibility(View.GONE);
        langEs = findViewById(R.id.act_set_language_es);
        langEs.setOnClickListener(this);
        langEs.setVisibility(View.GONE);
        langKo = findViewById(R.id.act_set_language_ko);
        langKo.setOnClickListener(this);
        langKo.setVisibility(View.GONE);
        langTr = findViewById(R.id.act_set_language_tr);
        langTr.setOnClickListener(this);
        langTr.setVisibility(View.GONE);
        langRu = findViewById(R.id.act_set_language_ru);
        langRu.setOnClickListener(this);
        langRu.setVisibility(View.GONE);

        udrlView = findViewById(R.id.act_set_UdrlView);
        udrlText = findViewById(R.id.act_set_UdrlText);
        udrlShowBtn = findViewById(R.id.act_set_UdrlShow);
        // The custom buttons report to onBtnClick through their listener field, not through
        // onClick.
        udrlShowBtn.listener = this;
        udrlHideBtn = findViewById(R.id.act_set_UdrlHidn);
        udrlHideBtn.listener = this;

        upgradeProgressView = findViewById(R.id.upgradeView);

        udrlShowBtn.setup(R.drawable.udrl_mode_show, R.drawable.udrl_mode_show, getString(R.string.ctrl_mode_udrl_show), -1, 0xffff6b6b);
        udrlHideBtn.setup(R.drawable.udrl_mode_hidn, R.drawable.udrl_mode_hidn, getString(R.string.ctrl_mode_udrl_hidn), -1, 0xffff6b6b);
        udrlShowBtn.setImgScale(0.67f);
        udrlHideBtn.setImgScale(0.67f);

        ctrlModeText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        udrlText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        languageText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        upgradeText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        helpText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // The help row is hidden and, unlike the other rows, gets no frame in initLayout.
        helpView.setVisibility(View.GONE);
    }

    public final void initWifiViews() {
        wifiView = findViewById(R.id.act_set_wifi_view);
        wifiText = findViewById(R.id.act_set_wifi_text);
        wifiBtn = findViewById(R.id.act_set_wifi_btn);
        wifiBtn.setOnClickListener(this);
        wifiInput = findViewById(R.id.act_set_wifi_ipt);
        wifiInput.bind(lgInputView.InputType.TEXT, "", "WiFi SSID");
        // The stored flag comes back as Object, defaulting to false when absent, and is cast
        // before being passed on.
        setWifiViewVisible((Boolean) PrefsUtil.getPref(this, "UserDataSetWiFi", false));
    }

    /**
     * b true selects the hide button and false the show button, so exactly one is selected.
     */
    public final void setUdrlMode(boolean b) {
        udrlShowBtn.setSel(!b);
        udrlHideBtn.setSel(b);
    }

    /**
     * b true puts the accent colour on the right button and white on the left; false does the
     * reverse.
     */
    public final void setHandMode(boolean b) {
        ctrlModeLeft.setTextColor(b ? 0xffffffff : 0xffff6b6b);
        ctrlModeRight.setTextColor(!b ? 0xffffffff : 0xffff6b6b);
    }

    /**
     * Highlights each button whose language code starts with lan: "zh" matches only Chinese, while
     * a code matching none, such as "pt", falls to English. An empty lan passes every startsWith
     * test and highlights all ten buttons.
     */
    public final void updateLanguageSel(String lan) {
        boolean zhs = Locale.CHINESE.getLanguage().startsWith(lan);
        boolean ens = Locale.ENGLISH.getLanguage().startsWith(lan);
        boolean ja = Locale.JAPANESE.getLanguage().startsWith(lan);
        boolean de = Locale.GERMAN.getLanguage().startsWith(lan);
        boolean fr = Locale.FRENCH.getLanguage().startsWith(lan);
        boolean it = Locale.ITALIAN.getLanguage().startsWith(lan);
        boolean es = AppSettings.LANG_ES.startsWith(lan);
        boolean ko = Locale.KOREAN.getLanguage().startsWith(lan);
        boolean tr = AppSettings.LANG_TR.startsWith(lan);
        boolean ru = AppSettings.LANG_RU.startsWith(lan);
        // Any language without its own button is shown as English
        boolean other = !zhs && !ens && !ja && !de && !fr && !it && !es && !ko && !tr && !ru;
        langZh.setTextColor(zhs ? 0xffff6b6b : 0xffffffff);
        langEn.setTextColor(ens || other ? 0xffff6b6b : 0xffffffff);
        langJa.setTextColor(ja ? 0xffff6b6b : 0xffffffff);
        langDe.setTextColor(de ? 0xffff6b6b : 0xffffffff);
        langFr.setTextColor(fr ? 0xffff6b6b : 0xffffffff);
        langIt.setTextColor(it ? 0xffff6b6b : 0xffffffff);
        langEs.setTextColor(es ? 0xffff6b6b : 0xffffffff);
        langKo.setTextColor(ko ? 0xffff6b6b : 0xffffffff);
        langTr.setTextColor(tr ? 0xffff6b6b : 0xffffffff);
        langRu.setTextColor(ru ? 0xffff6b6b : 0xffffffff);
    }

    public final void setWifiViewVisible(boolean b) {
        // The WiFi row stays hidden whatever is asked
        wifiView.setVisibility(View.GONE);
    }

    /**
     * Re-reads the labels from resources after a language change; the language buttons and the
     * WiFi row are not relabelled here.
     */
    public final void refreshTexts() {
        titleText.setText(getString(R.string.act_setting_title));
        ctrlModeText.setText(getString(R.string.ctrl_mode_text));
        ctrlModeLeft.setText(getString(R.string.ctrl_mode_l));
        ctrlModeRight.setText(getString(R.string.ctrl_mode_r));
        helpText.setText(getString(R.string.set_help_text));
        helpBtn.setText(getString(R.string.set_help_btn));
        upgradeText.setText(getString(R.string.set_upgrade_text));
        upgradeBtn.setText(getString(R.string.set_upgrade_btn));
        languageText.setText(getString(R.string.set_language_text));
        udrlText.setText(getString(R.string.ctrl_mode_udrl_text));
        udrlShowBtn.setText(getString(R.string.ctrl_mode_udrl_show));
        udrlHideBtn.setText(getString(R.string.ctrl_mode_udrl_hidn));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated only after the stored language has
        // been applied.
        AppSettings.applyLanguage(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_set);

        // Views must be found before initLayout positions them and before the setters below colour
        // them.
        initViews();
        initWifiViews();
        initLayout();

        // Each stored value comes back as Object, is cast, and defaults to false when absent.
        setHandMode((boolean) PrefsUtil.getPref(this, "UserDataRLHand", false));
        updateLanguageSel(AppSettings.getLanguage(this));
        setUdrlMode((boolean) PrefsUtil.getPref(this, "UserDataUdrlMode", false));
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onBtnClick(lxVTextBtn btn) {
        // Show stores false and hide stores true, matching the argument setUdrlMode takes on the
        // next start.
        if (btn == udrlShowBtn) {
            setUdrlMode(false);
            PrefsUtil.putPref(this, "UserDataUdrlMode", false);
        } else if (btn == udrlHideBtn) {
            setUdrlMode(true);
            PrefsUtil.putPref(this, "UserDataUdrlMode", true);
        }
    }

    @Override
    public void onClick(View view) {
        // In every language case the highlight is updated first and the choice is then persisted
        // through changeLanguage.
        switch (view.getId()) {
            case R.id.act_set_return_btn:
                finish();
                break;
            case R.id.act_set_title:
                // Title taps are only counted here; onLongClick acts on the count.
                titleClickCount++;
                break;
            case R.id.act_set_ctrlMode_l:
                setHandMode(false);
                PrefsUtil.putPref(this, "UserDataRLHand", false);
                break;
            case R.id.act_set_ctrlMode_r:
                setHandMode(true);
                PrefsUtil.putPref(this, "UserDataRLHand", true);
                break;
            case R.id.act_set_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.act_set_upgrade:
                // Without a prepared upgrade file the user is told there is no update; if the
                // external files directory is null, nothing happens.
                if (MainActivity.needsFileCopy) {
                    final File d = this.getExternalFilesDir(null);
                    if (d != null) {
                        // The upgrade starts only while the SDK is both ready and a roll camera;
                        // otherwise the user is asked to connect.
                        if (sdkManager.isReady() && sdkManager.isRollCamera()) {

                            // The package is read from the app's external files directory under a
                            // fixed file name.
                            String path = d.getAbsolutePath() + "/JL_ACSFC_pk.bfu";
                            // A negative r means the upgrade did not start: the overlay stays
                            // hidden, the SDK is released and the code is shown as eight hex
                            // digits, so -1 gives error:0xffffffff.
                            int r = sdkManager.queryValue(path);
                            // Progress then arrives through onUpdateProgress; the overlay starts
                            // at 0.
                            sdkManager.updateListener = this;
                            upgradeProgressView.setProgess(0);
                            upgradeProgressView.setVisibility(r < 0 ? View.GONE : View.VISIBLE);
                            if (r < 0) {
                                sdkManager.release();
                                NetUtil.showToast(this, String.format(Locale.ENGLISH, "error:0x%08x", r));
                            }
                        } else {
                            String err = getString(R.string.plsConnect);
                            NetUtil.showToast(this, err);
                        }
                    }
                } else {
                    String err = getString(R.string.NoUpdate);
                    NetUtil.showToast(this, err);
                }
                break;
            case R.id.act_set_language_zh:
                Locale Lz = Locale.CHINA;
                updateLanguageSel(Lz.getLanguage());
                changeLanguage(Lz.getLanguage());
                break;
            case R.id.act_set_language_en:
                Locale Le = Locale.ENGLISH;
                updateLanguageSel(Le.getLanguage());
                changeLanguage(Le.getLanguage());
                break;
            case R.id.act_set_language_ja:
                Locale Lj = Locale.JAPANESE;
                updateLanguageSel(Lj.getLanguage());
                changeLanguage(Lj.getLanguage());
                break;
            case R.id.act_set_language_de:
                Locale Ld = Locale.GERMAN;
                updateLanguageSel(Ld.getLanguage());
                changeLanguage(Ld.getLanguage());
                break;
            case R.id.act_set_language_fr:
                Locale Lf = Locale.FRENCH;
                updateLanguageSel(Lf.getLanguage());
                changeLanguage(Lf.getLanguage());
                break;
            case R.id.act_set_language_it:
                Locale Li = Locale.ITALIAN;
                updateLanguageSel(Li.getLanguage());
                changeLanguage(Li.getLanguage());
                break;
            case R.id.act_set_language_es:
                updateLanguageSel(AppSettings.LANG_ES);
                changeLanguage(AppSettings.LANG_ES);
                break;
            case R.id.act_set_language_ko:
                Locale Lk = Locale.KOREAN;
                updateLanguageSel(Lk.getLanguage());
                changeLanguage(Lk.getLanguage());
                break;
            case R.id.act_set_language_tr:
                updateLanguageSel(AppSettings.LANG_TR);
                changeLanguage(AppSettings.LANG_TR);
                break;
            case R.id.act_set_language_ru:
                updateLanguageSel(AppSettings.LANG_RU);
                changeLanguage(AppSettings.LANG_RU);
                break;

            case R.id.act_set_wifi_btn:
                String name = wifiInput.getText();
                // An empty or null SSID is rejected before the SDK is touched.
                if (TextUtils.isEmpty(name)) {
                    NetUtil.showToast(this, "请输入WiFi SSID.");
                    return;
                } else {
                    if (sdkManager.isReady()) {

                        // Non-negative results count as success; negative ones are turned into
                        // text by the SDK.
                        int r = sdkManager.setWifiSsid(name);
                        String rpt = "成功";
                        if (r < 0) {
                            rpt = sdkManager.getInfo(r);
                        }
                        NetUtil.showToast(this, "设置:" + rpt);
                    } else {
                        String err = getString(R.string.plsConnect);
                        NetUtil.showToast(this, err);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.act_set_title:
                // Ten short taps followed by a long press flip UserDataSetWiFi; with any other
                // count the long press only resets the counter.
                if (titleClickCount == 10) {
                    boolean bs = !(boolean) PrefsUtil.getPref(this, "UserDataSetWiFi", false);
                    setWifiViewVisible(bs);
                    PrefsUtil.putPref(this, "UserDataSetWiFi", bs);
                }
                titleClickCount = 0;
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
        }
        return false;
    }

    @Override
    public void onUpdateProgress(ControllerBase controller, final int Result, final float per) {
        // Views may only be changed on the UI thread, so the handling is posted there; Result and
        // per are final so the Runnable can capture them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (Result >= 0) {
                    // per is a fraction: 0.375 becomes 37 after truncation.
                    int percent = (int) (per * 100);
                    upgradeProgressView.setProgess(percent);
                    // Result 2 marks completion: the overlay closes, but the SDK listener stays
                    // set until back press or destroy.
                    if (Result == 2) {
                        NetUtil.showToast(SetActivity.this, getString(R.string.Update_UpEd));
                        upgradeProgressView.setVisibility(View.GONE);
                    }
                } else {
                    // On error the overlay stays visible until back is pressed.
                    String f = String.format(Locale.ENGLISH, "error:0x%08x", Result);
                    NetUtil.showToast(SetActivity.this, f);
                }
            }
        });
    }

    /**
     * Ignores an empty code and the already stored language, so tapping the current language does
     * nothing. Otherwise it stores, applies and relabels in that order, so refreshTexts reads
     * strings after the switch.
     */
    public void changeLanguage(String lan) {
        if (TextUtils.isEmpty(lan)) return;
        String storedLang = AppSettings.getLanguage(this);
        if (lan.equals(storedLang)) return;
        AppSettings.setLanguage(this, lan);
        AppSettings.applyLanguage(this);
        refreshTexts();
    }

    @Override
    public void onBackPressed() {
        // While the overlay is visible, back cancels the upgrade by detaching and releasing the
        // SDK and stays on this screen; a second back then finishes.
        if (upgradeProgressView.getVisibility() == View.VISIBLE) {
            sdkManager.updateListener = null;
            sdkManager.release();
            upgradeProgressView.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The manager outlives this screen, so it must not keep calling it back.
        if (sdkManager.updateListener == this) sdkManager.updateListener = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the superclass runs; the frames computed in initLayout are not recomputed for the
        // new configuration.
        super.onConfigurationChanged(newConfig);

    }
}

/*
 * Builds a per-contact translation settings dialog in code. A search box filters a single-choice
 * list of language codes, a spinner picks a TranslationEngine, and a checkbox turns translation
 * off. State lives in locals captured by the listeners: selectedCode holds the chosen code and
 * shownCodes maps list rows back to codes, and the refill runnable rewrites the list, its adapter
 * and shownCodes. Save validates and stores a Preference, reset clears the stored one, and both
 * then ask ContactLocaleInfo to refresh the chat header.
 */
package com.ralmefen.watranschat.xposed.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ralmefen.watranschat.R;
import com.ralmefen.watranschat.util.LanguageLabelsLoader;
import com.ralmefen.watranschat.util.ModuleStrings;
import com.ralmefen.watranschat.xposed.core.components.FMessageWpp;
import com.ralmefen.watranschat.xposed.utils.TranslationEngine;
import com.ralmefen.watranschat.xposed.utils.TranslationPreferenceStore;
import com.ralmefen.watranschat.xposed.utils.Utils;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 单个联系人的翻译偏好对话框：可搜索的目标语言列表、翻译引擎、是否不翻译。
 * 保存或重置后刷新会话标题下的地区信息，让新语言立刻生效。
 */
public final class ContactLegacyPreferenceDialog {

    private ContactLegacyPreferenceDialog() {
    }

    /**
     * Must run on the UI thread with a live activity, since it creates views and shows the dialog
     * at once. The passed preference only seeds the initial state of the controls.
     */
    public static void show(@NonNull Activity activity, @NonNull FMessageWpp.UserJid userJid,
                            @NonNull String contactName, @NonNull TranslationPreferenceStore.Preference preference) {
        boolean english = ModuleStrings.useEnglishLabels(activity);
        List<String> codes = LanguageLabelsLoader.languageCodes(activity);
        // 单元素数组：列表过滤后选中项仍按代码记住，而不是按行号
        String[] selectedCode = {preference.language()};

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Utils.dipToPixels(20);
        root.setPadding(pad, Utils.dipToPixels(8), pad, 0);

        root.addView(label(activity, ModuleStrings.get(activity, R.string.customer_language)));
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(ModuleStrings.get(activity, R.string.search_language_placeholder));
        root.addView(search);

        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(220)));
        // The empty-view text is chosen once. With no language codes at all it reports a load
        // failure; otherwise it means the search matched nothing.
        TextView empty = label(activity, ModuleStrings.get(activity, codes.isEmpty()
                ? R.string.language_list_load_failed : R.string.no_language_search_matches));
        empty.setVisibility(TextView.GONE);
        root.addView(empty);
        list.setEmptyView(empty);

        // Rewritten on every refill. Index i always names the code of row i in the adapter set
        // during the same pass, which the click listener relies on.
        List<String> shownCodes = new ArrayList<>();
        Runnable refill = () -> {
            // A row is kept when the query is empty or is a substring of the lowercased code, of
            // the label fetched with false, or of the lowercased label fetched with true. For
            // example, query "pt" keeps code "pt-BR" through the code test alone.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            shownCodes.clear();
            List<String> rows = new ArrayList<>();
            for (String code : codes) {
                String zh = LanguageLabelsLoader.labelForCode(activity, code, false);
                String en = LanguageLabelsLoader.labelForCode(activity, code, true);
                if (!query.isEmpty() && !code.toLowerCase(Locale.ROOT).contains(query)
                        && !zh.contains(query) && !en.toLowerCase(Locale.ROOT).contains(query)) {
                    continue;
                }
                shownCodes.add(code);
                rows.add((english ? en : zh) + " (" + code + ")");
            }
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, rows));
            // Re-checks the remembered code after filtering. If the filter hides it, no row is
            // checked, but selectedCode keeps its value and Save still uses it.
            int checked = shownCodes.indexOf(selectedCode[0]);
            if (checked >= 0) {
                list.setItemChecked(checked, true);
                list.setSelection(checked);
            }
        };
        refill.run();
        list.setOnItemClickListener((AdapterView<?> parent, android.view.View view, int position, long id) ->
                selectedCode[0] = shownCodes.get(position));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refill.run();
            }
        });

        root.addView(label(activity, ModuleStrings.get(activity, R.string.translation_engine_label)));
        TranslationEngine[] engines = TranslationEngine.values();
        List<String> engineLabels = new ArrayList<>();
        for (TranslationEngine engine : engines) {
            engineLabels.add(ModuleStrings.engineLabel(activity, engine));
        }
        Spinner engineSpinner = new Spinner(activity);
        ArrayAdapter<String> engineAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, engineLabels);
        engineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        engineSpinner.setAdapter(engineAdapter);
        // Spinner rows follow TranslationEngine.values() order, so the stored engine's ordinal is
        // its row, and on save the selected position indexes engines.
        engineSpinner.setSelection(preference.engine().ordinal());
        root.addView(engineSpinner);

        CheckBox skip = new CheckBox(activity);
        skip.setText("不翻译此联系人的消息");
        skip.setChecked(preference.skipTranslation());
        root.addView(skip);

        // Save is given a null listener here and is wired after show; reset and cancel keep the
        // builder's default dismiss-on-click behaviour.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(ModuleStrings.get(activity, R.string.customer_language_settings_title) + " - " + contactName)
                .setView(root)
                .setPositiveButton(ModuleStrings.get(activity, R.string.customer_lang_save), null)
                .setNeutralButton(ModuleStrings.get(activity, R.string.customer_lang_reset), (d, which) -> {
                    // Reset ignores the current control values and removes the stored preference
                    // entirely.
                    TranslationPreferenceStore.clear(userJid);
                    XposedBridge.log("[ContactLegacyPreferenceDialog] Cleared preference for " + userJid.getUserRawString());
                    Utils.showToast(ModuleStrings.get(activity, R.string.translation_preference_cleared), Toast.LENGTH_SHORT);
                    ContactLocaleInfo.refreshHeaderLocaleDisplay(activity);
                })
                .setNegativeButton(ModuleStrings.get(activity, R.string.cancel), null)
                .create();
        dialog.show();
        // 按钮监听在 show() 之后替换，校验不通过时对话框保持打开
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String language = selectedCode[0];
            boolean skipTranslation = skip.isChecked();
            // An empty code is accepted only when skip is checked. Otherwise the toast is shown
            // and the dialog stays open, because dismiss is never reached.
            if (language.isEmpty() && !skipTranslation) {
                Utils.showToast(ModuleStrings.get(activity, R.string.select_valid_target_language), Toast.LENGTH_SHORT);
                return;
            }
            TranslationEngine engine = engines[engineSpinner.getSelectedItemPosition()];
            TranslationPreferenceStore.save(userJid,
                    new TranslationPreferenceStore.Preference(language, engine, skipTranslation));
            XposedBridge.log("[ContactLegacyPreferenceDialog] Saved " + userJid.getUserRawString()
                    + ": language=" + language + ", engine=" + engine + ", skip=" + skipTranslation);
            Utils.showToast(ModuleStrings.get(activity, R.string.translation_preference_saved), Toast.LENGTH_SHORT);
            dialog.dismiss();
            // The refresh runs after dismiss so that the chat header shows the newly saved
            // language.
            ContactLocaleInfo.refreshHeaderLocaleDisplay(activity);
        });
    }

    /**
     * Section heading: a plain TextView with 10dp of padding above and 4dp below.
     */
    private static TextView label(Activity activity, String text) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setPadding(0, Utils.dipToPixels(10), 0, Utils.dipToPixels(4));
        return tv;
    }
}

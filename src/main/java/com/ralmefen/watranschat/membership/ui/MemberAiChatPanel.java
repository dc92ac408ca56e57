/*
 * Builds and drives a native Android panel that manages a remote AI chat bot server: its status,
 * the WA link QR login, an activation schedule, products with media assets, and the reply prompt
 * and delay. The static build method assembles a host FrameLayout holding a progress spinner, a
 * scrolling body and an inline toast banner. It then hands them to a Controller, which creates the
 * cards, reads the server URL from preferences and either enters a read-only preview or creates an
 * AiChatClient. While the panel is shown, the controller loads all data in one background pass,
 * polls status every three seconds and posts every view change back to the main thread. File picks
 * for asset uploads come back through a global Xposed hook on Activity.onActivityResult, which
 * forwards them to whichever controller is currently registered.
 */
package com.ralmefen.watranschat.membership.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmefen.watranschat.R;
import com.ralmefen.watranschat.membership.SharedPreferencesHelper;
import com.ralmefen.watranschat.membership.ai.AiChatClient;
import com.ralmefen.watranschat.util.ModuleStrings;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员中心「AI 聊天机器人」标签页的原生面板。
 * Activity 回调见 {@link #ensureActivityResultHook()}。
 */
public final class MemberAiChatPanel {

    /**
     * Controller that receives results from the global onActivityResult hook. It is set when a
     * panel is shown or a file pick starts, and cleared when that panel is hidden. It is volatile
     * so the hook callback sees the latest assignment.
     */
    private static volatile Controller activePickController;
    /**
     * Set before the hook is registered, so a second call returns early even if registration
     * threw.
     */
    private static boolean activityResultHookInstalled;

    /**
     * Request code passed to startActivityForResult for the asset picker.
     * Controller.onActivityResult ignores any result with a different code, so results meant for
     * the host activity pass through untouched.
     */
    public static final int REQUEST_PICK_ASSETS = 0x775502;

    private MemberAiChatPanel() {}

    /**
     * Hooks Activity.onActivityResult so this panel, which is not an Activity itself, can receive
     * picker results. The callback runs after Activity's own implementation and only forwards the
     * three raw arguments. Filtering by request code, result code and data happens in the
     * controller. Because the hook is on the base class method, it fires wherever that base method
     * body actually executes.
     */
    public static void ensureActivityResultHook() {
        if (activityResultHookInstalled) return;
        activityResultHookInstalled = true;
        XposedHelpers.findAndHookMethod(
                Activity.class,
                "onActivityResult",
                int.class,
                int.class,
                Intent.class,
                new XC_MethodHook() {
                    @Override
                    public void afterHookedMethod(MethodHookParam param) {
                        // The volatile is read once, so the null check and the call use the same
                        // controller even if the registration changes in between.
                        Controller c = activePickController;
                        if (c == null) return;
                        // The arguments arrive as Object. The two ints unbox from Integer, and the
                        // Intent may be null, which the controller rejects.
                        c.onActivityResult(
                                (Integer) param.args[0],
                                (Integer) param.args[1],
                                (Intent) param.args[2]);
                    }
                });
    }

    /**
     * Creates the view tree and its controller in a fixed order: host, centered progress, scroll
     * with a vertical body, then the bottom toast banner, which is added last so it draws above
     * the scroll. Progress and scroll both start GONE. In preview, init reveals the scroll;
     * otherwise it stays hidden until the first load that onPanelShown starts. The caller attaches
     * the returned root and must drive the controller's onPanelShown, onPanelHidden and destroy.
     */
    public static BuildResult build(Activity activity, SharedPreferencesHelper prefs) {
        FrameLayout host = new FrameLayout(activity);
        host.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        host.setBackgroundColor(0xFFF1F3F5);

        ProgressBar progress = new ProgressBar(activity);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        plp.gravity = Gravity.CENTER;
        progress.setLayoutParams(plp);
        progress.setVisibility(View.GONE);
        host.addView(progress);

        ScrollView scroll = new ScrollView(activity);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setVisibility(View.GONE);
        // Padding sits on the ScrollView itself. With fillViewport the body still stretches to at
        // least the viewport height. The bottom padding is 24dp against 12dp on the other sides,
        // leaving extra space below the last card.
        final int pad = dp(activity, 12);
        scroll.setPadding(pad, pad, pad, dp(activity, 24));
        host.addView(scroll);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Inline banner used by Controller.toast. It overlays the bottom of the host with 12dp
        // margins on the sides and bottom.
        TextView tvToast = new TextView(activity);
        FrameLayout.LayoutParams toastLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        toastLp.gravity = Gravity.BOTTOM;
        toastLp.setMargins(dp(activity, 12), 0, dp(activity, 12), dp(activity, 12));
        tvToast.setLayoutParams(toastLp);
        tvToast.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));
        tvToast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvToast.setVisibility(View.GONE);
        host.addView(tvToast);

        // buildUi must run before init, because init and setupListeners dereference the view
        // fields that buildUi assigns and would throw a NullPointerException otherwise.
        Controller controller = new Controller(activity, prefs, host, progress, scroll, body, tvToast);
        controller.buildUi(body);
        controller.init();
        return new BuildResult(host, controller);
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest. For example, 13dp
     * at density 1.5 gives 19.5 + 0.5 = 20.0, which casts to 20.
     */
    private static int dp(Activity activity, int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Pairs the root view to insert into the membership screen with the controller that owns its
     * lifecycle.
     */
    public static final class BuildResult {
        public final View root;
        public final Controller controller;

        public BuildResult(View root, Controller controller) {
            this.root = root;
            this.controller = controller;
        }
    }

    /**
     * Owns all views and state of one panel instance. Views are changed only on the main thread,
     * directly or through mainHandler posts. Network work runs on a single-thread executor, so
     * loads, polls, uploads, saves and image downloads run one at a time in submission order.
     */
    public static final class Controller {
        private final Activity activity;
        private final SharedPreferencesHelper prefs;
        private final FrameLayout host;
        private final ProgressBar progress;
        private final ScrollView scroll;
        private final LinearLayout body;
        private final TextView tvToast;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * With a single thread, a slow upload or image download delays the next poll and any
         * reload queued behind it.
         */
        private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
        /**
         * Separate HTTP client for QR and thumbnail downloads, with a 20-second connect timeout
         * and a 60-second read timeout. Its URLs come from AiChatClient.resolveAssetUrl.
         */
        private final OkHttpClient imageHttp = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        /**
         * Null in preview mode, when no server is configured. Most methods that need it copy it
         * into a local and return early when it is null.
         */
        private AiChatClient client;
        /**
         * True between onPanelShown and onPanelHidden. Load results that arrive after hiding are
         * dropped, and the poll stops rescheduling.
         */
        private boolean panelActive;
        /**
         * Set by init when the stored server URL normalizes to empty. Every button listener except
         * Import template checks it and does nothing in preview.
         */
        private boolean previewMode;
        /**
         * WA state string from the last full status apply. refreshPoll uses it to skip the WA and
         * QR requests while the link stays connected.
         */
        private String lastWaStatus;
        /**
         * Bot isActive flag from the last status response. It decides which of Activate and Pause
         * is enabled and guards both actions.
         */
        private boolean lastStatusActive;
        /**
         * True while an activate or pause request is in flight. Through syncActionButtons it
         * disables both buttons.
         */
        private boolean actionBusy;
        /**
         * True during an asset upload. It blocks new picks and keeps the upload button disabled.
         */
        private boolean uploading;
        /**
         * Id of the product selected in the spinner, or null when the placeholder row is selected.
         * fetchAllData uses it to request that product's assets.
         */
        private String selectedProductId;
        /**
         * Current poll task. stopPoll nulls it, and the poll chain only reschedules whatever this
         * field holds, so nulling it ends the chain.
         */
        private Runnable pollRunnable;
        /**
         * Text of the bundled default prompt, or empty if it could not be read. It is shown
         * whenever the server has no custom prompt.
         */
        private String rawDefaultPrompt = "";

        // Views
        private TextView tvDesc;
        private TextView tvNoServer;
        private TextView tvKvServerValue;
        private TextView tvKvBotValue;
        private TextView tvKvWaChip;
        private TextView tvKvNextValue;
        private TextView tvStatusMessage;
        private View cardQr;
        private TextView tvQrHintTop;
        private TextView tvQrEmpty;
        private ImageView ivQr;
        private TextView btnActivate;
        private TextView btnPause;
        private TextView btnRefresh;
        private TextView btnRelogin;

        private CheckBox cbSchedule;
        private EditText etScheduleActivate;
        private EditText etScheduleDeactivate;
        private TextView btnSaveSchedule;
        private EditText etNewProduct;
        private TextView btnCreateProduct;
        private Spinner spinnerProducts;
        private TextView btnUpload;
        private TextView btnDeleteProduct;
        private LinearLayout llAssets;
        private TextView tvNoAssets;

        private TextView tvPromptDesc;
        private EditText etPrompt;
        private EditText etDelay;
        private TextView btnSavePrompt;
        private TextView btnImportTemplate;
        private TextView btnSaveDelay;

        /**
         * Rows from the last product list, in spinner order shifted by one. Spinner position 0 is
         * the placeholder label, so product i sits at position i + 1.
         */
        private final java.util.List<ProductRow> products = new ArrayList<>();
        /**
         * Raised while applyProductsAndAssets replaces the adapter and selection, so the selection
         * listener ignores those programmatic changes.
         */
        private boolean suppressSpinner;

        /**
         * Minimal product entry for the spinner. Its id is never empty, because
         * applyProductsAndAssets skips rows that lack one.
         */
        public static final class ProductRow {
            final String id;
            final String name;
            final int assetsCount;

            public ProductRow(String id, String name, int assetsCount) {
                this.id = id;
                this.name = name;
                this.assetsCount = assetsCount;
            }
        }

        // --- Data holder for async load
        public static final class DataBundle {
            /**
             * Raw responses from one fetchAllData pass, applied together by applyFullUi. status,
             * waStatus, settings and qr are non-null when built there. productsRoot falls back to
             * an object holding an empty list, and productDetail is null when no product is
             * selected or its request failed.
             */
            final JSONObject status;
            final JSONObject waStatus;
            final JSONObject settings;
            final JSONObject qr;
            final JSONObject productsRoot;
            final JSONObject productDetail;

            public DataBundle(JSONObject status, JSONObject waStatus, JSONObject settings,
                    JSONObject qr, JSONObject productsRoot, JSONObject productDetail) {
                this.status = status;
                this.waStatus = waStatus;
                this.settings = settings;
                this.qr = qr;
                this.productsRoot = productsRoot;
                this.productDetail = productDetail;
            }
        }

        /**
         * Only stores the views; nothing is built or loaded here. The toast-hiding runnable is
         * created once, so toast can cancel a pending hide with removeCallbacks on the same
         * instance.
         */
        public Controller(Activity activity, SharedPreferencesHelper prefs, FrameLayout host,
                ProgressBar progress, ScrollView scroll, LinearLayout body, TextView tvToast) {
            this.activity = activity;
            this.prefs = prefs;
            this.host = host;
            this.progress = progress;
            this.scroll = scroll;
            this.body = body;
            this.tvToast = tvToast;
            hideToastRunnable = () -> tvToast.setVisibility(View.GONE);
        }

        /**
         * Creates the description, the no-server warning and the five cards in display order,
         * assigning every view field that later methods use. The QR card is kept in cardQr so
         * status updates can hide it once the WA link is connected.
         */
        public void buildUi(LinearLayout body) {
            // Desc
            tvDesc = aiBody(ModuleStrings.get(activity, R.string.ai_chat_desc));
            LinearLayout.LayoutParams descLp = (LinearLayout.LayoutParams) tvDesc.getLayoutParams();
            // aiBody already set LinearLayout params, so the margin is changed on that object in
            // place rather than replacing it.
            descLp.bottomMargin = dp(activity, 16);
            body.addView(tvDesc);

            tvNoServer = aiBody(ModuleStrings.get(activity, R.string.ai_chat_no_server));
            tvNoServer.setBackground(MemberAiChatDrawables.alertWarn(activity));
            tvNoServer.setTextColor(0xFF5C4D00);
            tvNoServer.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
            tvNoServer.setVisibility(View.GONE);
            body.addView(tvNoServer);

            body.addView(buildStatusCard());
            cardQr = buildQrCard();
            body.addView(cardQr);
            body.addView(buildScheduleCard());
            body.addView(buildProductsCard());
            body.addView(buildPromptCard());
        }

        /**
         * Chooses between preview and live mode from the stored server URL. In preview the scroll
         * is shown at once with placeholder values and disabled controls. In live mode the scroll
         * stays hidden until onPanelShown's first load. Listeners are attached in both modes,
         * after the views exist.
         */
        public void init() {
            rawDefaultPrompt = loadDefaultPrompt();
            // An empty normalized URL is the only condition that selects preview mode here.
            String base = AiChatClient.normalizeBaseUrl(prefs.getAiChatServer());
            if (base.isEmpty()) {
                previewMode = true;
                client = null;
                tvNoServer.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                scroll.setVisibility(View.VISIBLE);
                applyPreviewUi();
                setupListeners();
                return;
            }
            client = new AiChatClient(base);
            tvNoServer.setVisibility(View.GONE);
            setupListeners();
        }

        /**
         * Registers this controller for picker results even in preview mode. In live mode it then
         * loads everything with the spinner showing and starts the 3-second poll. Calling it again
         * while the panel is shown reloads and restarts the poll, since startPoll first stops any
         * earlier chain.
         */
        public void onPanelShown() {
            panelActive = true;
            activePickController = this;
            if (previewMode || client == null) return;
            loadFull(true);
            startPoll();
        }

        /**
         * The pick registration is cleared only if it still points to this controller, so hiding
         * one panel does not unregister another that took over.
         */
        public void onPanelHidden() {
            panelActive = false;
            if (activePickController == this) activePickController = null;
            stopPoll();
        }

        /**
         * After shutdownNow the executor accepts no more tasks and running ones are interrupted,
         * so this controller must not be shown again.
         */
        public void destroy() {
            onPanelHidden();
            ioExecutor.shutdownNow();
        }

        /**
         * Collects picked URIs from ClipData when the picker returned several, otherwise from the
         * single data URI, and drops null entries. It ignores results with another request code, a
         * cancel, no data, or that arrive in preview mode.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PICK_ASSETS || resultCode != Activity.RESULT_OK
                    || data == null || previewMode || client == null) return;
            List<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (uris.isEmpty()) return;
            handleUpload(uris);
        }

        /**
         * Every network action is wrapped in a previewMode check. In preview only Import template
         * works, which just copies the bundled prompt into the editor and marks it as the default
         * template.
         */
        private void setupListeners() {
            btnRefresh.setOnClickListener(v -> { if (!previewMode) loadFull(false); });
            btnActivate.setOnClickListener(v -> { if (!previewMode) runActionActivate(); });
            btnPause.setOnClickListener(v -> { if (!previewMode) runActionPause(); });
            btnRelogin.setOnClickListener(v -> { if (!previewMode) runActionRelogin(); });
            btnSaveSchedule.setOnClickListener(v -> { if (!previewMode) runSaveSchedule(); });
            btnCreateProduct.setOnClickListener(v -> { if (!previewMode) runCreateProduct(); });
            btnUpload.setOnClickListener(v -> { if (!previewMode) requestPickAssets(); });
            btnDeleteProduct.setOnClickListener(v -> { if (!previewMode) runDeleteProduct(); });
            btnImportTemplate.setOnClickListener(v -> {
                etPrompt.setText(rawDefaultPrompt);
                updatePromptDesc(true);
            });
            btnSavePrompt.setOnClickListener(v -> { if (!previewMode) runSavePrompt(); });
            btnSaveDelay.setOnClickListener(v -> { if (!previewMode) runSaveDelay(); });

            spinnerProducts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the position back to a product id, treating position 0 or an
                    // out-of-range position as no selection. Choosing the placeholder clears the
                    // asset strip locally. Choosing a different product reloads all data so that
                    // product's assets are fetched. For example, with products [a, b], position 2
                    // selects id b and triggers loadFull(false).
                    if (suppressSpinner || previewMode) return;
                    String newId = null;
                    if (position > 0 && position <= products.size()) {
                        newId = products.get(position - 1).id;
                    }
                    // Both-null or equal ids mean nothing changed. Returning here also keeps the
                    // selection that applyProductsAndAssets restores from starting another load.
                    if ((newId == null && selectedProductId == null)
                            || (newId != null && newId.equals(selectedProductId))) {
                        return;
                    }
                    selectedProductId = newId;
                    if (newId == null) {
                        renderAssets(new ArrayList<>());
                        syncProductButtons();
                    } else {
                        loadFull(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        /**
         * Fills the status card with fixed placeholder labels and shows the QR card with its empty
         * message. It puts the default prompt in a non-focusable editor and disables every control
         * except Import template.
         */
        private void applyPreviewUi() {
            tvKvServerValue.setText(ModuleStrings.get(activity, R.string.ai_chat_server_unset));
            tvKvBotValue.setText(ModuleStrings.get(activity, R.string.ai_chat_status_paused));
            applyWaChipStyle(tvKvWaChip, null);
            tvKvNextValue.setText(ModuleStrings.get(activity, R.string.ai_chat_not_configured));
            tvStatusMessage.setVisibility(View.GONE);
            cardQr.setVisibility(View.VISIBLE);
            tvQrHintTop.setText(ModuleStrings.get(activity, R.string.ai_chat_qr_ok));
            tvQrEmpty.setVisibility(View.VISIBLE);
            ivQr.setVisibility(View.GONE);
            ivQr.setImageDrawable(null);
            etPrompt.setText(rawDefaultPrompt);
            updatePromptDesc(true);
            // The prompt is locked by removing focusability and the cursor rather than through
            // setEnabled, unlike the other inputs here.
            etPrompt.setFocusable(false);
            etPrompt.setFocusableInTouchMode(false);
            etPrompt.setCursorVisible(false);

            setEnabled(btnActivate, false);
            setEnabled(btnPause, false);
            setEnabled(btnRefresh, false);
            setEnabled(btnRelogin, false);
            cbSchedule.setEnabled(false);
            etScheduleActivate.setEnabled(false);
            etScheduleDeactivate.setEnabled(false);
            setEnabled(btnSaveSchedule, false);
            etNewProduct.setEnabled(false);
            setEnabled(btnCreateProduct, false);
            spinnerProducts.setEnabled(false);
            setEnabled(btnUpload, false);
            setEnabled(btnDeleteProduct, false);
            setEnabled(btnSavePrompt, false);
            etDelay.setEnabled(false);
            setEnabled(btnSaveDelay, false);
            setEnabled(btnImportTemplate, true);
        }

        /**
         * Fetches everything on the executor and applies it on the main thread in one step. With
         * showProgress, the scroll is swapped for the spinner until the result arrives; without
         * it, the current content stays visible during the refresh. On failure the existing
         * content stays, the scroll is revealed, and the connect-failure toast shows the exception
         * message in parentheses.
         */
        private void loadFull(boolean showProgress) {
            // The client is copied so the background task uses the instance seen at call time.
            AiChatClient c = client;
            if (c == null) return;
            if (showProgress) {
                progress.setVisibility(View.VISIBLE);
                scroll.setVisibility(View.GONE);
            }
            ioExecutor.execute(() -> {
                try {
                    DataBundle bundle = fetchAllData(c);
                    mainHandler.post(() -> {
                        // Results arriving after onPanelHidden are discarded without touching any
                        // view.
                        if (!panelActive) return;
                        applyFullUi(bundle);
                        scroll.setVisibility(View.VISIBLE);
                        if (showProgress) progress.setVisibility(View.GONE);
                    });
                } catch (Exception e) {
                    mainHandler.post(() -> {
                        if (!panelActive) return;
                        progress.setVisibility(View.GONE);
                        scroll.setVisibility(View.VISIBLE);
                        toast(ModuleStrings.get(activity, R.string.ai_chat_connect_fail)
                                + " (" + (e.getMessage() != null ? e.getMessage() : "") + ")", true);
                    });
                }
            });
        }

        /**
         * Runs on the executor. The status, WA status, settings and QR requests are required, and
         * any of them throwing aborts the whole load. The product list falls back to an empty list
         * and the product detail to null on failure, so a failing product endpoint does not block
         * the rest of the panel.
         */
        private DataBundle fetchAllData(AiChatClient c) throws IOException, JSONException {
            JSONObject status = c.get("/status");
            JSONObject waStatus = c.get("/whatsapp-status");
            JSONObject settings = c.get("/api/settings");
            JSONObject qr = c.get("/api/qr");
            JSONObject productsJson;
            try {
                productsJson = c.get("/api/products");
            } catch (Exception e) {
                productsJson = new JSONObject().put("products", new JSONArray());
            }
            JSONObject productDetail = null;
            // The selected id is read once into a local, so the detail request uses one value even
            // if the user changes the spinner meanwhile.
            String selectedProductId = this.selectedProductId;
            if (selectedProductId != null && !selectedProductId.isEmpty()) {
                try {
                    productDetail = c.get("/api/products/" + selectedProductId);
                } catch (Exception ignored) {
                }
            }
            return new DataBundle(status, waStatus, settings, qr, productsJson, productDetail);
        }

        /**
         * Schedules a chain on the main looper. Every 3000 ms the runnable hands refreshPoll to
         * the executor, and when that finishes the task re-posts whatever pollRunnable holds at
         * that moment. The next delay starts only after refreshPoll returns, so polls never
         * overlap; a slow request simply stretches the interval. Errors inside refreshPoll are
         * swallowed so one failed poll does not end the chain.
         */
        private void startPoll() {
            // Stopping first keeps a single chain alive; without it a second call would run two
            // chains and double the request rate.
            stopPoll();
            pollRunnable = () -> {
                if (!panelActive || previewMode || client == null) return;
                ioExecutor.execute(() -> {
                    try {
                        refreshPoll();
                    } catch (Exception ignored) {
                    }
                    // pollRunnable is read again here, so a stopPoll on the main thread during the
                    // request ends the chain instead of re-posting the old runnable.
                    if (panelActive) {
                        Runnable next = pollRunnable;
                        if (next != null) {
                            mainHandler.postDelayed(next, 3000L);
                        }
                    }
                });
            };
            mainHandler.postDelayed(pollRunnable, 3000L);
        }

        private void stopPoll() {
            if (pollRunnable != null) {
                mainHandler.removeCallbacks(pollRunnable);
                pollRunnable = null;
            }
        }

        /**
         * Lightweight status refresh. If the last full apply saw the WA link connected, and
         * /status either omits the WA state or still reports connected, only /status is fetched
         * and applied with isFull false. That leaves the chip, the QR card and lastWaStatus as
         * they were. Otherwise /whatsapp-status is fetched and applied in full, and the QR is also
         * fetched when the link is not connected. For example, if the last state was connected and
         * /status now reports disconnected, all three requests run and the QR card reappears.
         */
        private void refreshPoll() throws IOException {
            AiChatClient c = client;
            if (c == null) return;
            JSONObject status = c.get("/status");
            if (isWaConnected(lastWaStatus)) {
                String waFromStatus = waNestedString(status);
                if (waFromStatus == null || isWaConnected(waFromStatus)) {
                    // The WA argument is an empty object because applyStatusBlock never reads it
                    // when isFull is false.
                    mainHandler.post(() -> applyStatusBlock(status, new JSONObject(), false));
                    return;
                }
            }
            JSONObject waStatus = c.get("/whatsapp-status");
            // Same priority as applyStatusBlock: the state nested in /status wins, and the
            // dedicated endpoint's response is the fallback.
            String waStr = waNestedString(status);
            if (waStr == null) waStr = waNestedString(waStatus);
            mainHandler.post(() -> applyStatusBlock(status, waStatus, true));
            if (!isWaConnected(waStr)) {
                JSONObject qr = c.get("/api/qr");
                mainHandler.post(() -> applyQrBlock(qr, waStatus));
            }
        }

        // --- Apply UI from data
        private void applyFullUi(DataBundle b) {
            // Status is applied before QR, so the QR card's visibility is settled in the same
            // main-thread step that sets its image and hint. Schedule, products and prompt read
            // separate parts of the bundle.
            applyStatusBlock(b.status, b.waStatus, true);
            applyQrBlock(b.qr, b.waStatus);
            applySchedule(b.settings);
            applyProductsAndAssets(b.productsRoot, b.productDetail);
            applyPromptAndDelay(b.settings);
        }

        /**
         * Updates the status card from /status. The server row shows the stored preference text as
         * typed, not the normalized URL, and falls back to the unset label. With isFull, the WA
         * chip, lastWaStatus and the QR card visibility are recomputed; the QR card is hidden only
         * when the state equals connected, ignoring case. Next activation comes from
         * schedule.nextActivation, and the message line is hidden when the localized message is
         * empty.
         */
        private void applyStatusBlock(JSONObject status, JSONObject waStatus, boolean isFull) {
            String server = prefs.getAiChatServer();
            if (server == null || server.isEmpty()) {
                server = ModuleStrings.get(activity, R.string.ai_chat_server_unset);
            }
            tvKvServerValue.setText(server);

            lastStatusActive = status.optBoolean("isActive", false);
            tvKvBotValue.setText(lastStatusActive
                    ? ModuleStrings.get(activity, R.string.ai_chat_status_active)
                    : ModuleStrings.get(activity, R.string.ai_chat_status_paused));

            if (isFull) {
                String wa = waNestedString(status);
                if (wa == null) wa = waNestedString(waStatus);
                lastWaStatus = wa;
                applyWaChipStyle(tvKvWaChip, wa);
                cardQr.setVisibility(isWaConnected(wa) ? View.GONE : View.VISIBLE);
            }

            String next = "";
            JSONObject schedule = status.optJSONObject("schedule");
            if (schedule != null) next = schedule.optString("nextActivation", "").trim();
            tvKvNextValue.setText(next.isEmpty()
                    ? ModuleStrings.get(activity, R.string.ai_chat_not_configured) : next);

            String msg = localizeStatusMessage(status.optString("message", "").trim());
            if (!msg.isEmpty()) {
                tvStatusMessage.setText(msg);
                tvStatusMessage.setVisibility(View.VISIBLE);
            } else {
                tvStatusMessage.setVisibility(View.GONE);
            }

            // Re-enables the action buttons from the new isActive flag, unless an action is still
            // in flight.
            syncActionButtons();
        }

        /**
         * Styles the chip by lowercased state. connected and connecting each get their own color
         * pair, disconnected and auth_failed share one, and null or any other value uses the
         * neutral style. The 100dp corner radius exceeds half the chip's height, giving fully
         * rounded ends. The label text comes from waStatusLabel, which recognizes the same states.
         */
        private void applyWaChipStyle(TextView tv, String status) {
            String wa = status != null ? status.toLowerCase() : "";
            int bg, text;
            switch (wa) {
                case "connected":
                    bg = 0xFFD3F9D8;
                    text = 0xFF2B8A3E;
                    break;
                case "connecting":
                    bg = 0xFFFFF3BF;
                    text = 0xFFE67700;
                    break;
                case "disconnected":
                case "auth_failed":
                    bg = 0xFFFFE3E3;
                    text = 0xFFC92A2A;
                    break;
                default:
                    bg = 0xFFE9ECEF;
                    text = 0xFF495057;
                    break;
            }
            GradientDrawable d = new GradientDrawable();
            d.setColor(bg);
            d.setCornerRadius(dp(activity, 100));
            tv.setBackground(d);
            tv.setPadding(dp(activity, 8), dp(activity, 2), dp(activity, 8), dp(activity, 2));
            tv.setTextColor(text);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tv.setText(waStatusLabel(status));
        }

        /**
         * Finds the WA state string in either of two shapes: root.whatsappStatus.status or
         * root.data.whatsappStatus.status, with the first taking priority. Values are trimmed and
         * an empty string counts as absent, so the result is a non-empty state or null. For
         * example, a data.whatsappStatus.status of " connected " yields connected.
         */
        private static String waNestedString(JSONObject root) {
            JSONObject wa = root.optJSONObject("whatsappStatus");
            if (wa != null) {
                String s = wa.optString("status", "").trim();
                if (!s.isEmpty()) return s;
            }
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                JSONObject nested = data.optJSONObject("whatsappStatus");
                if (nested != null) {
                    String s = nested.optString("status", "").trim();
                    if (!s.isEmpty()) return s;
                }
            }
            return null;
        }

        /**
         * Maps known server messages to localized resources by normalizing the text and testing it
         * for fixed Chinese keyword pairs. The checks run in order: active with a healthy link,
         * then paused or stopped, then active with a lost link. A message matching none is
         * returned unchanged, and an empty message stays empty.
         */
        private String localizeStatusMessage(String raw) {
            if (raw.isEmpty()) return raw;
            String key = normalizeStatusMessageKey(raw);
            if (matchesStatusMessage(key, "机器人已激活", "whatsapp连接正常")
                    || matchesStatusMessage(key, "机器人已激活", "whatsapp已连接")) {
                return ModuleStrings.get(activity, R.string.ai_chat_status_msg_active_wa_ok);
            }
            if (key.contains("机器人已暂停") || key.contains("机器人已停用")) {
                return ModuleStrings.get(activity, R.string.ai_chat_status_msg_paused);
            }
            if (matchesStatusMessage(key, "机器人已激活", "whatsapp未连接")
                    || matchesStatusMessage(key, "机器人已激活", "whatsapp断开")) {
                return ModuleStrings.get(activity, R.string.ai_chat_status_msg_active_wa_disconnected);
            }
            return raw;
        }

        /**
         * Lowercases with Locale.ROOT, turns the full-width comma into an ASCII comma and removes
         * ordinary spaces, so differences in spacing and case in the server text do not defeat
         * matching.
         */
        private static String normalizeStatusMessageKey(String raw) {
            return raw.toLowerCase(Locale.ROOT)
                    .replace('，', ',')
                    .replace(" ", "");
        }

        /**
         * Both parts are normalized the same way as the message and must each appear somewhere in
         * it, in either order.
         */
        private static boolean matchesStatusMessage(String normalized, String part1, String part2) {
            String a = part1.toLowerCase(Locale.ROOT).replace(" ", "");
            String b = part2.toLowerCase(Locale.ROOT).replace(" ", "");
            return normalized.contains(a) && normalized.contains(b);
        }

        /**
         * Covers the same state set as the chip styling. Null and unrecognized states map to the
         * unknown label.
         */
        private String waStatusLabel(String status) {
            if (status == null) return ModuleStrings.get(activity, R.string.ai_chat_wa_unknown);
            switch (status.toLowerCase()) {
                case "connected":
                    return ModuleStrings.get(activity, R.string.ai_chat_wa_connected);
                case "connecting":
                    return ModuleStrings.get(activity, R.string.ai_chat_wa_connecting);
                case "auth_failed":
                    return ModuleStrings.get(activity, R.string.ai_chat_wa_auth_failed);
                case "disconnected":
                    return ModuleStrings.get(activity, R.string.ai_chat_wa_disconnected);
                default:
                    return ModuleStrings.get(activity, R.string.ai_chat_wa_unknown);
            }
        }

        /**
         * Exact match ignoring case, so states such as connecting count as not connected.
         */
        private static boolean isWaConnected(String status) {
            return status != null && "connected".equalsIgnoreCase(status);
        }

        /**
         * Sets the hint to the relogin text when the WA response flags needsRelogin, then shows
         * either the QR image or the empty message. The image view becomes visible before the
         * bitmap arrives, so a remote image starts as a blank white square until its download
         * finishes.
         */
        private void applyQrBlock(JSONObject qr, JSONObject waStatus) {
            boolean need = needsRelogin(waStatus);
            tvQrHintTop.setText(need
                    ? ModuleStrings.get(activity, R.string.ai_chat_qr_need_relogin)
                    : ModuleStrings.get(activity, R.string.ai_chat_qr_ok));

            String qrImage = qr.optString("qrImage", "").trim();
            if (!qrImage.isEmpty()) {
                tvQrEmpty.setVisibility(View.GONE);
                ivQr.setVisibility(View.VISIBLE);
                loadQrImage(qrImage);
            } else {
                ivQr.setVisibility(View.GONE);
                ivQr.setImageDrawable(null);
                tvQrEmpty.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The flag is honored either under whatsappStatus or at the top level; a missing flag
         * counts as false.
         */
        private static boolean needsRelogin(JSONObject waStatus) {
            JSONObject nested = waStatus.optJSONObject("whatsappStatus");
            if (nested != null && nested.optBoolean("needsRelogin", false)) return true;
            return waStatus.optBoolean("needsRelogin", false);
        }

        /**
         * Handles two image forms. A data URI, detected case-insensitively, is Base64-decoded from
         * the text after the first comma, on the main thread; if there is no comma past index 0,
         * the current image is left in place. Any other string is resolved against the server by
         * the client and downloaded on the executor, and the image is cleared on any error.
         */
        private void loadQrImage(String imageStr) {
            if (imageStr.regionMatches(true, 0, "data:", 0, 5)) {
                int comma = imageStr.indexOf(',');
                if (comma > 0) {
                    try {
                        // BitmapFactory returns null for bytes it cannot decode, which clears the
                        // view rather than throwing.
                        byte[] bytes = Base64.decode(imageStr.substring(comma + 1), Base64.DEFAULT);
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        ivQr.setImageBitmap(bmp);
                    } catch (Exception e) {
                        ivQr.setImageDrawable(null);
                    }
                }
                return;
            }
            AiChatClient c = client;
            if (c == null) return;
            String url = c.resolveAssetUrl(imageStr);
            ioExecutor.execute(() -> {
                try {
                    Request req = new Request.Builder().url(url).get().build();
                    try (Response resp = imageHttp.newCall(req).execute()) {
                        // A null body returns without touching the view, so the previous QR stays
                        // visible.
                        if (resp.body() == null) return;
                        Bitmap bmp = BitmapFactory.decodeStream(resp.body().byteStream());
                        mainHandler.post(() -> ivQr.setImageBitmap(bmp));
                    }
                } catch (Exception e) {
                    mainHandler.post(() -> ivQr.setImageDrawable(null));
                }
            });
        }

        /**
         * A missing schedule object behaves like an empty one: the checkbox is unchecked and both
         * time fields are empty.
         */
        private void applySchedule(JSONObject settings) {
            JSONObject schedule = settings.optJSONObject("schedule");
            if (schedule == null) schedule = new JSONObject();
            cbSchedule.setChecked(schedule.optBoolean("enabled", false));
            etScheduleActivate.setText(schedule.optString("activateTime", ""));
            etScheduleDeactivate.setText(schedule.optString("deactivateTime", ""));
        }

        /** 下拉项使用自建 TextView，统一字号、颜色与内边距 */
        private ArrayAdapter<String> createProductSpinnerAdapter(java.util.List<String> labels) {
            // The layout id passed here is not inflated for display, because both overridden view
            // methods build their own TextView.
            return new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels) {
                private TextView bindSpinnerItemView(View convertView, ViewGroup parent, boolean dropdown) {
                    // A recycled view is reused only if it is a TextView. Padding, line limit and
                    // style are reset on every bind, so a recycled view never keeps settings from
                    // its previous use.
                    TextView tv = convertView instanceof TextView ? (TextView) convertView
                            : new TextView(parent.getContext());
                    // Dropdown rows allow two lines with larger padding; the closed spinner shows
                    // one ellipsized line.
                    if (dropdown) {
                        int padH = dp(activity, 14);
                        int padV = dp(activity, 12);
                        tv.setPadding(padH, padV, padH, padV);
                        tv.setMaxLines(2);
                    } else {
                        int pad = dp(activity, 10);
                        tv.setPadding(pad, pad, pad, pad);
                        tv.setMaxLines(1);
                    }
                    tv.setTextColor(0xFF343A40);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setLetterSpacing(0);
                    tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    tv.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    return tv;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView tv = bindSpinnerItemView(convertView, parent, false);
                    tv.setText(getItem(position));
                    return tv;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView tv = bindSpinnerItemView(convertView, parent, true);
                    tv.setText(getItem(position));
                    return tv;
                }
            };
        }

        /**
         * Rebuilds the product list, the spinner and the asset strip from fresh data. Products
         * without an id are skipped. Each label is the name plus the asset count in parentheses,
         * so a product named Shoes with 3 assets becomes Shoes (3). The previous selection is
         * restored by id, with the placeholder as fallback when the product is gone;
         * selectedProductId itself is not changed here.
         */
        private void applyProductsAndAssets(JSONObject productsRoot, JSONObject productDetail) {
            products.clear();
            JSONArray arr = productsRoot.optJSONArray("products");
            if (arr == null) arr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "").trim();
                String name = o.optString("name", "").trim();
                if (id.isEmpty()) continue;
                // When assetsCount is missing or zero but an assets array is present, the array's
                // length is used instead. For example, assetsCount 0 with a 2-item array gives 2.
                int count = o.optInt("assetsCount", 0);
                JSONArray assets = o.optJSONArray("assets");
                if (assets != null && count == 0) count = assets.length();
                products.add(new ProductRow(id, name, count));
            }

            java.util.List<String> labels = new ArrayList<>();
            labels.add(ModuleStrings.get(activity, R.string.ai_chat_select_product));
            for (ProductRow p : products) {
                labels.add(p.name + " (" + p.assetsCount + ")");
            }

            // A new adapter is set on every load, so the spinner's items match the products list
            // one to one after the placeholder.
            suppressSpinner = true;
            spinnerProducts.setAdapter(createProductSpinnerAdapter(labels));
            int idx = -1;
            if (selectedProductId != null) {
                for (int i = 0; i < products.size(); i++) {
                    if (selectedProductId.equals(products.get(i).id)) {
                        idx = i;
                        break;
                    }
                }
            }
            // For example, selectedProductId b with products [a, b] gives idx 1 and spinner
            // position 2; an unknown id gives idx -1 and position 0.
            spinnerProducts.setSelection(idx >= 0 ? idx + 1 : 0);
            suppressSpinner = false;

            // Assets come only from the detail response's product.assets. A null detail or a
            // missing array leaves the strip empty.
            java.util.List<JSONObject> assetList = new ArrayList<>();
            if (productDetail != null) {
                JSONObject product = productDetail.optJSONObject("product");
                if (product != null) {
                    JSONArray assets = product.optJSONArray("assets");
                    if (assets != null) {
                        for (int i = 0; i < assets.length(); i++) {
                            JSONObject a = assets.optJSONObject(i);
                            if (a != null) assetList.add(a);
                        }
                    }
                }
            }
            renderAssets(assetList);
            syncProductButtons();
        }

        /**
         * Replaces the strip with one column per asset: an 88dp thumbnail above a delete button.
         * Videos get a static play icon instead of a download; other types load a thumbnail on the
         * executor. Without a client the strip stays empty, with the no-assets text already
         * hidden.
         */
        private void renderAssets(java.util.List<JSONObject> assets) {
            llAssets.removeAllViews();
            if (assets.isEmpty()) {
                tvNoAssets.setVisibility(View.VISIBLE);
                return;
            }
            tvNoAssets.setVisibility(View.GONE);
            AiChatClient c = client;
            if (c == null) return;
            int size = dp(activity, 88);
            for (JSONObject a : assets) {
                String assetId = a.optString("id", "");
                String mime = a.optString("mime", "").toLowerCase();
                String url = c.resolveAssetUrl(a.optString("url", ""));

                LinearLayout col = new LinearLayout(activity);
                col.setOrientation(LinearLayout.VERTICAL);
                col.setGravity(Gravity.CENTER_HORIZONTAL);
                int pad = dp(activity, 8);
                col.setPadding(pad, 0, pad, 0);

                ImageView iv = new ImageView(activity);
                iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The MIME type was lowercased, so VIDEO/MP4 also counts as video. An empty MIME
                // type falls into the image branch.
                if (mime.startsWith("video")) {
                    iv.setImageResource(android.R.drawable.ic_media_play);
                    iv.setBackgroundColor(0xFFFAFBFC);
                } else {
                    // Each thumbnail is its own executor task, queued behind whatever else is
                    // pending on the single thread.
                    ioExecutor.execute(() -> loadThumb(url, iv));
                }

                TextView del = aiDeleteAssetBtn(ModuleStrings.get(activity, R.string.ai_chat_delete_asset));
                del.setOnClickListener(v -> runDeleteAsset(assetId));

                col.addView(iv);
                col.addView(del);
                llAssets.addView(col);
            }
        }

        /**
         * Runs on the executor. Errors and empty bodies leave the view without an image. The
         * decoded bitmap, which may be null for undecodable data, is posted to the main thread.
         */
        private void loadThumb(String url, ImageView iv) {
            try {
                Request req = new Request.Builder().url(url).get().build();
                try (Response resp = imageHttp.newCall(req).execute()) {
                    if (resp.body() == null) return;
                    Bitmap bmp = BitmapFactory.decodeStream(resp.body().byteStream());
                    mainHandler.post(() -> iv.setImageBitmap(bmp));
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Upload needs a selected product and no upload in progress; delete needs only a
         * selection.
         */
        private void syncProductButtons() {
            boolean has = selectedProductId != null && !selectedProductId.isEmpty();
            setEnabled(btnUpload, has && !uploading);
            setEnabled(btnDeleteProduct, has);
        }

        /**
         * An empty or whitespace-only custom prompt shows the bundled default and marks the editor
         * as a sample. The delay field shows aiReplyDelaySeconds, or 0 when it is absent.
         */
        private void applyPromptAndDelay(JSONObject settings) {
            String saved = settings.optString("customPrompt", "").trim();
            String display = saved.isEmpty() ? rawDefaultPrompt : saved;
            etPrompt.setText(display);
            updatePromptDesc(saved.isEmpty());
            etDelay.setText(String.valueOf(settings.optInt("aiReplyDelaySeconds", 0)));
        }

        /**
         * Appends the default-template hint to the description and switches the editor background
         * between the sample and normal styles. Import template calls it with true even when the
         * server already has a saved prompt, and the next load recomputes it.
         */
        private void updatePromptDesc(boolean isDefaultTemplate) {
            String base = ModuleStrings.get(activity, R.string.ai_chat_prompt_desc);
            String hint = isDefaultTemplate
                    ? ModuleStrings.get(activity, R.string.ai_chat_default_prompt_hint) : "";
            tvPromptDesc.setText(hint.isEmpty() ? base : base + " " + hint);
            etPrompt.setBackground(isDefaultTemplate
                    ? MemberAiChatDrawables.editTextSample(activity)
                    : MemberAiChatDrawables.editText(activity));
        }

        // --- Actions
        private void runActionActivate() {
            // Ignored when the bot is already active or another action is running. The busy flag
            // and the new label are set before the request is queued, so a second tap cannot queue
            // a duplicate.
            AiChatClient c = client;
            if (c == null || lastStatusActive || actionBusy) return;
            actionBusy = true;
            syncActionButtons();
            btnActivate.setText(ModuleStrings.get(activity, R.string.ai_chat_activating));
            ioExecutor.execute(() -> runAction(() -> c.post("/activate")));
        }

        /**
         * Mirror of activate, allowed only while the bot is active. It shares actionBusy with
         * activate, so the two never run together.
         */
        private void runActionPause() {
            AiChatClient c = client;
            if (c == null || !lastStatusActive || actionBusy) return;
            actionBusy = true;
            syncActionButtons();
            btnPause.setText(ModuleStrings.get(activity, R.string.ai_chat_pausing));
            ioExecutor.execute(() -> runAction(() -> c.post("/pause")));
        }

        /**
         * Runs on the executor. Success and failure both clear actionBusy and restore both labels
         * on the main thread. Success also shows the saved toast and reloads everything, so the
         * new isActive state enables the correct button.
         */
        private void runAction(IoRunnable action) {
            try {
                action.run();
                mainHandler.post(() -> {
                    actionBusy = false;
                    btnActivate.setText(ModuleStrings.get(activity, R.string.ai_chat_activate));
                    btnPause.setText(ModuleStrings.get(activity, R.string.ai_chat_pause));
                    syncActionButtons();
                    toast(ModuleStrings.get(activity, R.string.ai_chat_saved), false);
                    loadFull(false);
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    actionBusy = false;
                    btnActivate.setText(ModuleStrings.get(activity, R.string.ai_chat_activate));
                    btnPause.setText(ModuleStrings.get(activity, R.string.ai_chat_pause));
                    syncActionButtons();
                    toast(ModuleStrings.get(activity, R.string.ai_chat_failed) + ": "
                            + (e.getMessage() != null ? e.getMessage() : ""), true);
                });
            }
        }

        /**
         * Disables the relogin button during the request, and the finally block restores it
         * whether the request succeeded or threw. Relogin does not use actionBusy, so it can be
         * queued while an activate or pause is still pending.
         */
        private void runActionRelogin() {
            AiChatClient c = client;
            if (c == null) return;
            setEnabled(btnRelogin, false);
            btnRelogin.setText(ModuleStrings.get(activity, R.string.ai_chat_relogining));
            ioExecutor.execute(() -> {
                try {
                    c.post("/relogin");
                    mainHandler.post(() -> {
                        toast(ModuleStrings.get(activity, R.string.ai_chat_saved), false);
                        loadFull(false);
                    });
                } catch (Exception e) {
                    mainHandler.post(() -> toast(
                            ModuleStrings.get(activity, R.string.ai_chat_failed) + ": "
                                    + (e.getMessage() != null ? e.getMessage() : ""), true));
                } finally {
                    mainHandler.post(() -> {
                        setEnabled(btnRelogin, true);
                        btnRelogin.setText(ModuleStrings.get(activity, R.string.ai_chat_relogin));
                    });
                }
            });
        }

        /**
         * When idle, exactly one of Activate and Pause is enabled; while an action is busy,
         * neither is.
         */
        private void syncActionButtons() {
            setEnabled(btnActivate, !lastStatusActive && !actionBusy);
            setEnabled(btnPause, lastStatusActive && !actionBusy);
        }

        /**
         * Builds {schedule: {enabled, activateTime, deactivateTime}} from the current inputs on
         * the main thread, then sends it through saveSettings. The times go out as trimmed text
         * with no format check here. The catch restores the button if building the JSON throws.
         */
        private void runSaveSchedule() {
            AiChatClient c = client;
            if (c == null) return;
            setEnabled(btnSaveSchedule, false);
            btnSaveSchedule.setText(ModuleStrings.get(activity, R.string.ai_chat_saving_schedule));
            JSONObject schedule = new JSONObject();
            try {
                schedule.put("enabled", cbSchedule.isChecked());
                schedule.put("activateTime", text(etScheduleActivate));
                schedule.put("deactivateTime", text(etScheduleDeactivate));
                JSONObject body = new JSONObject().put("schedule", schedule);
                ioExecutor.execute(() -> saveSettings(body, btnSaveSchedule,
                        ModuleStrings.get(activity, R.string.ai_chat_save_schedule),
                        ModuleStrings.get(activity, R.string.ai_chat_schedule_saved)));
            } catch (Exception e) {
                setEnabled(btnSaveSchedule, true);
                btnSaveSchedule.setText(ModuleStrings.get(activity, R.string.ai_chat_save_schedule));
            }
        }

        /**
         * Sends the trimmed editor text as customPrompt. An empty editor sends an empty string,
         * which the next load displays as the default template.
         */
        private void runSavePrompt() {
            AiChatClient c = client;
            if (c == null) return;
            setEnabled(btnSavePrompt, false);
            btnSavePrompt.setText(ModuleStrings.get(activity, R.string.ai_chat_saving_prompt));
            try {
                JSONObject body = new JSONObject().put("customPrompt", text(etPrompt));
                ioExecutor.execute(() -> saveSettings(body, btnSavePrompt,
                        ModuleStrings.get(activity, R.string.ai_chat_save_prompt), null));
            } catch (Exception e) {
                restoreBtn(btnSavePrompt, ModuleStrings.get(activity, R.string.ai_chat_save_prompt));
            }
        }

        /**
         * Parses the delay leniently: empty, non-numeric or out-of-int-range text becomes 0, and
         * negatives are clamped to 0. For example, 15 sends 15, while -3 and abc both send 0.
         */
        private void runSaveDelay() {
            AiChatClient c = client;
            if (c == null) return;
            setEnabled(btnSaveDelay, false);
            btnSaveDelay.setText(ModuleStrings.get(activity, R.string.ai_chat_saving_delay));
            try {
                String raw = text(etDelay);
                int n = 0;
                if (!raw.isEmpty()) {
                    try {
                        n = Integer.parseInt(raw);
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (n < 0) n = 0;
                JSONObject body = new JSONObject().put("aiReplyDelaySeconds", n);
                ioExecutor.execute(() -> saveSettings(body, btnSaveDelay,
                        ModuleStrings.get(activity, R.string.ai_chat_save_delay), null));
            } catch (Exception e) {
                restoreBtn(btnSaveDelay, ModuleStrings.get(activity, R.string.ai_chat_save_delay));
            }
        }

        /**
         * Runs on the executor and PUTs the body the caller built, which holds only that card's
         * keys. On success it shows successMsg, or the generic saved text when that is null,
         * starts a quiet reload and restores the button. On failure it shows the error and
         * restores the button.
         */
        private void saveSettings(JSONObject body, TextView btn, String restoreLabel, String successMsg) {
            AiChatClient c = client;
            if (c == null) return;
            try {
                c.put("/api/settings", body);
                mainHandler.post(() -> {
                    toast(successMsg != null ? successMsg
                            : ModuleStrings.get(activity, R.string.ai_chat_saved), false);
                    loadFull(false);
                    restoreBtn(btn, restoreLabel);
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    toast(ModuleStrings.get(activity, R.string.ai_chat_failed) + ": "
                            + (e.getMessage() != null ? e.getMessage() : ""), true);
                    restoreBtn(btn, restoreLabel);
                });
            }
        }

        /**
         * Returns silently on an empty name. When the response carries product.id, that id becomes
         * the selection before the reload, so the new product is preselected and its detail is
         * fetched. The create button is disabled during the request and re-enabled on both paths.
         */
        private void runCreateProduct() {
            AiChatClient c = client;
            if (c == null) return;
            String name = text(etNewProduct);
            if (name.isEmpty()) return;
            setEnabled(btnCreateProduct, false);
            ioExecutor.execute(() -> {
                try {
                    JSONObject resp = c.post("/api/products", new JSONObject().put("name", name));
                    JSONObject product = resp.optJSONObject("product");
                    if (product != null) {
                        String newId = product.optString("id", "").trim();
                        if (!newId.isEmpty()) selectedProductId = newId;
                    }
                    mainHandler.post(() -> {
                        etNewProduct.setText("");
                        toast(ModuleStrings.get(activity, R.string.ai_chat_saved), false);
                        loadFull(false);
                        setEnabled(btnCreateProduct, true);
                    });
                } catch (Exception e) {
                    mainHandler.post(() -> {
                        toast(ModuleStrings.get(activity, R.string.ai_chat_failed) + ": "
                                + (e.getMessage() != null ? e.getMessage() : ""), true);
                        setEnabled(btnCreateProduct, true);
                    });
                }
            });
        }

        /**
         * Asks for confirmation first. The product id is captured before the dialog, so the
         * request targets the product selected at tap time. After a successful delete the
         * selection is cleared, so the reload puts the spinner back on the placeholder.
         */
        private void runDeleteProduct() {
            String pid = selectedProductId;
            if (pid == null || client == null) return;
            new AlertDialog.Builder(activity)
                    .setMessage(ModuleStrings.get(activity, R.string.ai_chat_confirm_delete_product))
                    .setPositiveButton(android.R.string.ok, (d, w) ->
                            ioExecutor.execute(() -> {
                                try {
                                    client.delete("/api/products/" + pid);
                                    selectedProductId = null;
                                    mainHandler.post(() -> {
                                        toast(ModuleStrings.get(activity, R.string.ai_chat_saved), false);
                                        loadFull(false);
                                    });
                                } catch (Exception e) {
                                    mainHandler.post(() -> toast(
                                            ModuleStrings.get(activity, R.string.ai_chat_failed) + ": "
                                                    + (e.getMessage() != null ? e.getMessage() : ""), true));
                                }
                            }))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * Deletes one asset of the current product without confirmation, then reloads so both the
         * strip and the count in the spinner label update.
         */
        private void runDeleteAsset(String assetId) {
            String pid = selectedProductId;
            AiChatClient c = client;
            if (pid == null || c == null) return;
            ioExecutor.execute(() -> {
                try {
                    c.delete("/api/products/" + pid + "/assets/" + assetId);
                    mainHandler.post(() -> {
                        toast(ModuleStrings.get(activity, R.string.ai_chat_saved), false);
                        loadFull(false);
                    });
                } catch (Exception e) {
                    mainHandler.post(() -> toast(
                            ModuleStrings.get(activity, R.string.ai_chat_failed) + ": "
                                    + (e.getMessage() != null ? e.getMessage() : ""), true));
                }
            });
        }

        /**
         * Opens the system content picker for any openable file type with multi-select allowed,
         * and registers this controller so the hook delivers the result here. The chosen files
         * arrive later through onActivityResult.
         */
        private void requestPickAssets() {
            if (uploading) return;
            activePickController = this;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, REQUEST_PICK_ASSETS);
        }

        /**
         * Checks sizes before uploading: a single file over the limit aborts the whole batch.
         * Files whose size cannot be read, or whose descriptor cannot be opened, are not rejected
         * here and go on to the upload. All URIs are sent in one call. Afterwards the button label
         * is restored, and syncProductButtons decides whether the button is enabled.
         */
        private void handleUpload(List<Uri> uris) {
            String pid = selectedProductId;
            AiChatClient c = client;
            if (pid == null || pid.isEmpty() || c == null) {
                toast(ModuleStrings.get(activity, R.string.ai_chat_select_product) + " — "
                        + ModuleStrings.get(activity, R.string.ai_chat_upload_assets), true);
                return;
            }
            // 单个文件上限 28 MB
            for (Uri u : uris) {
                try {
                    ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(u, "r");
                    if (pfd != null) {
                        try {
                            // 29360128 is 28 × 1024 × 1024 bytes. getStatSize reports -1 when the
                            // size is unknown, which passes this check.
                            if (pfd.getStatSize() > 29360128L) {
                                toast(ModuleStrings.get(activity, R.string.ai_chat_upload_too_large), true);
                                return;
                            }
                        } finally {
                            pfd.close();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // Set on the main thread before the task is queued, so requestPickAssets refuses
            // another pick until the finally block clears it.
            uploading = true;
            setEnabled(btnUpload, false);
            btnUpload.setText(ModuleStrings.get(activity, R.string.ai_chat_uploading));
            ioExecutor.execute(() -> {
                try {
                    c.uploadProductAssets(activity, pid, uris);
                    mainHandler.post(() -> {
                        toast(ModuleStrings.get(activity, R.string.ai_chat_saved), false);
                        loadFull(false);
                    });
                } catch (Exception e) {
                    mainHandler.post(() -> toast(
                            ModuleStrings.get(activity, R.string.ai_chat_failed) + ": "
                                    + (e.getMessage() != null ? e.getMessage() : ""), true));
                } finally {
                    uploading = false;
                    mainHandler.post(() -> {
                        btnUpload.setText(ModuleStrings.get(activity, R.string.ai_chat_upload_assets));
                        syncProductButtons();
                    });
                }
            });
        }

        /**
         * Shows msg in the inline banner for 2800 ms, with green text for success and red for
         * errors. Cancelling the pending hide first gives each new message its full display time.
         * Errors additionally raise a short system Toast.
         */
        private void toast(String msg, boolean isError) {
            tvToast.setText(msg);
            tvToast.setBackground(MemberAiChatDrawables.toast(isError, activity));
            tvToast.setTextColor(isError ? 0xFFC92A2A : 0xFF2B8A3E);
            tvToast.setVisibility(View.VISIBLE);
            tvToast.removeCallbacks(hideToastRunnable);
            tvToast.postDelayed(hideToastRunnable, 2800);
            if (isError) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Assigned in the constructor. A single instance is needed for removeCallbacks to cancel
         * the earlier hide.
         */
        private final Runnable hideToastRunnable;

        /**
         * Lets action lambdas such as c.post("/activate") throw IOException into runAction's
         * catch.
         */
        public interface IoRunnable {
            void run() throws IOException;
        }

        /**
         * Disabled controls are also faded to 45% opacity, because these TextView buttons use
         * plain GradientDrawable backgrounds with no disabled state.
         */
        private static void setEnabled(TextView tv, boolean enabled) {
            tv.setEnabled(enabled);
            tv.setAlpha(enabled ? 1f : 0.45f);
        }

        /**
         * Re-enables a button that a save handler disabled and puts back its idle label.
         */
        private static void restoreBtn(TextView btn, String label) {
            setEnabled(btn, true);
            btn.setText(label);
        }

        /**
         * Returns the trimmed text, or an empty string when the editable is null.
         */
        private static String text(EditText et) {
            return et.getText() != null ? et.getText().toString().trim() : "";
        }

        // --- Card builders ---

        private LinearLayout aiCard() {
            // Cards default to a 16dp bottom margin.
            return aiCard(16);
        }

        /**
         * The card's background and bottom margin are applied by
         * MemberAiChatDrawables.applyCardShell.
         */
        private LinearLayout aiCard(int bottomMarginDp) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            MemberAiChatDrawables.applyCardShell(card, activity, bottomMarginDp);
            return card;
        }

        /**
         * Card heading with padding at the card edge; aiH3Inline is the unpadded form for
         * containers that already pad.
         */
        private TextView aiH3(String text) {
            TextView tv = aiH3Inline(text);
            int ph = dp(activity, 16);
            tv.setPadding(ph, dp(activity, 14), ph, 0);
            return tv;
        }

        private TextView aiH3Inline(String text) {
            TextView tv = new TextView(activity);
            tv.setText(text);
            tv.setTextColor(0xFF343A40);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setLetterSpacing(0.01f);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return tv;
        }

        private TextView aiBody(String text) {
            TextView tv = new TextView(activity);
            tv.setText(text);
            tv.setTextColor(0xFF868E96);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setLineSpacing(dp(activity, 2), 1f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            return tv;
        }

        /**
         * Adds an 8dp top margin to the params that aiBody created.
         */
        private TextView fieldLabel(String text) {
            TextView tv = aiBody(text);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            lp.topMargin = dp(activity, 8);
            return tv;
        }

        /**
         * Builds a label/value row. With wrapValueAtEnd, the value keeps its own width inside an
         * end-aligned slot, so a background on the value, such as the chip or code tag, fits
         * tightly around its text. Otherwise the value fills the remaining width and right-aligns
         * its text.
         */
        private LinearLayout kvRow(String label, TextView value, boolean wrapValueAtEnd) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(MemberAiChatDrawables.kvRow(activity));
            int p = dp(activity, 10);
            row.setPadding(p, dp(activity, 8), p, dp(activity, 8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(activity, 10);
            row.setLayoutParams(lp);

            TextView lbl = aiKvLabel(label);
            row.addView(lbl);
            if (wrapValueAtEnd) {
                FrameLayout slot = new FrameLayout(activity);
                slot.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                FrameLayout.LayoutParams valueLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.END);
                value.setLayoutParams(valueLp);
                slot.addView(value);
                row.addView(slot);
            } else {
                value.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                value.setGravity(Gravity.END);
                row.addView(value);
            }
            return row;
        }

        private TextView aiKvLabel(String text) {
            TextView tv = new TextView(activity);
            tv.setText(text);
            tv.setTextColor(0xFF868E96);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            return tv;
        }

        private TextView aiKvValue() {
            TextView tv = new TextView(activity);
            tv.setTextColor(0xFF343A40);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            return tv;
        }

        /**
         * Monospace tag for the server URL, capped at three lines with an ellipsis for long
         * values.
         */
        private TextView aiCodeTag() {
            TextView tv = aiKvValue();
            tv.setTypeface(Typeface.MONOSPACE);
            tv.setBackground(MemberAiChatDrawables.codeTag(activity));
            int p = dp(activity, 6);
            tv.setPadding(p, dp(activity, 2), p, dp(activity, 2));
            tv.setTextColor(0xFF1864AB);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setMaxLines(3);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            return tv;
        }

        private EditText aiEdit(String hint) {
            EditText et = new EditText(activity);
            et.setHint(hint);
            et.setTextColor(0xFF343A40);
            et.setHintTextColor(0xFF868E96);
            et.setBackground(MemberAiChatDrawables.editText(activity));
            int p = dp(activity, 10);
            et.setPadding(p, p, p, p);
            et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            et.setMinHeight(dp(activity, 40));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(activity, 6);
            et.setLayoutParams(lp);
            return et;
        }

        /**
         * Multi-line prompt editor: at least 8 lines and 180dp tall, with text anchored top-start.
         * buildPromptCard sets its layout params.
         */
        private EditText aiPromptEdit() {
            EditText et = new EditText(activity);
            et.setTextColor(0xFF343A40);
            et.setHintTextColor(0xFF868E96);
            et.setBackground(MemberAiChatDrawables.editText(activity));
            et.setGravity(Gravity.TOP | Gravity.START);
            et.setMinLines(8);
            et.setMinHeight(dp(activity, 180));
            int ph = dp(activity, 12);
            int pv = dp(activity, 10);
            et.setPadding(ph, pv, ph, pv);
            et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            et.setLineSpacing(0f, 1.55f);
            return et;
        }

        /**
         * Primary buttons are filled with no outline; the secondary, danger and delete-asset
         * variants are white with a 1dp outline.
         */
        private TextView aiPrimaryBtn(String text) {
            return styledBtn(text, 0xFF1C7ED6, 0xFFFFFFFF, true);
        }

        private TextView aiSecondaryBtn(String text) {
            return styledBtn(text, 0xFFFFFFFF, 0xFF343A40, false);
        }

        private TextView aiDangerBtn(String text) {
            return styledBtn(text, 0xFFFFFFFF, 0xFFC92A2A, false, 0xFFFFC9C9);
        }

        /**
         * Has no background drawable, so the alpha fade from setEnabled is its only disabled cue.
         */
        private TextView aiGhostBtn(String text) {
            TextView tv = new TextView(activity);
            tv.setText(text);
            tv.setTextColor(0xFF868E96);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tv.setGravity(Gravity.CENTER);
            int p = dp(activity, 10);
            tv.setPadding(p, p, p, p);
            tv.setMinHeight(dp(activity, 40));
            tv.setClickable(true);
            tv.setFocusable(true);
            return tv;
        }

        /**
         * Compact danger-styled button sized for the 88dp asset columns, with a 4dp gap above it.
         */
        private TextView aiDeleteAssetBtn(String text) {
            TextView tv = styledBtn(text, 0xFFFFFFFF, 0xFFC92A2A, false, 0xFFFFC9C9);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            int ph = dp(activity, 8);
            tv.setPadding(ph, dp(activity, 6), ph, dp(activity, 6));
            tv.setMinHeight(dp(activity, 36));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(activity, 4);
            tv.setLayoutParams(lp);
            return tv;
        }

        /**
         * Supplies the default outline color; the outline is drawn only when filled is false.
         */
        private TextView styledBtn(String text, int bgColor, int textColor, boolean filled) {
            return styledBtn(text, bgColor, textColor, filled, 0xFFCED4DA);
        }

        private TextView styledBtn(String text, int bgColor, int textColor, boolean filled, int strokeColor) {
            TextView tv = new TextView(activity);
            tv.setText(text);
            tv.setTextColor(textColor);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tv.setGravity(Gravity.CENTER);
            int p = dp(activity, 14);
            tv.setPadding(p, dp(activity, 10), p, dp(activity, 10));
            tv.setMinHeight(dp(activity, 40));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(bgColor);
            bg.setCornerRadius(dp(activity, 8));
            if (!filled) {
                bg.setStroke(dp(activity, 1), strokeColor);
            }
            tv.setBackground(bg);
            tv.setClickable(true);
            tv.setFocusable(true);
            return tv;
        }

        /**
         * One-pixel-tall separator between a card's body and its footer.
         */
        private View footDivider() {
            View v = new View(activity);
            v.setBackgroundColor(0xFFF1F3F5);
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1)));
            return v;
        }

        /**
         * Horizontal footer strip; the footer drawable and layout params come from
         * MemberAiChatDrawables.
         */
        private LinearLayout footRow() {
            LinearLayout foot = new LinearLayout(activity);
            foot.setOrientation(LinearLayout.HORIZONTAL);
            foot.setBackground(MemberAiChatDrawables.cardFooter(activity));
            foot.setLayoutParams(MemberAiChatDrawables.cardFooterLayoutParams(activity));
            int p = dp(activity, 16);
            foot.setPadding(p, dp(activity, 12), p, dp(activity, 12));
            return foot;
        }

        // --- Status card
        private View buildStatusCard() {
            // Holds four key/value rows (server, bot state, WA chip, next activation), an optional
            // message line and a footer with equal-width Activate and Pause buttons. The bot state
            // row reuses the card title string as its label.
            LinearLayout card = aiCard();
            card.addView(aiH3(ModuleStrings.get(activity, R.string.ai_chat_status_title)));
            LinearLayout inner = new LinearLayout(activity);
            inner.setOrientation(LinearLayout.VERTICAL);
            int p = dp(activity, 16);
            inner.setPadding(p, dp(activity, 12), p, dp(activity, 12));

            tvKvServerValue = aiCodeTag();
            inner.addView(kvRow(ModuleStrings.get(activity, R.string.ai_chat_server_label), tvKvServerValue, true));
            tvKvBotValue = aiKvValue();
            inner.addView(kvRow(ModuleStrings.get(activity, R.string.ai_chat_status_title), tvKvBotValue, false));
            tvKvWaChip = new TextView(activity);
            inner.addView(kvRow(ModuleStrings.get(activity, R.string.ai_chat_whatsapp_label), tvKvWaChip, true));
            tvKvNextValue = aiKvValue();
            inner.addView(kvRow(ModuleStrings.get(activity, R.string.ai_chat_next_activation), tvKvNextValue, false));

            tvStatusMessage = aiBody("");
            tvStatusMessage.setVisibility(View.GONE);
            inner.addView(tvStatusMessage);
            card.addView(inner);
            card.addView(footDivider());

            LinearLayout foot = footRow();
            btnActivate = aiPrimaryBtn(ModuleStrings.get(activity, R.string.ai_chat_activate));
            btnPause = aiSecondaryBtn(ModuleStrings.get(activity, R.string.ai_chat_pause));
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp1.setMarginEnd(dp(activity, 8));
            btnActivate.setLayoutParams(lp1);
            btnPause.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            foot.addView(btnActivate);
            foot.addView(btnPause);
            card.addView(foot);
            return card;
        }

        // --- QR card
        private View buildQrCard() {
            // The QR image and the empty text share one FrameLayout and are toggled by
            // applyQrBlock. The QR view is a fixed 200dp square on white, scaled to fit.
            LinearLayout card = aiCard();
            card.addView(aiH3(ModuleStrings.get(activity, R.string.ai_chat_qr_title)));
            LinearLayout inner = new LinearLayout(activity);
            inner.setOrientation(LinearLayout.VERTICAL);
            int p = dp(activity, 16);
            inner.setPadding(p, dp(activity, 12), p, dp(activity, 12));

            tvQrHintTop = aiBody("");
            inner.addView(tvQrHintTop);
            TextView hint = aiBody(ModuleStrings.get(activity, R.string.ai_chat_qr_hint));
            hint.setPadding(0, dp(activity, 4), 0, 0);
            inner.addView(hint);

            FrameLayout qrWrap = new FrameLayout(activity);
            qrWrap.setBackground(MemberAiChatDrawables.qrWrap(activity));
            int wrapPad = dp(activity, 16);
            qrWrap.setPadding(wrapPad, wrapPad, wrapPad, wrapPad);
            LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapLp.topMargin = dp(activity, 12);
            qrWrap.setLayoutParams(wrapLp);

            tvQrEmpty = aiBody(ModuleStrings.get(activity, R.string.ai_chat_qr_empty));
            tvQrEmpty.setGravity(Gravity.CENTER);
            qrWrap.addView(tvQrEmpty);

            ivQr = new ImageView(activity);
            int qrSize = dp(activity, 200);
            FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(qrSize, qrSize);
            ivLp.gravity = Gravity.CENTER;
            ivQr.setLayoutParams(ivLp);
            ivQr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivQr.setVisibility(View.GONE);
            ivQr.setBackgroundColor(0xFFFFFFFF);
            qrWrap.addView(ivQr);
            inner.addView(qrWrap);
            card.addView(inner);
            card.addView(footDivider());

            LinearLayout foot = footRow();
            btnRefresh = aiSecondaryBtn(ModuleStrings.get(activity, R.string.ai_chat_refresh));
            btnRelogin = aiDangerBtn(ModuleStrings.get(activity, R.string.ai_chat_relogin));
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp1.setMarginEnd(dp(activity, 8));
            btnRefresh.setLayoutParams(lp1);
            btnRelogin.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            foot.addView(btnRefresh);
            foot.addView(btnRelogin);
            card.addView(foot);
            return card;
        }

        // --- Schedule card
        private View buildScheduleCard() {
            // A checkbox and two free-text time fields, saved together by the single footer
            // button.
            LinearLayout card = aiCard();
            card.addView(aiH3(ModuleStrings.get(activity, R.string.ai_chat_schedule_title)));
            LinearLayout inner = new LinearLayout(activity);
            inner.setOrientation(LinearLayout.VERTICAL);
            int p = dp(activity, 16);
            inner.setPadding(p, dp(activity, 12), p, dp(activity, 12));

            cbSchedule = new CheckBox(activity);
            cbSchedule.setText(ModuleStrings.get(activity, R.string.ai_chat_schedule_enable));
            cbSchedule.setTextColor(0xFF343A40);
            cbSchedule.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // 仅锁定复选框本体颜色，不影响相邻元素
            cbSchedule.setButtonTintList(ColorStateList.valueOf(0xFF1C7ED6));
            inner.addView(cbSchedule);

            inner.addView(fieldLabel(ModuleStrings.get(activity, R.string.ai_chat_schedule_activate)));
            etScheduleActivate = aiEdit(ModuleStrings.get(activity, R.string.ai_chat_time_hint));
            inner.addView(etScheduleActivate);

            inner.addView(fieldLabel(ModuleStrings.get(activity, R.string.ai_chat_schedule_deactivate)));
            etScheduleDeactivate = aiEdit(ModuleStrings.get(activity, R.string.ai_chat_time_hint));
            inner.addView(etScheduleDeactivate);
            card.addView(inner);
            card.addView(footDivider());

            LinearLayout foot = footRow();
            foot.setGravity(Gravity.END);
            btnSaveSchedule = aiPrimaryBtn(ModuleStrings.get(activity, R.string.ai_chat_save_schedule));
            foot.addView(btnSaveSchedule);
            card.addView(foot);
            return card;
        }

        // --- Products + Assets card
        private View buildProductsCard() {
            // Unlike the other cards, its heading sits inside the padded inner layout, so it uses
            // aiH3Inline.
            LinearLayout card = aiCard();

            LinearLayout inner = new LinearLayout(activity);
            inner.setOrientation(LinearLayout.VERTICAL);
            int p = dp(activity, 16);
            inner.setPadding(p, dp(activity, 14), p, dp(activity, 16));

            inner.addView(aiH3Inline(ModuleStrings.get(activity, R.string.ai_chat_products_title)));
            inner.addView(aiBody(ModuleStrings.get(activity, R.string.ai_chat_products_desc)));
            TextView tip = aiBody(ModuleStrings.get(activity, R.string.ai_chat_products_video_tip));
            // Linkify together with LinkMovementMethod makes web URLs in the tip tappable.
            Linkify.addLinks(tip, Linkify.WEB_URLS);
            tip.setMovementMethod(LinkMovementMethod.getInstance());
            LinearLayout.LayoutParams tipLp = (LinearLayout.LayoutParams) tip.getLayoutParams();
            tipLp.topMargin = dp(activity, 6);
            inner.addView(tip);

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(activity, 12);
            row.setLayoutParams(rowLp);

            etNewProduct = aiEdit(ModuleStrings.get(activity, R.string.ai_chat_new_product_ph));
            LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            etLp.setMarginEnd(dp(activity, 8));
            etNewProduct.setLayoutParams(etLp);
            row.addView(etNewProduct);

            btnCreateProduct = aiPrimaryBtn(ModuleStrings.get(activity, R.string.ai_chat_create_product));
            row.addView(btnCreateProduct);
            inner.addView(row);

            TextView selectProductLabel = fieldLabel(ModuleStrings.get(activity, R.string.ai_chat_select_product));
            LinearLayout.LayoutParams labelLp = (LinearLayout.LayoutParams) selectProductLabel.getLayoutParams();
            labelLp.topMargin = dp(activity, 14);
            inner.addView(selectProductLabel);

            FrameLayout spinnerWrap = new FrameLayout(activity);
            spinnerWrap.setBackground(MemberAiChatDrawables.spinner(activity));
            int wrapPadH = dp(activity, 4);
            int wrapPadV = dp(activity, 2);
            spinnerWrap.setPadding(wrapPadH, wrapPadV, wrapPadH, wrapPadV);
            LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapLp.topMargin = dp(activity, 6);
            spinnerWrap.setLayoutParams(wrapLp);

            spinnerProducts = new Spinner(activity);
            // The spinner's own background is removed, so only the wrapping FrameLayout's drawable
            // shows.
            spinnerProducts.setBackground(null);
            spinnerProducts.setMinimumHeight(dp(activity, 40));
            GradientDrawable popupBg = new GradientDrawable();
            popupBg.setColor(0xFFFFFFFF);
            popupBg.setCornerRadius(dp(activity, 8));
            spinnerProducts.setPopupBackgroundDrawable(popupBg);
            spinnerProducts.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            spinnerWrap.addView(spinnerProducts);
            inner.addView(spinnerWrap);

            LinearLayout btnRow = new LinearLayout(activity);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams brLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            brLp.topMargin = dp(activity, 10);
            btnRow.setLayoutParams(brLp);

            btnUpload = aiSecondaryBtn(ModuleStrings.get(activity, R.string.ai_chat_upload_assets));
            btnDeleteProduct = aiDangerBtn(ModuleStrings.get(activity, R.string.ai_chat_delete_product));
            LinearLayout.LayoutParams uLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            uLp.setMarginEnd(dp(activity, 8));
            btnUpload.setLayoutParams(uLp);
            btnDeleteProduct.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            btnRow.addView(btnUpload);
            btnRow.addView(btnDeleteProduct);
            inner.addView(btnRow);

            // Assets scroll sideways in one row; tvNoAssets below it is toggled by renderAssets.
            HorizontalScrollView hsv = new HorizontalScrollView(activity);
            hsv.setHorizontalScrollBarEnabled(false);
            hsv.setVerticalScrollBarEnabled(false);
            LinearLayout.LayoutParams hsvLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hsvLp.topMargin = dp(activity, 12);
            hsv.setLayoutParams(hsvLp);
            llAssets = new LinearLayout(activity);
            llAssets.setOrientation(LinearLayout.HORIZONTAL);
            hsv.addView(llAssets);
            inner.addView(hsv);

            tvNoAssets = aiBody(ModuleStrings.get(activity, R.string.ai_chat_no_assets));
            inner.addView(tvNoAssets);

            card.addView(inner);
            return card;
        }

        // --- Prompt + Delay card
        private View buildPromptCard() {
            // Last card in the body, so it uses an 8dp bottom margin instead of 16. The delay bar
            // comes before the prompt description and editor.
            LinearLayout card = aiCard(8);
            card.addView(aiH3(ModuleStrings.get(activity, R.string.ai_chat_prompt_title)));

            // Delay bar
            LinearLayout delayBar = new LinearLayout(activity);
            delayBar.setOrientation(LinearLayout.VERTICAL);
            delayBar.setBackground(MemberAiChatDrawables.delayBar(activity));
            int m = dp(activity, 16);
            delayBar.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
            LinearLayout.LayoutParams dbLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dbLp.setMargins(m, dp(activity, 12), m, 0);
            delayBar.setLayoutParams(dbLp);

            delayBar.addView(fieldLabel(ModuleStrings.get(activity, R.string.ai_chat_delay_label)));
            LinearLayout delayRow = new LinearLayout(activity);
            delayRow.setOrientation(LinearLayout.HORIZONTAL);
            delayRow.setGravity(Gravity.BOTTOM);
            etDelay = aiEdit(ModuleStrings.get(activity, R.string.ai_chat_delay_input_hint));
            // The number input type restricts the keyboard, and runSaveDelay still tolerates any
            // text that reaches it.
            etDelay.setInputType(InputType.TYPE_CLASS_NUMBER);
            LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            dLp.setMarginEnd(dp(activity, 10));
            etDelay.setLayoutParams(dLp);
            delayRow.addView(etDelay);
            btnSaveDelay = aiSecondaryBtn(ModuleStrings.get(activity, R.string.ai_chat_save_delay));
            delayRow.addView(btnSaveDelay);
            delayBar.addView(delayRow);
            delayBar.addView(aiBody(ModuleStrings.get(activity, R.string.ai_chat_delay_hint)));
            card.addView(delayBar);

            tvPromptDesc = aiBody("");
            tvPromptDesc.setLineSpacing(0f, 1.45f);
            LinearLayout.LayoutParams pdLp = (LinearLayout.LayoutParams) tvPromptDesc.getLayoutParams();
            pdLp.setMargins(m, dp(activity, 14), m, dp(activity, 12));
            card.addView(tvPromptDesc);

            etPrompt = aiPromptEdit();
            LinearLayout.LayoutParams epLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            epLp.setMargins(m, 0, m, dp(activity, 12));
            etPrompt.setLayoutParams(epLp);
            card.addView(etPrompt);
            card.addView(footDivider());

            LinearLayout foot = footRow();
            btnSavePrompt = aiPrimaryBtn(ModuleStrings.get(activity, R.string.ai_chat_save_prompt));
            btnImportTemplate = aiGhostBtn(ModuleStrings.get(activity, R.string.ai_chat_import_template));
            LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            sLp.setMarginEnd(dp(activity, 8));
            btnSavePrompt.setLayoutParams(sLp);
            btnImportTemplate.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            foot.addView(btnSavePrompt);
            foot.addView(btnImportTemplate);
            card.addView(foot);
            return card;
        }

        /**
         * Reads the bundled asset as UTF-8 and rejoins its lines with a single newline. This
         * normalizes line endings and drops a trailing newline, so a file holding a, CRLF, b, LF
         * becomes a, LF, b. Any failure, including a missing asset, yields an empty string.
         */
        private static String loadDefaultPrompt(Activity activity) {
            try (InputStream in = activity.getAssets().open("ai_chat_default_prompt.txt");
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
                return sb.toString();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Instance shortcut used by init, passing this controller's activity.
         */
        private String loadDefaultPrompt() {
            return loadDefaultPrompt(activity);
        }
    }
}

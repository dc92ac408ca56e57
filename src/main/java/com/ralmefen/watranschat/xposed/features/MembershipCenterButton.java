/*
 * Adds a "会员中心" (membership center) entry to the host app's home screen and opens
 * MemberCenterDialog with this feature's preferences when it is tapped. The home screen is
 * recognised by a view whose resource entry name is toolbar_logo. doHook installs Activity menu
 * hooks once, behind a static flag; these inject an overflow menu item on any screen where that
 * view exists. doHook also registers an activity listener: on resume, attachButton waits for
 * layout and then retries attachButtonInternal with growing delays until a text button sits beside
 * the logo, and on pause or end, removeButton hides that button. The cached toolbar_logo id and
 * the hook flag are the state shared between calls.
 */
package com.ralmefen.watranschat.xposed.features;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.ralmefen.watranschat.membership.ui.MemberCenterDialog;
import com.ralmefen.watranschat.xposed.core.Feature;
import com.ralmefen.watranschat.xposed.core.WppCore;
import com.ralmefen.watranschat.xposed.utils.Utils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;

public class MembershipCenterButton extends Feature {

    private static final String TAG = "MembershipCenterButton";
    /**
     * This tag is the only marker for the injected button. attachButtonInternal looks it up under
     * the logo's parent to reuse an earlier button, and removeButton looks it up in the whole
     * decor view to hide it, so both must keep using the same value.
     */
    private static final String BUTTON_TAG = "wae_membership_center";
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b";

    /**
     * 启用 Toolbar 菜单按钮（靠近 toolbar_logo）
     */
    private static final boolean ENABLE_TOOLBAR_BUTTON = true;


    /**
     * 菜单项 ID
     */
    private static final int MENU_ITEM_ID_MEMBERSHIP = 1784771122;

    /**
     * toolbar_logo 资源名称
     */
    private static final String TOOLBAR_LOGO_RESOURCE_NAME = "toolbar_logo";
    private static final String TOOLBAR_LOGO_RESOURCE_TYPE = "id";
    /**
     * Resolved resource id of toolbar_logo, 0 while unknown. It is filled by getToolbarLogoId or
     * by the first name-based match in findViewByResourceName, and it is volatile so a value
     * written in one call is visible to later reads on any thread.
     */
    private volatile int toolbarLogoId = 0;

    /**
     * Static, so it is shared by every instance of this class: only the first hookOverflowMenu
     * call installs the Activity hooks, and every later call on any instance returns at once.
     */
    private static boolean menuHookInitialized = false;

    /**
     * The preferences given here are read back through the inherited prefs field when
     * showMembershipDialog opens the dialog.
     */
    public MembershipCenterButton(@NonNull ClassLoader classLoader, @NonNull XSharedPreferences prefs) {
        super(classLoader, prefs);
    }


    @Override
    public void doHook() {
        // Sets up two independent entry points. The menu hooks act whenever any Activity builds or
        // prepares its options menu, while the listener drives the toolbar button according to
        // each activity's state changes.
        log("MembershipCenterButton doHook() called");
        XposedBridge.log("[MembershipCenterButton] doHook() called");

        // Hook Activity 菜单创建方法，在 overflow 菜单中添加菜单项
        hookOverflowMenu();

        WppCore.addListenerActivity((activity, state) -> {
            XposedBridge.log("[MembershipCenterButton] Activity state changed: " + state + ", activity: " + (activity != null ? activity.getClass().getName() : "null"));
            // Each resume starts a fresh attach cycle. If a button from an earlier resume is still
            // in the tree, attachButtonInternal finds it by its tag and only makes it visible
            // again instead of creating a second one.
            if (state == WppCore.ActivityChangeState.ChangeType.RESUMED) {
                XposedBridge.log("[MembershipCenterButton] Activity RESUMED, calling attachButton");
                attachButton(activity);
            } else if (state == WppCore.ActivityChangeState.ChangeType.ENDED || state == WppCore.ActivityChangeState.ChangeType.PAUSED) {
                // Pausing hides the button rather than detaching it, so the view, its position and
                // its click listener survive until the next resume shows it again.
                XposedBridge.log("[MembershipCenterButton] Activity ENDED/PAUSED, calling removeButton");
                removeButton(activity);
            }
        });
        XposedBridge.log("[MembershipCenterButton] doHook() completed");
    }

    @Override
    public String getPluginName() {
        return "MembershipCenterButton";
    }

    /**
     * The check below searches the whole decor view tree right away at resume. If toolbar_logo is
     * not yet in the tree at that moment, the retry chain still runs and waits for it; each attempt
     * attaches only under toolbar_logo, so other screens never get the button.
     */
    private void attachButton(@NonNull Activity activity) {
        log("attachButton() called for activity: " + activity.getClass().getName());
        // Only attach button to conversation list activity (Home activity)
        if (!isConversationActivity(activity)) {
            // Only logs here; control still falls through to scheduling the delayed attach chain
            // below, whatever the check returned.
            log("toolbar_logo not in the tree yet, the retries below wait for it");
        }

        View rootView = activity.getWindow().getDecorView();
        if (rootView == null) {
            log("rootView is null");
            return;
        }

        // 使用 ViewTreeObserver 确保视图已经完全布局
        if (rootView.getViewTreeObserver() != null && rootView.getViewTreeObserver().isAlive()) {
            // The listener removes itself on its first callback, so only one delayed attach chain
            // starts per resume. Without the removal, every later layout pass of the window would
            // start another chain of up to 15 attempts.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (rootView.getViewTreeObserver().isAlive()) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    log("View layout completed, scheduling button attach with 1000ms delay");
                    // 延迟后再挂载，等待 toolbar 视图加载完成
                    rootView.postDelayed(() -> tryAttachWithRetry(activity, 0, 15), 1000);
                }
            });
        } else {
            // 如果 ViewTreeObserver 不可用，使用延迟机制
            log("ViewTreeObserver not available, using 2000ms delay");
            // Without a live observer there is no layout signal to wait for, so a longer fixed
            // 2000 ms wait stands in for it before the same 15-attempt chain starts.
            rootView.postDelayed(() -> tryAttachWithRetry(activity, 0, 15), 2000);
        }
    }

    /**
     * 带重试机制的按钮挂载方法
     */
    private void tryAttachWithRetry(@NonNull Activity activity, int retryCount, int maxRetries) {
        log("tryAttachWithRetry attempt " + (retryCount + 1) + "/" + maxRetries);
        // Checked first because every attempt runs from a delayed post and the activity may have
        // finished in the meantime. The posted callback below checks again before recursing.
        if (activity.isFinishing() || activity.isDestroyed()) {
            log("Activity is finishing or destroyed, stopping retry");
            return;
        }

        // Any exception counts as a failed attempt and falls through to the retry logic, so one
        // bad layout state does not end the chain.
        try {
            boolean success = attachButtonInternal(activity);
            if (success) {
                log("Membership center button attached successfully on attempt " + (retryCount + 1));
                return; // 成功，直接返回
            } else {
                log("attachButtonInternal returned false on attempt " + (retryCount + 1));
            }
        } catch (Exception e) {
            log("EXCEPTION on attempt " + (retryCount + 1) + ": " + e.getMessage());
            e.printStackTrace();
            // 继续重试
        }

        // 挂载失败，如果还有重试次数，继续重试
        if (retryCount < maxRetries - 1) {
            // 递增延迟时间：300ms, 500ms, 700ms, 900ms...
            int delay = 300 + retryCount * 200;
            // With maxRetries 15, attempts use retryCount 0 to 14, and only 0 to 13 schedule
            // another. The waits therefore run 300, 500 and so on up to 300+13*200 = 2900 ms,
            // about 22.4 s in total after the initial 1000 or 2000 ms delay.
            log("Retrying in " + delay + "ms (attempt " + (retryCount + 1) + "/" + maxRetries + ")");
            View rootView = activity.getWindow().getDecorView();
            // If the decor view is unavailable, the chain simply stops: no further attempt is
            // posted and no failure is logged.
            if (rootView != null) {
                rootView.postDelayed(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        tryAttachWithRetry(activity, retryCount + 1, maxRetries);
                    } else {
                        log("Activity no longer valid, stopping retry");
                    }
                }, delay);
            }
        } else {
            // Reached only after the last attempt (retryCount 14). Nothing reschedules, so a logo
            // that appears later gets a button only on the next resume.
            log("FAILED: Could not attach membership center button after " + maxRetries + " attempts");
            log("This might indicate that the camera button is not available or the view hierarchy has changed");
            // 最后一次尝试：打印根视图类名，帮助调试
            log("Final attempt: rootView class = " + (activity.getWindow().getDecorView() != null ? activity.getWindow().getDecorView().getClass().getName() : "null"));
        }
    }

    /**
     * 内部按钮挂载方法，返回是否成功
     * @return true 如果按钮成功挂载，false 如果未找到 toolbar_logo 或挂载失败
     */
    private boolean attachButtonInternal(@NonNull Activity activity) {
        log("attachButtonInternal() called");
        View rootView = activity.getWindow().getDecorView();
        // The decor view must be a ViewGroup because the tree searches below recurse through its
        // children.
        if (rootView == null || !(rootView instanceof ViewGroup)) {
            log("rootView is null or not ViewGroup");
            return false;
        }

        // 查找 toolbar_logo（优先使用资源名称，然后尝试资源 ID）
        String foundByMethod = null;
        
        // 方法1: 通过资源名称查找（最可靠，不依赖具体 ID）
        log("[Method 1] Trying to find toolbar_logo by resource ID or name");
        // Each attempt walks the tree again. findToolbarLogoView tries the resource entry name
        // first and then the cached or resolved id.
        View toolbarLogoView = findToolbarLogoView((ViewGroup) rootView, activity);
        if (toolbarLogoView != null) {
            foundByMethod = "Method 1: findToolbarLogoView";
            log("✓ SUCCESS: Found toolbar_logo by " + foundByMethod);
        } else {
            log("✗ toolbar_logo not found in view hierarchy");
        }
        
        if (toolbarLogoView == null) {
            log("✗ FAILED: toolbar_logo not found in view hierarchy");
            return false;
        } else {
            log("========================================");
            log("toolbar_logo FOUND by: " + foundByMethod);
            log("toolbar_logo details:");
            log("  - Class: " + toolbarLogoView.getClass().getName());
            log("  - ID: " + toolbarLogoView.getId() + " (0x" + Integer.toHexString(toolbarLogoView.getId()) + ")");
            log("========================================");
        }

        // The button is placed inside the logo's parent. Once a horizontal parent has been
        // handled, this parent is the vertical wrapper built below, which also holds the button.
        ViewGroup parent = (ViewGroup) toolbarLogoView.getParent();
        if (parent == null) {
            log("toolbar_logo has no parent");
            return false;
        }

        log("toolbar_logo parent: " + parent.getClass().getSimpleName());
        log("Parent child count: " + parent.getChildCount());

        // 检查按钮是否已存在
        View existing = parent.findViewWithTag(BUTTON_TAG);
        // findViewWithTag checks the parent itself and all its descendants, so a button hidden by
        // removeButton is found here and shown again, keeping its click listener. Only a TextView
        // counts as a match.
        if (existing instanceof TextView) {
            log("Existing button found, making visible");
            existing.setVisibility(View.VISIBLE);
            return true;
        }

        log("Creating new membership center button");
        // 创建 TextView 按钮
        AppCompatTextView newButton = new AppCompatTextView(activity);
        newButton.setTag(BUTTON_TAG);
        newButton.setText("会员中心");
        newButton.setTextSize(14);
        newButton.setClickable(true);
        newButton.setFocusable(true);
        newButton.setContentDescription("会员中心");

        // 设置文字颜色，使用应用主题色（黑色）
        // 尝试从主题获取 android.R.attr.textColorPrimary，如果失败则使用黑色
        int textColor = android.graphics.Color.BLACK;
        // Resolves the theme's primary text color. A resource reference is read through getColor,
        // otherwise the raw data field holds the color value; any exception leaves the black
        // default.
        try {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
            textColor = typedValue.resourceId != 0
                    ? activity.getColor(typedValue.resourceId) : typedValue.data;
        } catch (Exception ignored) {}
        try {
            newButton.setTextColor(textColor);
        } catch (Exception e) {
            // 如果设置失败，使用黑色作为备用
            newButton.setTextColor(android.graphics.Color.BLACK);
        }

        // 安全获取 logo 的 padding
        int logoPaddingLeft = 0;
        int logoPaddingBottom = 0;
        // The logo's left padding is used on both sides and its bottom padding at the bottom, with
        // a top padding of 0. If reading fails, 8 dp is used instead, e.g. 8 × density 2.75 gives
        // 22 px.
        try {
            logoPaddingLeft = toolbarLogoView.getPaddingLeft();
            logoPaddingBottom = toolbarLogoView.getPaddingBottom();
        } catch (Exception e) {
            // 如果获取padding失败，使用默认值
            logoPaddingLeft = (int) (8 * activity.getResources().getDisplayMetrics().density);
            logoPaddingBottom = (int) (8 * activity.getResources().getDisplayMetrics().density);
        }

        // 左右 padding 相同，使用 logo 的左 padding
        int buttonPadding = logoPaddingLeft; // 使用 logo 的 padding 作为基准
        newButton.setPadding(buttonPadding, 0, buttonPadding, logoPaddingBottom);

        // 根据父容器类型设置按钮的 LayoutParams
        ViewGroup.LayoutParams buttonParams;
        // The button copies the logo's width and height so it takes a slot of the same size. In a
        // LinearLayout it also copies the logo's gravity, so it aligns the same way.
        if (parent instanceof LinearLayout) {
            LinearLayout linearParent = (LinearLayout) parent;
            ViewGroup.LayoutParams logoParams = toolbarLogoView.getLayoutParams();
            LinearLayout.LayoutParams linearParams;
            if (logoParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams logoLinearParams = (LinearLayout.LayoutParams) logoParams;
                linearParams = new LinearLayout.LayoutParams(logoLinearParams.width, logoLinearParams.height);
                linearParams.gravity = logoLinearParams.gravity;
            } else if (logoParams != null) {
                linearParams = new LinearLayout.LayoutParams(logoParams.width, logoParams.height);
            } else {
                linearParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
            }
            // Density is truncated to an int, e.g. 2.75 becomes 2, so every margin below scales by
            // that whole number.
            int density = (int) activity.getResources().getDisplayMetrics().density;
            // Worked example: density 3 gives a top margin of -8*3-6 = -30 px, pulling the button
            // up toward the logo above it. A horizontal parent instead gets a left margin of
            // 2*density, 6 px at density 3.
            if (linearParent.getOrientation() == LinearLayout.VERTICAL) {
                // 垂直布局：负的上边距，使按钮紧贴在 logo 下方
                int topMargin = -8 * density - 6;
                linearParams.setMargins(0, topMargin, 0, 0);
            } else {
                linearParams.setMargins(2 * density, 0, 0, 0);
            }
            buttonParams = linearParams;
        } else {
            ViewGroup.LayoutParams logoParams = toolbarLogoView.getLayoutParams();
            if (logoParams != null) {
                buttonParams = new ViewGroup.LayoutParams(logoParams.width, logoParams.height);
            } else {
                buttonParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
        }
        // For a horizontal LinearLayout these params are replaced by the wrapper's own params
        // below, except when the logo's index cannot be found.
        newButton.setLayoutParams(buttonParams);

        // Only a horizontal LinearLayout needs the wrapper, because placing the button beside the
        // logo there would put it to the side rather than underneath.
        boolean parentIsHorizontalLinearLayout = false;
        if (parent instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) parent;
            int orientation = linearLayout.getOrientation();
            parentIsHorizontalLinearLayout = (orientation == LinearLayout.HORIZONTAL);
            log("Parent is LinearLayout with orientation: " + (parentIsHorizontalLinearLayout ? "HORIZONTAL" : "VERTICAL"));
        } else {
            log("Parent is not LinearLayout: " + parent.getClass().getName());
        }

        // 根据父容器类型处理 LayoutParams
        if (parentIsHorizontalLinearLayout) {
                // 父容器为 HORIZONTAL 时，创建一个垂直容器来包含 logo 和按钮
                log("Parent is HORIZONTAL, creating vertical container for logo and button");

                // The index is taken before the logo is removed, so the wrapper can take over the
                // logo's exact slot among its siblings.
                int logoIndex = parent.indexOfChild(toolbarLogoView);
                if (logoIndex < 0) {
                    log("toolbar_logo index not found, adding at end");
                    parent.addView(newButton, newButton.getLayoutParams());
                    return true;
                } else {
                    // 获取 logo 的 LayoutParams 作为容器的基准
                    ViewGroup.LayoutParams logoParams = toolbarLogoView.getLayoutParams();

                    // 创建垂直容器
                    LinearLayout verticalContainer = new LinearLayout(activity);

                    // 设置容器的方向和对齐方式
                    verticalContainer.setOrientation(LinearLayout.VERTICAL);
                    verticalContainer.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

                    // 不设置容器的 padding，避免偏移
                    verticalContainer.setPadding(0, 0, 0, 0);

                    // 关闭 baseline 对齐，避免偏移导致对不齐
                    verticalContainer.setBaselineAligned(false);
                    verticalContainer.setClipToPadding(false);
                    verticalContainer.setClipChildren(false);

                    // 仅复制 logo 的宽高作为容器的 LayoutParams
                    ViewGroup.LayoutParams containerParams;
                    // Only width and height carry over to the wrapper. The logo's margins, weight
                    // and gravity in the original parent are not copied, so a logo with a start
                    // margin loses it once wrapped.
                    if (logoParams != null) {
                        containerParams = new ViewGroup.LayoutParams(logoParams.width, logoParams.height);
                    } else {
                        containerParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                    }
                    verticalContainer.setLayoutParams(containerParams);

                    // 从父容器中移除 logo
                    parent.removeView(toolbarLogoView);

                    // 将 logo 添加到垂直容器中，不添加 margin
                    LinearLayout.LayoutParams logoVerticalParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    logoVerticalParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                    logoVerticalParams.setMargins(0, 0, 0, 0);
                    // The logo must be detached from its parent first, because a view that still
                    // has a parent cannot be added to another one. Inside the wrapper it is
                    // centered with WRAP_CONTENT and no margins.
                    verticalContainer.addView(toolbarLogoView, logoVerticalParams);

                    // 将按钮也添加到垂直容器中，放在 logo 下面
                    // 设置按钮的 LayoutParams，使用 logo 下方的紧贴位置
                    int density = (int) activity.getResources().getDisplayMetrics().density;
                    LinearLayout.LayoutParams buttonVerticalParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    buttonVerticalParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                    // 负的上边距，使按钮紧贴在 logo 下方
                    int topMargin = -8 * density - 6;
                    buttonVerticalParams.setMargins(0, topMargin, 0, 0);
                    newButton.setLayoutParams(buttonVerticalParams);
                    // The button is the wrapper's second child, so it lays out under the logo,
                    // pulled up by the same -8*density-6 px margin used in the vertical case.
                    verticalContainer.addView(newButton, buttonVerticalParams);

                    // 将垂直容器添加回父容器（在 logo 原来的位置）
                    parent.addView(verticalContainer, logoIndex, containerParams);
                    log("Created vertical container and placed logo and button inside it");
                }
        } else {
            // 如果 parent 不是水平 LinearLayout，直接添加按钮到 logo 下方
            int logoIndex = parent.indexOfChild(toolbarLogoView);
            log("toolbar_logo index in parent: " + logoIndex);

            // In a vertical LinearLayout the next index puts the button directly under the logo.
            // In other container types the index only fixes child order, which decides drawing
            // order.
            if (logoIndex >= 0) {
                int targetIndex = logoIndex + 1;
                log("Adding button at index " + targetIndex + " (below toolbar_logo)");
                parent.addView(newButton, targetIndex, newButton.getLayoutParams());
            } else {
                log("toolbar_logo index not found, adding at end");
                parent.addView(newButton, newButton.getLayoutParams());
            }
        }

        // 设置点击事件
        newButton.setOnClickListener(v -> {
            // Only newly created buttons get this listener; a reused button keeps the one it was
            // given here earlier. A failure to open the dialog is shown as a toast instead of
            // propagating out of the click.
            log("Membership center button clicked!");
            runOnUiThreadIfNeeded(activity, () -> {
                try {
                    showMembershipDialog(activity);
                } catch (Exception e) {
                    log("Error showing membership dialog: " + e.getMessage());
                    Utils.showToast("无法显示会员中心: " + e.getMessage(), Toast.LENGTH_SHORT);
                }
            });
        });

        newButton.setVisibility(View.VISIBLE);
        log("SUCCESS: Membership center button attached and visible!");
        log("Final parent child count: " + parent.getChildCount());
        return true;
    }

    /**
     * Hook overflow 菜单，添加菜单项
     * 方法在 Activity 中，需要 hook onCreateOptionsMenu 和 onPrepareOptionsMenu
     */
    private void hookOverflowMenu() {
        // Prevents hooking Activity twice, which would inject through two callbacks for every
        // menu.
        if (menuHookInitialized) {
            return;
        }
        menuHookInitialized = true;

        // One hook object serves both methods. afterHookedMethod runs once the activity's own menu
        // code has finished, so the item is added to the menu that code built.
        XC_MethodHook menuHook = new XC_MethodHook() {
            @Override
            public void afterHookedMethod(MethodHookParam param) {
                try {
                    Activity activity = (Activity) param.thisObject;
                    if (activity == null) {
                        return;
                    }

                    // 获取 Menu 参数（onCreateOptionsMenu 和 onPrepareOptionsMenu 都有一个 Menu 参数）
                    Menu menu = null;
                    // Both hooked methods take the Menu as their first argument; an overload
                    // without one is skipped.
                    if (param.args != null && param.args.length > 0 && param.args[0] instanceof Menu) {
                        menu = (Menu) param.args[0];
                    }
                    if (menu == null) {
                        return;
                    }

                    // 使用 Menu 直接注入菜单项
                    injectMenuItem(activity, menu);
                } catch (Throwable t) {
                    XposedBridge.log("[MembershipCenterButton] ERROR injecting menu item: " + t.getMessage());
                }
            }
        };

        // Hook onCreateOptionsMenu
        try {
            // hookAllMethods covers every overload with this name declared on Activity. A failure
            // is logged, and the second hook is still attempted.
            XposedBridge.hookAllMethods(Activity.class, "onCreateOptionsMenu", menuHook);
        } catch (Throwable t) {
            XposedBridge.log("[MembershipCenterButton] Failed to hook onCreateOptionsMenu: " + t.getMessage());
        }

        // Hook onPrepareOptionsMenu（确保菜单项被初始化）
        try {
            // onPrepareOptionsMenu runs each time the menu is about to be shown. This lets the
            // item be injected later if creation-time injection was skipped, e.g. because
            // toolbar_logo was not in the tree yet.
            XposedBridge.hookAllMethods(Activity.class, "onPrepareOptionsMenu", menuHook);
        } catch (Throwable t) {
            XposedBridge.log("[MembershipCenterButton] Failed to hook onPrepareOptionsMenu: " + t.getMessage());
        }
    }

    /**
     * 在 overflow 菜单中注入"会员中心"菜单项
     */
    private void injectMenuItem(@NonNull Activity activity, @NonNull Menu menu) {
        // 仅在对话列表界面注入菜单项（与 toolbar_logo 按钮的显示逻辑一致）
        if (!isConversationActivity(activity)) {
            // Each call walks the whole view tree through isConversationActivity. An activity
            // whose tree lacks toolbar_logo at that moment gets no new item.
            return;
        }

        // 检查菜单项是否已存在
        MenuItem menuItem = menu.findItem(MENU_ITEM_ID_MEMBERSHIP);
        // Because the prepare hook fires repeatedly on the same menu, the lookup by id keeps the
        // item from being added twice. Order 160 positions it among the host's items by
        // orderInCategory.
        if (menuItem == null) {
            // 添加菜单项：Menu.NONE 分组，order 设定为 160
            int orderInCategory = 160;
            menuItem = menu.add(Menu.NONE, MENU_ITEM_ID_MEMBERSHIP, orderInCategory, "⭐️会员中心⭐️");
            if (menuItem != null) {
                // 设置 showAsAction 为 never（显示在溢出菜单）
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        // 无论是否新创建，都设置点击监听器（确保点击事件总是设置）
        if (menuItem != null) {
            // The listener is set again on every call, so an item that already existed is bound to
            // the current activity. Returning true consumes the click, so the activity's own
            // item-selected handling is not invoked for it.
            menuItem.setOnMenuItemClickListener(item -> {
                activity.runOnUiThread(() -> {
                    try {
                        showMembershipDialog(activity);
                    } catch (Exception e) {
                        log("Error showing membership dialog from menu: " + e.getMessage());
                        Utils.showToast("无法显示会员中心: " + e.getMessage(), Toast.LENGTH_SHORT);
                    }
                });
                return true;
            });
        }
    }

    /**
     * 在指定深度的层次结构中查找相机按钮
     */
    private ImageButton findCameraButton(ViewGroup root, int currentDepth, int targetDepth) {
        // Limits matches to a depth window. With targetDepth 5, the search descends while
        // currentDepth is at most 7 but accepts only buttons seen at depths 4, 5 or 6. Comparing
        // the exact class name excludes ImageButton subclasses, and a match also needs a content
        // description containing 相机 and one of the two supported package names.
        if (currentDepth > targetDepth + 2) {
            return null;
        }

        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);

            if (child instanceof ImageButton) {
                ImageButton btn = (ImageButton) child;
                if (Math.abs(currentDepth - targetDepth) <= 1) {
                    String className = child.getClass().getName();
                    if ("android.widget.ImageButton".equals(className)) {
                        CharSequence cd = btn.getContentDescription();
                        if (cd != null) {
                            String cdStr = cd.toString();
                            if (cdStr.contains("相机")) {
                                try {
                                    Context context = child.getContext();
                                    String packageName = context != null ? context.getPackageName() : null;
                                    if (context != null && isSupportedWhatsAppPackage(packageName)) {
                                        log("Found camera button at depth " + currentDepth + " with description: " + cdStr);
                                        return btn;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }

            if (child instanceof ViewGroup) {
                ImageButton found = findCameraButton((ViewGroup) child, currentDepth + 1, targetDepth);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * 灵活查找相机按钮（搜索整个可能的层次结构范围）
     */
    private ImageButton findCameraButtonFlexible(ViewGroup root, int currentDepth, int maxDepth) {
        // Applies the same matching rules as findCameraButton but accepts a match at any depth up
        // to maxDepth, returning the first in depth-first order. Package lookup errors are logged,
        // and the search continues.
        if (currentDepth > maxDepth) {
            return null;
        }

        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);

            if (child instanceof ImageButton) {
                ImageButton btn = (ImageButton) child;
                String className = child.getClass().getName();
                if ("android.widget.ImageButton".equals(className)) {
                    CharSequence cd = btn.getContentDescription();
                    if (cd != null) {
                        String cdStr = cd.toString();
                        if (cdStr.contains("相机")) {
                            try {
                                Context context = child.getContext();
                                String packageName = context != null ? context.getPackageName() : null;
                                if (context != null && isSupportedWhatsAppPackage(packageName)) {
                                    log("Found camera button at depth " + currentDepth + " (flexible search) with description: " + cdStr);
                                    return btn;
                                }
                            } catch (Exception e) {
                                log("Error checking package name: " + e.getMessage());
                            }
                        }
                    }
                }
            }

            if (child instanceof ViewGroup) {
                ImageButton found = findCameraButtonFlexible((ViewGroup) child, currentDepth + 1, maxDepth);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * 获取 toolbar_logo 的资源 ID（运行时解析）
     */
    private int getToolbarLogoId() {
        // 如果已经缓存，直接返回
        if (toolbarLogoId > 0) {
            log("Using cached toolbar_logo ID: " + toolbarLogoId + " (0x" + String.format("%08X", toolbarLogoId) + ")");
            return toolbarLogoId;
        }
        
        // 在运行时通过资源名称获取 ID
        log("Attempting to get toolbar_logo ID from resources...");
        // Only reached when nothing is cached. A result that is not positive is returned but not
        // stored, so the next call asks Utils.getID again.
        int id = Utils.getID(TOOLBAR_LOGO_RESOURCE_NAME, TOOLBAR_LOGO_RESOURCE_TYPE);
        if (id > 0) {
            toolbarLogoId = id;
            log("Successfully resolved toolbar_logo id at runtime: " + id + " (0x" + String.format("%08X", id) + ")");
        } else {
            log("WARNING: Could not get toolbar_logo ID from resources, will rely on resource name matching");
        }
        return id;
    }

    /**
     * 查找 toolbar_logo 视图
     * 为了提高兼容性，优先使用资源名称查找（最可靠），然后尝试资源 ID 查找
     */
    private View findToolbarLogoView(@NonNull ViewGroup root, @NonNull Activity activity) {
        // Both searches are depth-first with a depth limit of 50 and return the first match. Name
        // matching needs no known id and caches the id it finds, which the id search can then use.
        log("Searching for toolbar_logo view...");
        
        // 方法1: 通过资源名称查找（最可靠，因为不依赖具体的 ID 值）
        View toolbarLogoView = findViewByResourceName(root, TOOLBAR_LOGO_RESOURCE_NAME, 0, 50);
        if (toolbarLogoView != null) {
            log("Found toolbar_logo by resource name");
            return toolbarLogoView;
        }
        
        // 方法2: 如果资源名称查找失败，尝试通过资源 ID 查找（需要先获取 ID）
        int targetId = getToolbarLogoId();
        // The id search is attempted only for a positive id, so an unresolved lookup ends here
        // with null.
        if (targetId > 0) {
            log("Trying to find toolbar_logo by ID: " + targetId + " (0x" + String.format("%08X", targetId) + ")");
            toolbarLogoView = findViewByResourceId(root, targetId, 0, 50);
            if (toolbarLogoView != null) {
                log("Found toolbar_logo by ID");
                return toolbarLogoView;
            }
        }
        
        log("toolbar_logo not found by ID or resource name");
        return null;
    }

    /**
     * 只通过资源 ID 查找视图
     */
    private View findViewByResourceId(@NonNull ViewGroup root, int resourceId, int currentDepth, int maxDepth) {
        // Depth-first, pre-order search that returns the first view whose id equals resourceId. An
        // error on one child is swallowed, so its remaining siblings are still checked.
        if (currentDepth > maxDepth) {
            return null;
        }

        // 检查根视图本身
        try {
            int rootId = root.getId();
            if (rootId == resourceId) {
                log("Found view with resource ID " + resourceId + " (0x" + Integer.toHexString(resourceId) + ") at depth " + currentDepth);
                return root;
            }
        } catch (Exception ignored) {
            // 某些视图可能无法获取 ID
        }

        // 递归查找所有子视图
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            try {
                View child = root.getChildAt(i);
                if (child == null) {
                    continue;
                }

                int childId = child.getId();
                if (childId == resourceId) {
                    log("Found view with resource ID " + resourceId + " (0x" + Integer.toHexString(resourceId) + ") at depth " + (currentDepth + 1));
                    log("View class: " + child.getClass().getName());
                    return child;
                }

                if (child instanceof ViewGroup) {
                    View found = findViewByResourceId((ViewGroup) child, resourceId, currentDepth + 1, maxDepth);
                    if (found != null) {
                        return found;
                    }
                }
            } catch (Exception e) {
                // 忽略错误，继续遍历
            }
        }

        return null;
    }

    /**
     * 通过资源名称查找视图（更可靠）
     */
    private View findViewByResourceName(@NonNull ViewGroup root, @NonNull String resourceName, int currentDepth, int maxDepth) {
        // Compares each view's resource entry name, rather than its numeric id, with resourceName.
        // This works without knowing the id in advance.
        if (currentDepth > maxDepth) {
            return null;
        }

        // 检查根视图本身
        try {
            int rootId = root.getId();
            // Only positive ids are looked up. getResourceEntryName throws
            // Resources.NotFoundException for an id that is not a resource, and the catch absorbs
            // that so the walk continues.
            if (rootId > 0) {
                Resources res = root.getResources();
                if (res != null) {
                    String resName = res.getResourceEntryName(rootId);
                    if (resourceName.equals(resName)) {
                        log("Found view with resource name '" + resourceName + "' (ID: " + rootId + " (0x" + Integer.toHexString(rootId) + ")) at depth " + currentDepth);
                        // 如果找到了，缓存 ID
                        if (toolbarLogoId == 0) {
                            // The id is cached only while nothing is cached, so the first id found
                            // wins. The only caller passes toolbar_logo, so the cache always holds
                            // that view's id.
                            toolbarLogoId = rootId;
                            log("Cached toolbar_logo ID: " + rootId + " (0x" + String.format("%08X", rootId) + ")");
                        }
                        return root;
                    }
                }
            }
        } catch (Exception ignored) {
            // 某些视图可能无法获取资源名称
        }

        // 递归查找所有子视图
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            try {
                View child = root.getChildAt(i);
                if (child == null) {
                    continue;
                }

                int childId = child.getId();
                // Positive ids only, as for the root; failures are logged per child and do not
                // stop the walk.
                if (childId > 0) {
                    try {
                        Resources res = child.getResources();
                        if (res != null) {
                            String resName = res.getResourceEntryName(childId);
                            if (resourceName.equals(resName)) {
                                log("Found view with resource name '" + resourceName + "' (ID: " + childId + " (0x" + Integer.toHexString(childId) + ")) at depth " + (currentDepth + 1));
                                log("View class: " + child.getClass().getName());
                                // 如果找到了，缓存 ID
                                if (toolbarLogoId == 0) {
                                    toolbarLogoId = childId;
                                    log("Cached toolbar_logo ID: " + childId + " (0x" + String.format("%08X", childId) + ")");
                                }
                                return child;
                            }
                        }
                    } catch (Exception e) {
                        // 忽略无法获取资源名称的情况
                        log("Resource name lookup failed for child at index " + i + ": " + e.getMessage());
                    }
                }

                if (child instanceof ViewGroup) {
                    View found = findViewByResourceName((ViewGroup) child, resourceName, currentDepth + 1, maxDepth);
                    if (found != null) {
                        return found;
                    }
                }
            } catch (Exception e) {
                // 忽略错误，继续遍历
                log("Error checking child at index " + i + ": " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * 扫描所有 ImageButton，查找可能是相机按钮的视图
     */
    private ImageButton scanAllImageButtons(ViewGroup root, int currentDepth, int maxDepth) {
        // The broadest camera search: any ImageButton, including subclasses, counts if its id
        // equals the fallback id or its description contains 相机, within a supported package.
        if (currentDepth > maxDepth) {
            return null;
        }

        for (int i = 0; i < root.getChildCount(); i++) {
            try {
                View child = root.getChildAt(i);
                if (child == null) {
                    continue;
                }

                if (child instanceof ImageButton) {
                    ImageButton btn = (ImageButton) child;
                    int viewId = child.getId();

                    // 检查 content description
                    CharSequence cd = btn.getContentDescription();
                    String cdStr = cd != null ? cd.toString() : "";

                    // 检查相机按钮的备用 ID
                    Context context = child.getContext();
                    // The fallback id is taken from each view's context. For the business package
                    // it is NO_ID (-1), which fails the > 0 test, so only the description can
                    // match there.
                    int fallbackId = getCameraButtonFallbackId(context);
                    boolean idMatch = fallbackId > 0 && viewId == fallbackId;  // 检查是否是相机按钮ID
                    boolean descMatch = cdStr.contains("相机");

                    // 只检查 content description 和 ID
                    if (idMatch || descMatch) {
                        try {
                            String packageName = context != null ? context.getPackageName() : null;
                            if (context != null && isSupportedWhatsAppPackage(packageName)) {
                                log("Found camera button by scanning - ID: " + viewId + " (0x" + Integer.toHexString(viewId) + "), desc: " + cdStr + ", depth: " + currentDepth);
                                log("Match criteria: matchesId=" + idMatch + ", matchesDesc=" + descMatch);
                                return btn;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (child instanceof ViewGroup) {
                    ImageButton found = scanAllImageButtons((ViewGroup) child, currentDepth + 1, maxDepth);
                    if (found != null) {
                        return found;
                    }
                }
            } catch (Exception e) {
                // 忽略错误，继续遍历
            }
        }

        return null;
    }

    /**
     * Searches the whole decor view, so it finds the button whether it sits beside the logo or
     * inside the wrapper. GONE also frees the button's layout space; nothing is detached, so the
     * wrapper around the logo stays in place.
     */
    private void removeButton(@NonNull Activity activity) {
        View rootView = activity.getWindow().getDecorView();
        if (rootView instanceof ViewGroup) {
            View button = ((ViewGroup) rootView).findViewWithTag(BUTTON_TAG);
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 检查指定的 Activity 是否是 WhatsApp 的对话列表 Activity（Home activity）
     * 通过检查是否存在 toolbar_logo 来判断
     * 对话列表页面有 toolbar_logo，个人消息页面没有
     */
    private boolean isConversationActivity(@NonNull Activity activity) {
        // Decides only by whether toolbar_logo is present anywhere in the decor tree; the class
        // name is just logged. Any exception counts as a non-match.
        String activityName = activity.getClass().getName();
        log("Checking activity: " + activityName);
        
        // 尝试查找 toolbar_logo，如果找到说明是对话列表页面
        try {
            View rootView = activity.getWindow().getDecorView();
            if (rootView != null && rootView instanceof ViewGroup) {
                // 优先使用资源名称查找，如果找到说明是对话列表页面
                View toolbarLogoView = findToolbarLogoView((ViewGroup) rootView, activity);
                if (toolbarLogoView != null) {
                    log("Found toolbar_logo view, this is conversation list page");
                    return true;
                } else {
                    log("toolbar_logo view not found, this is individual chat page");
                    return false;
                }
            }
        } catch (Exception e) {
            log("Error checking for toolbar_logo view: " + e.getMessage());
        }
        
        // 如果无法检查，默认返回 false（不显示按钮）
        return false;
    }

    /**
     * 显示会员中心对话框
     */
    private void showMembershipDialog(@NonNull Activity activity) {
        // Runs on the main thread in both callers, through runOnUiThreadIfNeeded or runOnUiThread.
        MemberCenterDialog.show(activity, prefs);
    }

    private boolean isSupportedWhatsAppPackage(@Nullable String packageName) {
        // Calling equals on the constants means a null package name simply returns false.
        return WHATSAPP_PACKAGE.equals(packageName) || WHATSAPP_BUSINESS_PACKAGE.equals(packageName);
    }

    private boolean isBusinessPackage(@Nullable Context context) {
        return context != null && WHATSAPP_BUSINESS_PACKAGE.equals(context.getPackageName());
    }

    private int getCameraButtonFallbackId(@Nullable Context context) {
        // The business package has no fallback id; every other context gets one fixed id value.
        if (isBusinessPackage(context)) {
            return View.NO_ID;
        }
        return 0x7f0b195b;
    }

    /**
     * 在主线程执行操作（若当前已在主线程则直接执行）
     */
    private void runOnUiThreadIfNeeded(@NonNull Activity activity, @NonNull Runnable action) {
        // If the caller is already on the main thread, the action runs synchronously; otherwise
        // runOnUiThread posts it. View click callbacks already run on the main thread, so the
        // button's click takes the direct branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }
}

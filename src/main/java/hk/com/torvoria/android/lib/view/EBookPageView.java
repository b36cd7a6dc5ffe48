/*
 * Arranges a main page WebView and an optional second page WebView, either side by side or
 * stacked, inside one RelativeLayout. Each page has its own text-search and tools overlay views,
 * and one shared toolbar WebView sits on top. Each page keeps its display flags, tools rectangle
 * and button-status map in a PageState. Public setters change that state and then call
 * updateLayout, which sizes every view from the controller's LayoutMetrics and ends by sending the
 * active page's status as JSON to the toolbar. refreshViews re-picks the split orientation, lays
 * out, and about 100 ms later runs scale scripts on the visible views. The touch and gesture
 * listeners switch the active page, react to pinches and turn horizontal flings into page button
 * actions.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.host.AppConfig;
import app.host.AppHost;
import app.bridge.MainController;
import app.bridge.MdmManager;
import app.host.callback.DelayedPoster;
import app.bridge.command.LayoutMetrics;
import app.bridge.command.JsBridgeScript;
import app.bridge.command.ProgressCodes;
import app.bridge.command.TextCodec;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * All WebView and button fields start null and are assigned from outside; the layout methods
 * dereference them without checks, so they must be set before any of those methods runs.
 */
public class EBookPageView extends RelativeLayout
{
    //定義UI元件
    public WebView mainWebView = null, textSearchWebView = null, toolsWebView = null,
                    splitPaneWebView = null, splitPaneTextSearchWebView = null, splitPaneToolsWebView = null, toolbarWebView = null;
    /**
     * updateLayout positions these two buttons, and setPageMode decides which one, if either, is
     * visible.
     */
    public ImageButtonEx horizontalSplitButton = null, verticalSplitButton = null;

    //畫面分割模式、目前焦點狀態以及工作列是否已載入
    public PageMode pageMode = PageMode.SINGLE_PAGE_MODE;
    /**
     * Selects which PageState, text-search view and tools view drive the toolbar and the overlays.
     * Only the active page's overlays can be shown.
     */
    public ActivePane activePane = ActivePane.MAIN_PAGE_ACTIVE;
    public boolean toolbarLoaded = false;

    //保存UI元件和其相關狀態
    public final ToolbarSize toolbarSize = new ToolbarSize();
    /**
     * While true, updateLayout keeps the toolbar hidden. loadButtonStatus clears it once a page
     * reports its buttons.
     */
    public boolean pageLoading = false;

    /**
     * State for mainWebView, textSearchWebView and toolsWebView.
     */
    public final PageState mainPageState = new PageState();
    /**
     * State for splitPaneWebView and its two overlays. resetSplitPaneState clears its flags.
     */
    public final PageState splitPageState = new PageState();

    //其他複雜物件宣告
    public double splitRatio = 1f;
    /**
     * Always cast to MainController where used. Some call sites fall back to a default
     * LayoutMetrics when it is null, but refreshViews, setPageMode and setActivePane read its
     * appConfig directly, so it must be set before they run.
     */
    public AppHost controller = null;
    public Context context = null;
    /**
     * When false, PageTouchListener returns false for any event with two or more pointers, so its
     * pinch handling and gesture detection are skipped.
     */
    public boolean multiTouchEnabled = true;
    public boolean pageZoomable = true;

    //定義手指觸碰畫面的執行點位置
    public int touchX = -1, touchY = -1;

    //拖動分割線調整兩個頁面的比例
    public final OnTouchListener splitDragListener = new OnTouchListener()
    {
        //依拖動位置更新分割比例
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Returning false leaves multi-finger events to other handlers, and splitRatio stays
            // unchanged.
            if (motionEvent.getPointerCount() != 1) return false; //如果有多個手指便不作拖移動作

            switch (motionEvent.getAction())
            {
                // A lift still falls through to refreshViews below, so the layout is refreshed
                // once more when the drag ends.
                case MotionEvent.ACTION_UP:
                    break;

                case MotionEvent.ACTION_MOVE:

                    // The ratio is the finger's raw screen coordinate divided by the full
                    // LayoutMetrics width or height. A zero width or height makes
                    // BigDecimal.divide throw ArithmeticException.
                    LayoutMetrics imageTransform = (controller != null ? ((MainController) controller).getLayoutMetrics() : new LayoutMetrics());

                    if (pageMode == PageMode.HORIZONTIAL_SPLIT_PANE_MODE)
                    {
                        // Rounded to two decimals, half up. For example, rawX 540 over width 1080
                        // gives 0.50, and rawX 100 over 1080 gives 0.09, which updateLayout then
                        // snaps to 0 and hides the main page.
                        splitRatio = (new BigDecimal((int) motionEvent.getRawX()))
                                .divide(new BigDecimal(imageTransform.width), 2, RoundingMode.HALF_UP)
                                .doubleValue();
                    }
                    else if (pageMode == PageMode.VERTICAL_SPLIT_PANE_MODE)
                    {
                        splitRatio = (new BigDecimal((int) motionEvent.getRawY()))
                                .divide(new BigDecimal(imageTransform.height), 2, RoundingMode.HALF_UP)
                                .doubleValue();
                    }
                    else return true;

                    break;

                default: return true;
            }

            // refreshViews may also switch between horizontal and vertical split before it lays
            // out again.
            refreshViews(); //更新畫面
            return true;
        }
    };

    //工作列的寬度和高度設定
    public static class ToolbarSize
    {
        /**
         * Each value is either an integer in layout units, multiplied by LayoutMetrics.scale, or a
         * percentage such as "50%" of the full pixel width or height. 100% or more means
         * MATCH_PARENT. With the default "0", the toolbar has zero size.
         */
        public String width = "0", height = "0";
    }

    //更新畫面分割拖移分隔線及各邊選單位置布局
    public void updateLayout()
    {
        // Sizes are computed in unscaled units and multiplied by scale only when written to
        // LayoutParams. If controller is null, a default LayoutMetrics is used instead.
        LayoutMetrics imageTransform = (controller != null ? ((MainController) controller).getLayoutMetrics() : new LayoutMetrics());
        // For example, width 1080 px at scale 2 gives 540 units. The cast truncates any fraction.
        int actualWidth = (int) (imageTransform.width / imageTransform.scale);
        int actualHeight = (int) (imageTransform.height / imageTransform.scale) - 36; //扣除36的保留高度

        //兩個頁面之間的間隔
        int splitGap = 1;

        // The one-unit gap applies only while both pages are on screen, that is, for a ratio from
        // 0.1 to 0.9.
        if (splitRatio >= 0.1 && splitRatio <= 0.9) splitGap = 1;
        else splitGap = 0;

        //分割模式下比例過小或過大時隱藏對應的頁面
        if (pageMode != PageMode.SINGLE_PAGE_MODE)
        {
            // Ratios under 0.1 snap to 0 and hide the main page. Ratios over 0.9 snap to 1 and
            // hide the split page. The first check runs before the second, so a ratio snapped to 0
            // still passes the second check and leaves the split page visible.
            if (splitRatio >= 0.1) mainWebView.setVisibility(VISIBLE);
            else
            {
                splitRatio = 0; //隱藏頁面時把比率歸為0
                mainWebView.setVisibility(INVISIBLE);
            }

            if (splitRatio <= 0.9) splitPaneWebView.setVisibility(VISIBLE);
            else
            {
                splitRatio = 1; //隱藏頁面時把比率歸為1
                splitPaneWebView.setVisibility(INVISIBLE);
            }
        }

        //依分割模式設定頁面的大小和位置
        LayoutParams layout = null, sizeParams = null;
        int newWidth = 0, newHeight = 0;

        switch (pageMode)
        {
            case SINGLE_PAGE_MODE:

                // In single-page mode the main page fills the width, and its height keeps the
                // 36-unit reserve.
                layout = (LayoutParams) mainWebView.getLayoutParams();

                layout.width = LayoutParams.MATCH_PARENT;
                layout.height = (int) (actualHeight * imageTransform.scale);

                mainWebView.setLayoutParams(layout);

                //單頁模式時隱藏分割頁面
                mainWebView.setVisibility(VISIBLE);
                splitPaneWebView.setVisibility(INVISIBLE);
                break;

            case HORIZONTIAL_SPLIT_PANE_MODE:

                // Worked example: ratio 0.5, actualWidth 540, scale 2, gap 1. mainWidth is 270, so
                // the main width is 269*2 = 538 px. The split width is (540-270-2)*2 = 536 px, and
                // its leftMargin is 1080-536 = 544 px, which right-aligns it and leaves 6 px
                // between the pages.
                int mainWidth = (int) (splitRatio * actualWidth);

                sizeParams = (LayoutParams) mainWebView.getLayoutParams();

                sizeParams.width = (int) ((mainWidth - splitGap) * imageTransform.scale);
                newHeight = sizeParams.height = (int) (actualHeight * imageTransform.scale);

                mainWebView.setLayoutParams(sizeParams);

                layout = (LayoutParams) splitPaneWebView.getLayoutParams();

                newWidth = layout.width = (int) ((actualWidth - mainWidth - splitGap * 2) * imageTransform.scale);
                layout.height = newHeight;
                layout.topMargin = 0;
                // Right-aligns the split page by subtracting its width from the full scaled width.
                layout.leftMargin = (int) (actualWidth * imageTransform.scale) - newWidth;

                splitPaneWebView.setLayoutParams(layout);

                layout = (LayoutParams) horizontalSplitButton.getLayoutParams();

                // The top margin is half of (actualHeight - 32) units, using integer division,
                // then scaled.
                layout.topMargin = (int) (((actualHeight - 32) / 2) * imageTransform.scale);

                // At the extremes the button is pinned to an edge: 0, or 52 units in from the
                // right. Otherwise it sits 26 units left of the main page's edge, so it follows
                // the drag.
                if (splitRatio <= 0.1) layout.leftMargin = 0;
                else if (splitRatio >= 0.9) layout.leftMargin = (int) ((actualWidth - 52) * imageTransform.scale);
                else layout.leftMargin = (int) ((mainWidth - 26) * imageTransform.scale);

                horizontalSplitButton.setLayoutParams(layout);
                break;

            case VERTICAL_SPLIT_PANE_MODE:

                // Same scheme as the horizontal case, applied along the height. For example, ratio
                // 0.25 and actualHeight 864 give mainHeight 216.
                int mainHeight = (int) (splitRatio * actualHeight);

                sizeParams = (LayoutParams) mainWebView.getLayoutParams();

                newWidth = sizeParams.width = (int) (actualWidth * imageTransform.scale);
                sizeParams.height = (int) ((mainHeight - splitGap) * imageTransform.scale);

                mainWebView.setLayoutParams(sizeParams);

                layout = (LayoutParams) splitPaneWebView.getLayoutParams();

                layout.width = newWidth;
                newHeight = layout.height = (int) ((actualHeight - mainHeight - splitGap * 2) * imageTransform.scale);
                // Bottom-aligns the split page by subtracting its height from the full scaled
                // height.
                layout.topMargin = (int) (actualHeight * imageTransform.scale) - newHeight;
                layout.leftMargin = 0;

                splitPaneWebView.setLayoutParams(layout);

                layout = (LayoutParams) verticalSplitButton.getLayoutParams();

                layout.leftMargin = (int) (((actualWidth - 32) / 2) * imageTransform.scale);

                if (splitRatio <= 0.1) layout.topMargin = 0;
                else if (splitRatio >= 0.9) layout.topMargin = (int) ((actualHeight - 52) * imageTransform.scale);
                else layout.topMargin = (int) ((mainHeight - 26) * imageTransform.scale);

                verticalSplitButton.setLayoutParams(layout);
                break;
        }

        //改變顯示文字搜尋webview元件大小以及隱藏/重新顯示
        sizeParams = (LayoutParams) textSearchWebView.getLayoutParams();

        sizeParams.width = LayoutParams.MATCH_PARENT;
        sizeParams.height = LayoutParams.MATCH_PARENT;

        textSearchWebView.setLayoutParams(sizeParams);

        sizeParams = (LayoutParams) splitPaneTextSearchWebView.getLayoutParams();

        sizeParams.width = LayoutParams.MATCH_PARENT;
        sizeParams.height = LayoutParams.MATCH_PARENT;

        splitPaneTextSearchWebView.setLayoutParams(sizeParams);

        //重設文字搜尋元件的放置區域
        setWebViewVisibility(textSearchWebView, mainPageState.textSearchVisible);
        setWebViewVisibility(splitPaneTextSearchWebView, splitPageState.textSearchVisible);

        //重設/重新放置主工具或工作列元件的放置區域
        layoutWebView(toolsWebView, mainPageState.rect, mainPageState.toolsVisible);
        layoutWebView(splitPaneToolsWebView, splitPageState.rect, splitPageState.toolsVisible);

        //重新設定工作列位置
        newWidth = 0;
        newHeight = 0;

        LayoutMetrics imageTransform2 = (controller != null ? ((MainController) controller).getLayoutMetrics() : new LayoutMetrics());

        // The toolbar follows the active page's hidden flag.
        PageState pageState = (activePane == ActivePane.MAIN_PAGE_ACTIVE ? mainPageState : splitPageState);

        //如果工作列需要被隱藏或者頁面正在載入就把顯示工作列的元件隱藏
        if (pageState.hidden || pageLoading)
        {
            setBackgroundColor(Color.WHITE);
            toolbarWebView.setVisibility(INVISIBLE);
        }
        else
        {
            //要求存放工具列的元件更改元件位置和大小, 並且把工作列重新顯示
            if (toolbarSize.width.endsWith("%"))
            {
                String numberPart = toolbarSize.width.substring(0, toolbarSize.width.length() - 1);
                int percent = (new BigDecimal(numberPart)).intValue();
                if (percent >= 100) newWidth = LayoutParams.MATCH_PARENT;
                else newWidth = imageTransform2.width * percent / 100;
            }
            else newWidth = (int) (Integer.valueOf(toolbarSize.width) * imageTransform2.scale);

            if (toolbarSize.height.endsWith("%"))
            {
                String numberPart = toolbarSize.height.substring(0, toolbarSize.height.length() - 1);
                int percent = (new BigDecimal(numberPart)).intValue();
                if (percent >= 100) newHeight = LayoutParams.MATCH_PARENT;
                else newHeight = imageTransform2.height * percent / 100;
            }
            else newHeight = (int) (Integer.valueOf(toolbarSize.height) * imageTransform2.scale);

            sizeParams = (LayoutParams) toolbarWebView.getLayoutParams();

            sizeParams.width = newWidth;
            sizeParams.height = newHeight;

            toolbarWebView.setLayoutParams(sizeParams);

            // Single-page mode gets a white background, and both split modes get light gray.
            switch (pageMode)
            {
                case SINGLE_PAGE_MODE:
                    setBackgroundColor(Color.WHITE);
                    break;

                case HORIZONTIAL_SPLIT_PANE_MODE:
                case VERTICAL_SPLIT_PANE_MODE:
                    setBackgroundColor(Color.LTGRAY);
                    break;
            }

            toolbarWebView.setVisibility(VISIBLE);
        }

        // Runs last so the toolbar gets the page mode and active page only after every view is
        // placed.
        updateToolbarStatus(); //網頁元件放置區域都重設好後執行工具列狀態更新的步驟
    }

    //更新布局並在延遲後執行縮放操作
    public void refreshViews()
    {
        // Both split modes are collapsed to one orientation based on the current aspect ratio.
        // Single-page mode is left as it is.
        LayoutMetrics imageTransform = (controller != null ? ((MainController) controller).getLayoutMetrics() : new LayoutMetrics());
        int actualWidth, actualHeight;

        actualWidth = (int) (imageTransform.width / imageTransform.scale);
        actualHeight = (int) (imageTransform.height / imageTransform.scale);

        // Wider-or-equal screens split horizontally, taller ones vertically. For example, 540x900
        // units gives VERTICAL_SPLIT_PANE_MODE.
        if (pageMode != PageMode.SINGLE_PAGE_MODE)
        {
            setPageMode(actualWidth >= actualHeight ? PageMode.HORIZONTIAL_SPLIT_PANE_MODE : PageMode.VERTICAL_SPLIT_PANE_MODE);
        }

        //更新工作列和各按鈕位置的布局
        updateLayout();

        // Built here and handed to DelayedPoster with a delay of 100 and this view, so the scale
        // scripts run after the new sizes are applied.
        Runnable eventHandler = new Runnable ()
        {
            //延後進行縮放
            @Override
            public void run()
            {
                if (textSearchWebView.getVisibility() == View.VISIBLE)
                {
                    ((MainController) controller).evaluateScaleScript(textSearchWebView);
                }

                if (splitPaneTextSearchWebView.getVisibility() == View.VISIBLE)
                {
                    ((MainController) controller).evaluateScaleScript(splitPaneTextSearchWebView);
                }

                // In single-page mode the split page is INVISIBLE, so the ratio check on the split
                // page never triggers a scale there.
                if (mainWebView.getVisibility() == View.VISIBLE && (pageMode == PageMode.SINGLE_PAGE_MODE || splitRatio >= 0.1))
                {
                    ((MainController) controller).evaluateScaleScript(mainWebView);
                }

                if (splitPaneWebView.getVisibility() == View.VISIBLE && splitRatio <= 0.9)
                {
                    ((MainController) controller).evaluateScaleScript(splitPaneWebView);
                }

                updateToolbarStatus();
            }
        };

        // Reads controller without a null check, unlike the LayoutMetrics lookup above.
        ExecutorService cachedExecutor = ((MainController) controller).appConfig.cachedExecutor;

        cachedExecutor.submit(new DelayedPoster(this, 100, eventHandler)); //100毫秒後執行縮放操作
    }

    //設定選擇項目對應的畫面
    public void setActivePane(ActivePane activeMode, boolean prodClicked)
    {
        // Does nothing if the requested page is already active. Otherwise "current" below means
        // the page being left.
        if (this.activePane != activeMode)
        {
            HashMap<String, String> currentButtonStatus, otherButtonStatus;
            WebView currentWebView;
            WebView otherWebView;

            if (this.activePane == ActivePane.MAIN_PAGE_ACTIVE)
            {
                currentButtonStatus = mainPageState.buttonStatus;
                currentWebView = mainWebView;
                otherButtonStatus = splitPageState.buttonStatus;
                otherWebView = splitPaneWebView;
            }
            else
            {
                currentButtonStatus = splitPageState.buttonStatus;
                currentWebView = splitPaneWebView;
                otherButtonStatus = mainPageState.buttonStatus;
                otherWebView = mainWebView;
            }

            String selectedIndex = currentButtonStatus.get("selectedButtonIndex");
            // A missing or blank index becomes -1. A non-numeric value throws
            // NumberFormatException.
            int activateIndex = (selectedIndex == null || selectedIndex.trim().equals("") ? -1 : Integer.valueOf(selectedIndex.trim()));

            // Only on a tap-driven switch, and only for a button in ProgressCodes' second group,
            // does the code close the native tools on the page being left. It then re-fires the
            // same button on the page being entered.
            if (prodClicked && ProgressCodes.getInstance().secondGroup.contains(activateIndex))
            {
                currentWebView.evaluateJavascript("BY_ToolsController.closeAllNativeTools();", null); //先關閉目前頁面的所有原生工具

                //另一頁的同一個按鈕可用時才延遲點擊該按鈕
                if (otherButtonStatus.get(selectedIndex) != null && otherButtonStatus.get(selectedIndex).equals("true"))
                {
                    Runnable activateButton = new Runnable()
                    {
                        @Override
                        public void run() //在另一頁觸發同一個按鈕
                        {
                            otherWebView.evaluateJavascript(
                                    "BY_NativeButtonsController.button" + selectedIndex + "ActionPerformed();", null);
                        }
                    };

                    ExecutorService cachedExecutor = ((MainController) controller).appConfig.cachedExecutor;

                    cachedExecutor.submit(new DelayedPoster(this, 100, activateButton)); //延遲點擊不同頁面同一個按鈕
                }
            }

            // Set after the delayed click is scheduled. By the time the 100 ms runnable runs, the
            // new page is already active.
            activePane = activeMode;
        }
    }

    //更新目前狀態到工具列位置
    public void updateToolbarStatus()
    {
        // The flags are written into the active page's own map, so they stay there and go out with
        // every later update until loadButtonStatus replaces the map.
        HashMap<String, String> buttonStatus = (activePane == ActivePane.MAIN_PAGE_ACTIVE ? mainPageState.buttonStatus : splitPageState.buttonStatus);

        buttonStatus.put("isSinglePage", String.valueOf(pageMode == PageMode.SINGLE_PAGE_MODE)); //指示目前是單頁或是分割兩頁
        buttonStatus.put("isHoriMode", String.valueOf(pageMode == PageMode.HORIZONTIAL_SPLIT_PANE_MODE)); //指示目前是水平式或者垂直式畫面分割
        buttonStatus.put("isMainActive", String.valueOf(activePane == ActivePane.MAIN_PAGE_ACTIVE)); //指示目前是在主畫面作動或者分割畫面作動

        buttonStatus.put("isMDMLocked", String.valueOf(MdmManager.getInstance().mdmViewVisible)); //指示目前是否被MDM鎖定
        buttonStatus.put("isDefaultSizeScreen", "true"); //指示目前是預設尺寸的螢幕

        // The map goes to JSON, then through TextCodec, then into JsBridgeScript's respond script.
        // The appended call runs only if the page defines ToolbarController.setNativeButtonStatus.
        String jsStatusObject = (new Gson()).toJson(buttonStatus);
        String respond = JsBridgeScript.buildRespondScript(TextCodec.encodeString(jsStatusObject));

        respond += "if (window.ToolbarController && window.ToolbarController.setNativeButtonStatus) { ToolbarController.setNativeButtonStatus(); } ";
        toolbarWebView.evaluateJavascript(respond, null);
    }

    public void setPageMode(PageMode pageMode)
    {
        // Does nothing if the mode is unchanged. It changes only visibility and does not lay out;
        // refreshViews calls updateLayout right after it.
        if (this.pageMode != pageMode)
        {
            this.pageMode = pageMode;

            if (pageMode != PageMode.SINGLE_PAGE_MODE) splitPaneWebView.setVisibility(VISIBLE);
            else splitPaneWebView.setVisibility(INVISIBLE);

            //模式代碼不是6且為水平分割模式時才顯示水平分割拖動鈕
            AppConfig appConfig = ((MainController) controller).appConfig;
            // The drag buttons are always hidden when the configured orientation is
            // SENSOR_LANDSCAPE, whatever the mode.
            if (appConfig.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || pageMode != PageMode.HORIZONTIAL_SPLIT_PANE_MODE) horizontalSplitButton.setVisibility(INVISIBLE);
            else horizontalSplitButton.setVisibility(VISIBLE);

            //模式代碼不是6且為垂直分割模式時才顯示垂直分割拖動鈕
            if (appConfig.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || pageMode != PageMode.VERTICAL_SPLIT_PANE_MODE) verticalSplitButton.setVisibility(INVISIBLE);
            else verticalSplitButton.setVisibility(VISIBLE);
        }
    }

    //建構子
    public EBookPageView(Context context, AttributeSet attrs)
    {
        // Only the superclass is set up here. All child views and controller are assigned by other
        // code afterwards.
        super(context, attrs);
    }

    public static enum PageMode
    {
        SINGLE_PAGE_MODE, HORIZONTIAL_SPLIT_PANE_MODE, VERTICAL_SPLIT_PANE_MODE
    }

    public static enum ActivePane
    {
        MAIN_PAGE_ACTIVE, SPLIT_PANE_ACTIVE
    }

    /**
     * setSelectedGroupButtonType maps these values to the toolbar group names.
     */
    public static enum GroupButtonType
    {
        DRAWING, ON_PAGE_RESOURCE, SPLIT_PANE
    }

    //清空分割頁面的各種顯示狀態
    public void resetSplitPaneState()
    {
        // Leaves rect and buttonStatus untouched and does not lay out again.
        splitPageState.textSearchVisible = false;
        splitPageState.toolsVisible = false;
        splitPageState.hidden = false;
    }

    //保存每頁各種顯示狀態的類別
    public static class PageState
    {
        //是否需要顯示文字搜尋元件
        public boolean textSearchVisible = false;

        //是否需要顯示工具列元件
        public boolean toolsVisible = false;

        //工作列是否被隱藏
        public boolean hidden = false;

        //工作列目前狀態
        public HashMap<String, String> buttonStatus = new HashMap<String, String>();

        //主工具或工作列元件區域的設定
        public PageRect rect = null;
    }

    //工具網頁元件放置區域的設定
    public static class PageRect
    {
        //放置區域的寬度和高度
        public String width = "", height = "";

        //位置的設定
        public int top = 0, bottom = -1, left = 0, right = -1;
    }

    //設定webview元件
    public final void configureWebView(final WebView targetWebView, boolean pageZoomable, boolean transparent)
    {
        // Called once per view and again from setPageZoomable. Every call reapplies all settings
        // and installs fresh chrome and view clients. Only the zoom and viewport settings depend
        // on pageZoomable.
        targetWebView.getSettings().setJavaScriptEnabled(true); //支援javascript
        targetWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //支援由javascript打開窗口
        targetWebView.getSettings().setDomStorageEnabled(true); //支援DOM儲存
        targetWebView.getSettings().setMediaPlaybackRequiresUserGesture(false); //影視自動播放
        targetWebView.getSettings().setAllowFileAccessFromFileURLs(false); //不允許本機檔案網址存取其他本機檔案
        targetWebView.getSettings().setAllowUniversalAccessFromFileURLs(false); //不允許本機檔案網址存取任何來源
        targetWebView.getSettings().setDefaultTextEncodingName("utf-8"); //設定編碼
        targetWebView.getSettings().setSaveFormData(false); //不儲存表單資料
        targetWebView.getSettings().setAllowFileAccess(true); //允許webview讀取檔案
        targetWebView.getSettings().setSupportMultipleWindows(false); //不支援多重視窗
        targetWebView.getSettings().setSupportZoom(pageZoomable);
        targetWebView.getSettings().setBuiltInZoomControls(pageZoomable); //按照boolean值是否支援放大縮小的控制
        targetWebView.getSettings().setDisplayZoomControls(false); //不顯示放大縮小控制圖標
        targetWebView.getSettings().setLoadWithOverviewMode(pageZoomable); //支援縮放
        targetWebView.getSettings().setUseWideViewPort(pageZoomable); //支援縮放

        if (transparent)
        {
            //當需要透明背景加入產生透明效果的動作
            targetWebView.setBackgroundColor(Color.TRANSPARENT);

            // Also zeroes the alpha of any background drawable, so the page behind shows through.
            if (targetWebView.getBackground() != null) targetWebView.getBackground().setAlpha(0);
        }

        //使用預設的alert處理
        targetWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            //當觸發alert事件時作
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                return false;
            }
        });

        //由webview自行載入網址
        targetWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            //不攔截網址載入
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }
        });
    }

    //作手指觸控targetWebView元件的事件處理
    public final class PageTouchListener implements OnTouchListener
    {
        /**
         * The detector normally wraps a WebViewGestureListener; any events not taken by the pinch
         * branch go to it.
         */
        public final GestureDetector gestureDetector;
        public final WebView webView;

        public PageTouchListener(WebView webView, GestureDetector gestureDetector)
        {
            this.webView = webView;
            this.gestureDetector = gestureDetector;
        }

        @Override
        //多點觸控的事件處理
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Stays false when a pinch pointer goes down or up, so the WebView still handles that
            // event and its own zoom keeps working.
            boolean result = false;

            try
            {
                //保存目前操作的點位置
                touchX = (int) motionEvent.getX();
                // Recorded for every event, including ones dropped by the multi-touch check.
                // getTouchX and getTouchY read these values.
                touchY = (int) motionEvent.getY();

                if (motionEvent.getPointerCount() >= 2 && !multiTouchEnabled) return false;

                //兩指觸控中有手指按下或離開時
                if (motionEvent.getPointerCount() == 2
                            && (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN))
                {
                    // Any view other than mainWebView, including null, reads the split page's map.
                    HashMap<String, String> buttonStatus;

                    if (webView == mainWebView) buttonStatus = mainPageState.buttonStatus;
                    else buttonStatus = splitPageState.buttonStatus;

                    String selectedIndex = buttonStatus.get("selectedButtonIndex");
                    int activateIndex = (selectedIndex == null || selectedIndex.trim().equals("") ? -1 : Integer.valueOf(selectedIndex.trim()));

                    //目前選擇的按鈕屬於第一類按鈕時不作縮放處理
                    if (!ProgressCodes.isFirstGroup(activateIndex))
                    {
                        // After a finger of a pinch lifts, the page's onscale hook, if defined,
                        // runs 500 ms later in the page.
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) //兩指中有一指離開螢幕
                        {
                            // With no bound view, both pages are notified. If the split page view
                            // is null, only the main page is.
                            if (webView == null) //未指定網頁元件時通知主頁及分割頁
                            {
                                String script = "if (window.onscale) { setTimeout(function(){ window.onscale();}, 500); }";

                                mainWebView.evaluateJavascript(script, null);

                                if (splitPaneWebView == null) return false;

                                splitPaneWebView.evaluateJavascript(script, null);
                            }
                            else
                            {
                                // On ACTION_POINTER_DOWN the branch below sets
                                // PAUSE_ON_SCROLL_ACTION on the page's tools controller while the
                                // pinch runs.
                                webView.evaluateJavascript("if (window.onscale) { setTimeout(function(){ window.onscale();}, 500); }", null);
                            }
                        }
                        else if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
                        {
                            //縮放開始時暫停工具的捲動動作
                            webView.evaluateJavascript("if (window.BY_ToolsController) { BY_ToolsController.PAUSE_ON_SCROLL_ACTION = true; }", null);
                        }
                    }
                }
                else result = gestureDetector.onTouchEvent(motionEvent);
            }
            catch (Throwable error)
            {
            }

            // Any exception is swallowed, and the value reached so far is returned: false unless
            // the detector had already returned true.
            return result;
        }
    }

    public final class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        public final WebView webView;

        /**
         * The horizontal scroll position, read on down and read again at fling time. A rightward
         * fling triggers button 1 only when this is 0.
         */
        public int scrollStartX = 0;

        public WebViewGestureListener(WebView webView)
        {
            this.webView = webView;
        }

        @Override
        //手指按下屏幕时执行
        public boolean onDown(MotionEvent motionEvent)
        {
            boolean result = false;

            try
            {
                // Always returns false. Touching the inactive page makes it active, treated as a
                // tap, and relayouts. Touching the already active page returns early without a
                // relayout.
                scrollStartX = webView.getScrollX();

                if (webView == mainWebView && activePane != ActivePane.MAIN_PAGE_ACTIVE)
                {
                    setActivePane(ActivePane.MAIN_PAGE_ACTIVE, true);
                }
                else if (webView == splitPaneWebView && activePane != ActivePane.SPLIT_PANE_ACTIVE)
                {
                    setActivePane(ActivePane.SPLIT_PANE_ACTIVE, true);
                }
                else return result;

                updateLayout();
            }
            catch (Throwable error)
            {
            }

            return result;
        }

        @Override
        //手指滑動時執行
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY)
        {
            boolean result = false;

            try
            {
                HashMap<String, String> _buttonStatus = (webView == mainWebView ? mainPageState.buttonStatus : splitPageState.buttonStatus);

                //目前選擇的按鈕屬於第一類按鈕時不作任何事
                String selectedIndex = _buttonStatus.get("selectedButtonIndex"); //已選擇的按鈕序號
                // While a first-group button is selected, flings do nothing and return false.
                int activateIndex = (selectedIndex == null || selectedIndex.trim().equals("") ? -1 : Integer.valueOf(selectedIndex.trim()));

                if (!ProgressCodes.isFirstGroup(activateIndex))
                {
                    scrollStartX = webView.getScrollX();

                    // The vertical drift must stay under 50 px. A horizontal travel of more than
                    // 120 px plus a speed over 200 selects a direction. For example, a down at x
                    // 600 and an up at x 420 is a 180 px leftward swipe, which fires button 0 if
                    // the page marked "0" as "true".
                    if (Math.abs(motionEvent2.getY() - motionEvent.getY()) < 50) //垂直方向偏移需小於50
                    {
                        if (motionEvent.getX() - motionEvent2.getX() > 120 && Math.abs(velocityX) > 200)
                        {
                            if ("true".equals(_buttonStatus.get("0")))
                            {
                                webView.evaluateJavascript("BY_NativeButtonsController.button0ActionPerformed();", null);
                                result = true;
                            }
                        }
                        else if (motionEvent2.getX() - motionEvent.getX() > 120 && Math.abs(velocityX) > 200)
                        {
                            //頁面未橫向捲動時才觸發按鈕1
                            if (scrollStartX == 0 && "true".equals(_buttonStatus.get("1")))
                            {
                                webView.evaluateJavascript("BY_NativeButtonsController.button1ActionPerformed();", null);
                                result = true;
                            }
                        }
                    }
                }
            }
            catch (Throwable error)
            {
            }

            return result;
        }

        @Override
        //手指双击屏幕时执行
        public boolean onDoubleTap(MotionEvent motionEvent)
        {
            // Marks double taps as consumed. The detector passes true back, so PageTouchListener
            // returns true and the WebView does not handle that event itself.
            return true;
        }
    }

    //依照設定的區域放置工具網頁元件或將其隱藏
    public final void layoutWebView(WebView webView, PageRect rect, boolean needShow)
    {
        // Any view that is not the active page's tools view is hidden, as is any view with
        // needShow false or a null rect.
        WebView activeView = (activePane == ActivePane.MAIN_PAGE_ACTIVE ? toolsWebView : splitPaneToolsWebView);
        LayoutMetrics imageTransform = (controller != null ? ((MainController) controller).getLayoutMetrics() : new LayoutMetrics());

        //需要顯示、已有區域設定並且webview元件和目前活動的webview為同一個
        if (needShow && rect != null && activeView == webView)
        {
            int newWidth = 0, newHeight = 0;
            webView.setVisibility(View.VISIBLE);

            // Percentages are parsed with Integer.valueOf here, not BigDecimal, so only whole
            // numbers are accepted, for example "30%" of 1080 px gives 324.
            if (rect.width.endsWith("%"))
            {
                int percent = Integer.valueOf(rect.width.substring(0, rect.width.length() - 1));

                if (percent >= 100) newWidth = LayoutParams.MATCH_PARENT;
                else newWidth = imageTransform.width * percent / 100;
            }
            else newWidth = (int) (Integer.valueOf(rect.width) * imageTransform.scale);

            if (rect.height.endsWith("%"))
            {
                int percent = Integer.valueOf(rect.height.substring(0, rect.height.length() - 1));

                if (percent >= 100) newHeight = LayoutParams.MATCH_PARENT;
                else newHeight = imageTransform.height * percent / 100;
            }
            else newHeight = (int) (Integer.valueOf(rect.height) * imageTransform.scale);

            //指定新的web元件位置
            LayoutParams newLayout = new LayoutParams(newWidth, newHeight);

            // Always anchored to the top. A non-negative bottom is turned into a top margin:
            // height 2000, newHeight 400, bottom 10 at scale 2 gives 2000-400-20 = 1580.
            newLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            if (rect.bottom >= 0)
            {
                newLayout.topMargin = (int) (imageTransform.height - newHeight - rect.bottom * imageTransform.scale);
            }
            else newLayout.topMargin = (int) (rect.top * imageTransform.scale);

            // A non-negative right wins over left. The PageRect default of -1 aligns to the left.
            if (rect.right >= 0)
            {
                newLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                newLayout.rightMargin = (int) (rect.right * imageTransform.scale);
            }
            else
            {
                newLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                newLayout.leftMargin = (int) (rect.left * imageTransform.scale);
            }

            webView.setLayoutParams(newLayout);
        }
        else webView.setVisibility(View.INVISIBLE);
    }

    public final void setWebViewVisibility(WebView webView, boolean visible)
    {
        // A view is shown only if it is the active page's text-search view and the flag is true.
        WebView textSearchView = (activePane == ActivePane.MAIN_PAGE_ACTIVE ? textSearchWebView : splitPaneTextSearchWebView);
        webView.setVisibility((textSearchView == webView && visible) ? VISIBLE : INVISIBLE);
    }

    public HashMap<String, String> getActiveButtonStatusMap()
    {
        // Returns the PageState's own map, not a copy, but loadButtonStatus later swaps in a new
        // map.
        return (activePane == ActivePane.SPLIT_PANE_ACTIVE ? splitPageState : mainPageState).buttonStatus;
    }

    public HashMap<String, String> getInactiveButtonStatusMap()
    {
        return (activePane == ActivePane.SPLIT_PANE_ACTIVE ? mainPageState : splitPageState).buttonStatus;
    }

    public ActivePane getActivePane()
    {
        return this.activePane;
    }

    public WebView getActiveTextSearchView()
    {
        return (activePane == ActivePane.SPLIT_PANE_ACTIVE ? splitPaneTextSearchWebView : textSearchWebView);
    }

    public WebView getTextSearchWebView()
    {
        return textSearchWebView;
    }

    public WebView getActiveToolsView()
    {
        return (activePane == ActivePane.SPLIT_PANE_ACTIVE ? splitPaneToolsWebView : toolsWebView);
    }

    public WebView getToolsWebView()
    {
        return this.toolsWebView;
    }

    public WebView getSplitPaneTextSearchWebView()
    {
        return splitPaneTextSearchWebView;
    }

    public WebView getSplitPaneToolsWebView()
    {
        return splitPaneToolsWebView;
    }

    public WebView getActiveView()
    {
        return (activePane == ActivePane.SPLIT_PANE_ACTIVE ? splitPaneWebView : mainWebView);
    }

    public PageMode getPageMode()
    {
        return this.pageMode;
    }

    public WebView getToolbarWebView()
    {
        return this.toolbarWebView;
    }

    public WebView getWebView()
    {
        return this.mainWebView;
    }

    public WebView getSplitPaneWebView()
    {
        return splitPaneWebView;
    }

    public double getSplitRatio()
    {
        return this.splitRatio;
    }

    //設定文字搜尋元件是否顯示, 同時清除兩頁工具及工作列的隱藏狀態
    public void setPageVisibleFlag(WebView webView, boolean textSearchVisible)
    {
        PageState pageState;

        // Clears the tools and hidden flags on both pages before setting the text-search flag.
        mainPageState.toolsVisible = false;

        mainPageState.hidden = false;

        splitPageState.toolsVisible = false;

        splitPageState.hidden = false;

        // The split page view and its text-search view map to the split state. Any other view,
        // including null, maps to the main state.
        if (webView == splitPaneWebView || webView == splitPaneTextSearchWebView)
        {
            pageState = splitPageState;
        }
        else
        {
            pageState = mainPageState;
        }

        pageState.textSearchVisible = textSearchVisible;
        updateLayout();
    }

    //設定工具是否顯示及工作列是否隱藏, 同時關閉兩頁的文字搜尋元件
    public void setPageFlags(WebView webView, boolean toolsVisible, boolean hidden)
    {
        PageState pageState;

        // The reverse of setPageVisibleFlag: text search is closed on both pages, and only the
        // chosen page's tools and hidden flags change.
        mainPageState.textSearchVisible = false;
        splitPageState.textSearchVisible = false;

        if (webView == splitPaneWebView || webView == splitPaneToolsWebView)
        {
            pageState = splitPageState;
        }
        else
        {
            pageState = mainPageState;
        }

        pageState.toolsVisible = toolsVisible;
        pageState.hidden = hidden;

        updateLayout(); //依新的設定重新布局
    }

    //設定工具網頁元件的放置區域
    public void setPageRect(WebView webView, String width, String height, int rectTop, int rectBottom, int rectLeft, int rectRight)
    {
        PageState pageState;
        PageRect pageRect;

        // A new PageRect replaces the old one on every call. The split page view and its tools
        // view select the split state.
        if (webView == splitPaneWebView || webView == splitPaneToolsWebView)
        {
            pageState = splitPageState;
            pageRect = new PageRect();
        }
        else
        {
            pageState = mainPageState;
            pageRect = new PageRect();
        }

        pageState.rect = pageRect;

        pageRect.width = width;
        pageRect.height = height;
        pageRect.top = rectTop;
        pageRect.bottom = rectBottom;
        pageRect.left = rectLeft;
        pageRect.right = rectRight;

        updateLayout(); //依新的設定重新布局
    }

    public void setSplitRatio(double splitRatio)
    {
        // Stores the value as given, with no clamping and no relayout. updateLayout snaps it
        // later.
        this.splitRatio = splitRatio;
    }

    public void setToolbarLoaded(boolean loaded)
    {
        this.toolbarLoaded = loaded;
    }

    //由工作列元件按切按鈕時設定狀態
    public void setSelectedGroupButtonType(GroupButtonType selectedButtonGroup)
    {
        String selectedGroup = "";

        switch (selectedButtonGroup)
        {
            case DRAWING:
                selectedGroup = "grp-drawing";
                break;

            case ON_PAGE_RESOURCE:
                selectedGroup = "grp-page";
                break;

            case SPLIT_PANE:

                // Any mode other than horizontal split, including single-page mode, yields
                // "grp-v-split".
                if (pageMode == PageMode.HORIZONTIAL_SPLIT_PANE_MODE) selectedGroup = "grp-split";
                else selectedGroup = "grp-v-split";

                break;
        }

        // The group name goes through the same TextCodec and respond-script path as the button
        // status. The appended call runs only if the toolbar defines setSelectedGrpButton.
        String respond = JsBridgeScript.buildRespondScript(TextCodec.encodeString(selectedGroup));

        respond += " if (window.ToolbarController && window.ToolbarController.setSelectedGrpButton) { ToolbarController.setSelectedGrpButton(); } ";
        toolbarWebView.evaluateJavascript(respond, null);
    }

    //是否允許放大縮小畫面
    public void setPageZoomable(boolean pageZoomable)
    {
        this.pageZoomable = pageZoomable;

        // Only the two page views are reconfigured; the overlay and toolbar views keep their
        // settings.
        configureWebView(mainWebView, this.pageZoomable, false);
        configureWebView(splitPaneWebView, this.pageZoomable, false);
    }

    public int getTouchX()
    {
        return this.touchX;
    }

    public int getTouchY()
    {
        return this.touchY;
    }

    public void loadButtonStatus(WebView targetWebView, String buttonStatus)
    {
        PageState targetState;
        Gson gson;

        // A report of loaded button status ends the loading state, so the next layout shows the
        // toolbar again.
        pageLoading = false;

        // mainWebView selects the main state. Any other view, including null, selects the split
        // state.
        if (targetWebView == mainWebView)
        {
            targetState = mainPageState;
            gson = new Gson();
        }
        else
        {
            targetState = splitPageState;
            gson = new Gson();
        }

        // The encoded string is decoded and parsed into a new map. This drops the flags
        // updateToolbarStatus added, and the next update writes them again.
        targetState.buttonStatus = gson.fromJson(TextCodec.decodeString(buttonStatus), JsBridgeScript.TYPE_HASH_MAP);

        //只有未指定頁面或目前作用中的頁面才更新畫面
        if (targetWebView == null || targetWebView == getActiveView())
        {
            // A report from the inactive page only stores its map and triggers no relayout.
            refreshViews();
        }
    }
}

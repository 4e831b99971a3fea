package ag.a24h._leanback.activities;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h._leanback.activities.fragments.preview.PreviewStack;
import ag.a24h._leanback.playback.KeyManager;
import ag.a24h._leanback.presenters.cards.CardPresenter;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.People;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.UsersChannel;
import ag.a24h.databinding.FragmentPreviewBinding;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.system.ImageShow;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The main screen: the page stack of the current row set over a preview panel of the focused item, the
 * side menu, the full-screen row grid, person and search pages and the player (BaseActivity). It opens the
 * page given by a deep link, or the current row set's page.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    protected FragmentPreviewBinding preview;
    protected final PreviewStack previewStack = new PreviewStack();
    protected View mainLoader;
    private boolean rowSetsAsked = false;
    /** The description lines the content info may take (description_visible: fewer while a licence line shows). */
    private int descriptionLines = 7;
    /** A page asked for by startMain(page, flag) while the main page was still being built. */
    private String pendingPage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        preview = FragmentPreviewBinding.inflate(getLayoutInflater(), root, false);
        preview.getRoot().setFocusable(false);
        root.addView(preview.getRoot(), root.indexOfChild(home));   // over the player, under the pages
        previewStack.setCollBack((object, id) -> showPreview(object));

        ProgressBar loader = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GlobalVar.scaleVal(64), GlobalVar.scaleVal(64), Gravity.CENTER);
        root.addView(loader, params);
        loader.setVisibility(View.GONE);
        mainLoader = loader;

        DeepLinkManger.run(getIntent(), this, this::startMain);
    }

    /** Shows the current row set's page (the row-set list is loaded first when missing). */
    @Override
    public void startMain() {
        super.startMain();
        if (RowSets.getRowSets().length == 0 && !rowSetsAsked) {
            rowSetsAsked = true;
            showMainLoader(true);
            RowSets.list(new RowSets.Loader() {
                @Override
                public void onLoad(RowSets[] rowSets) {
                    startMain();
                }

                @Override
                public void onError(int code, Message message) {
                    rowSetsAsked = false;
                    showMainLoader(false);
                    GlobalVar.GlobalVars().error(message, 4);
                }
            });
            return;
        }
        rowSetsAsked = false;
        // Libraries (logos, VOD start) and the user's channel rights, when the start loader brought none.
        if (Library.getLibraries().length == 0) Library.load(null);
        UsersChannel.load(false, null);
        stackManager.changePage(RowSets.getCurrentRowSetID(), RowSets.getCurrentRowSet());
        showMainLoader(false);
        if (pendingPage != null) openPending();
    }

    /** Opens a page by name on top of the main page: "search" or "profile" (the main page is built first). */
    public void startMain(String page, boolean flag) {
        Log.i(TAG, "startMain: " + page);
        pendingPage = page;
        if (stackManager.getCurrentFragment() == null) startMain();
        else openPending();
    }

    /** The SEARCH key, when nothing on the page took it: KeyManager's "search". */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) return KeyManager.press(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    protected void openPending() {
        String page = pendingPage;
        pendingPage = null;
        if ("search".equals(page) && !(stackManager.getCurrentFragment() instanceof SearchFragment)) {
            stackManager.addFragment(new SearchFragment());
            action("show_back", 1);
        } else if ("profile".equals(page)) {
            openProfile();
        }
    }

    protected void showMainLoader(boolean show) {
        if (mainLoader == null) return;
        mainLoader.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) mainLoader.bringToFront();
    }

    /** Fills the preview panel with the item's title and picture (a person gets the round photo). */
    protected void showPreview(DataObject object) {
        if (preview == null) return;
        if (object instanceof DataObjectAdapter.DataView) object = ((DataObjectAdapter.DataView) object).object;
        if (object == null) {
            clearPreview();
            return;
        }
        preview.hidePreview.setVisibility(View.VISIBLE);
        preview.bigTitle.setText(CardPresenter.title(object));
        boolean person = object instanceof People;
        preview.personPreview.setVisibility(person ? View.VISIBLE : View.GONE);
        int w = 1280, h = 720;
        String url = object instanceof Content ? ((Content) object).getBackground(w, h) : CardPresenter.image(object, w, h);
        preview.productPreview.setImageDrawable(null);
        preview.personPreview.setImageDrawable(null);
        LinearLayout info = preview.getRoot().findViewById(R.id.content_info);
        if (object instanceof Content) ((Content) object).showContent(info, null, true, descriptionLines, false);
        else Content.clear(info);
        if (url == null || url.isEmpty()) return;
        try {
            ImageShow.load(url).into(person ? preview.personPreview : preview.productPreview);
        } catch (RuntimeException e) {
            Log.i(TAG, "preview image", e);
        }
    }

    protected void clearPreview() {
        previewStack.clear();
        if (preview == null) return;
        preview.bigTitle.setText("");
        preview.productPreview.setImageDrawable(null);
        preview.personPreview.setImageDrawable(null);
        Content.clear(preview.getRoot().findViewById(R.id.content_info));
    }

    @Override
    public synchronized void call(String action, long event, JObject object) {
        super.call(action, event, object);
        switch (action) {
            case "start_main":
                startMain();
                break;
            case "search":
                startMain("search", true);
                break;
            case "restore_data":
                // no page built yet (a deep link's dialog came first, as the packets one): the main page; falls through
                if (stackManager.getCurrentFragment() == null) startMain();
            case "pay_restore_focus":
            case "payment_fail":
                home.setVisibility(View.VISIBLE);
                restoreFocus();
                break;
            case "show_main_loader":
                showMainLoader(true);
                break;
            case "hide_main_loader":
                showMainLoader(false);
                break;
            case "pre_select_object":
                if (object instanceof DataObject) previewStack.push((DataObject) object);
                break;
            case "select_object":
            case "restore_select_object":
                if (object instanceof DataObject) {
                    previewStack.clear();
                    showPreview((DataObject) object);
                } else if ("select_object".equals(action)) clearPreview();
                break;
            case "clear_preview":
                clearPreview();
                break;
            case "hide_preview_content":
                if (preview != null) preview.hidePreview.setVisibility(View.INVISIBLE);
                break;
            case "description_visible":
            case "description_visible_quick":
            case "all_property_visible":
                if (preview != null) preview.bigTitle.setVisibility(event != 0 || "description_visible_quick".equals(action) ? View.VISIBLE : View.INVISIBLE);
                if (preview != null) preview.getRoot().findViewById(R.id.content_info).setAlpha(event != 0 ? 1 : 0);
                if ("description_visible".equals(action) && event != 0) descriptionLines = (int) event;
                break;
        }
    }
}

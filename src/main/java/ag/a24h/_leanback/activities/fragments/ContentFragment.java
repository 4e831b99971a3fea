/*
 * Drives a content card screen: a column of main menu buttons (purchase or play buttons from
 * metadata, then seasons, trailer, actors, description, similar, favorites), a sub-menu list and a
 * detail list to the right. The field state records the focus depth: 1 is the main button column,
 * 2 the sub-menu or description level, 3 the detail list. Key presses go through dispatchKeyEvent
 * to focusUP, focusDown, focusLeft and focusRight, which change state and move a shared focus
 * border by posting focus_position actions. ContentLoader fills content, metadata, seasons,
 * episodes and similar through the setters and then calls show(), which builds the buttons.
 * Selecting a button runs selectButtons to fill the two right-hand lists. Metadata reloads,
 * payments, favorites and playback run through asynchronous loaders whose callbacks rebuild the
 * menu, and many focus steps are posted with short delays so the grids are laid out before they
 * are touched.
 */
package ag.a24h._leanback.activities.fragments;

import static ag.common.tools.GlobalVar.scaleVal;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.fragments.content.ButtonsList;
import ag.a24h._leanback.activities.fragments.content.ButtonsScrollList;
import ag.a24h._leanback.activities.fragments.content.ContentLoader;
import ag.a24h._leanback.activities.fragments.content.FromState;
import ag.a24h._leanback.activities.fragments.content.SimilarFragment;
import ag.a24h._leanback.activities.fragments.tools.GuestFavControls;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.DeeplinkExitDialog;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.models.IconMenu;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.models.SaveState;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.tools.UpdateManager;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.models.People;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class ContentFragment extends Base24hFragment implements StackItem, ContentLoader.ContentFragment {
    protected static final String TAG = ContentFragment .class.getSimpleName();

    /**
     * Static switches shared by every instance: allowHideCard gates hiding the card on back,
     * allowMore makes focusRight consume the key and do nothing when false, allowSimilar gates
     * some(), payAllow gates the pay flow and playAllow gates trailer and playback starts.
     */
    public static boolean allowHideCard = true;
    public static boolean allowMore = true;
    public static boolean allowSimilar = true;
    public static boolean payAllow = true;
    public static boolean playAllow = true;

    /**
     * Raw view of the main button column; it is re-enabled after payment dialogs, while
     * buttonsList is the fragment used for its adapter and grid.
     */
    protected View buttonList;
    protected ButtonsScrollList buttonsList;
    protected FrameLayout subMenuLayout;
    protected FrameLayout menuBorder;
    protected FrameLayout menuContainer;
    protected FrameLayout detail;
    protected FrameLayout detailListFrame;
    protected FrameLayout similarContainer;

    /**
     * Marker moved by focusSubBorder in 54-unit rows; focusRow shows it only in state 3 and hides
     * it in states 1 and 2.
     */
    protected FrameLayout focus2;

    protected ButtonsList subButtonsList;
    protected TextView payInfo;
    protected TextView textDescription;
    protected ButtonsList moreList;

    protected Content content;
    protected Content.Metadata contentMetadata;
    protected boolean showMore = false;
    /**
     * Value sent with description_visible; licenseInfo sets 6 when metadata carries license text
     * and 7 when it does not.
     */
    private int descriptionVisible = 7;

    /**
     * One-shot flag: when set, focusButtons clicks the focused menu 100 ms after focusing it and
     * then clears the flag.
     */
    protected boolean showSeason=false;

    @Override
    public Content getContent() { return content; }
    public boolean getShowMore(){ return showMore; }
    public void setShowMore(boolean isCount){
        showMore = isCount;
    }
    @Override
    public void setContent(Content content) { this.content = content; }
    public Content.Metadata getContentMetadata(){ return contentMetadata; }
    @Override
    public void setContentMetadata(Content.Metadata meta) {
        contentMetadata = meta;
        licenseInfo();
    }

    /**
     * Only acts while the main button column is focused (state 1); contentMetadata must be
     * non-null because haveInfo is called on it unguarded.
     */
    private void licenseInfo() {
        if( state == 1 ) {
            if( contentMetadata.haveInfo() ) {
                descriptionVisible = 6;
                payInfo.setText( contentMetadata.userLicenseInfo.text );
                if(contentMetadata.userLicenseInfo.color != null )
                    try {
                        payInfo.setTextColor(Color.parseColor( contentMetadata.userLicenseInfo.color ));
                    } catch (IllegalArgumentException e) {
                        Log.i(TAG, "IllegalArgumentException", e);
                    }
            } else {
                descriptionVisible = 7;
                if(payInfo!=null)
                    payInfo.setText("");
            }
            // Announces the new description line count so the description area can resize for the
            // extra license line.
            action("description_visible", descriptionVisible );
        }
    }

    public void setShowSeason(boolean showSeason) {
        this.showSeason = showSeason;
    }

    @Override
    public String metrics() {
        if(similarFragment!=null&&similarContainer.getVisibility()==View.VISIBLE)
            return "similar";
        String page = showMore? "content": "content_similar";
        switch (state) {
        case 2:
            page += "_"+ mainIconMenu.metrics();
            break;
        case 3:
            if( IconMenu.MenuType.getValue(currentMenu.getId() ) == IconMenu.MenuType.actors )
                page += "_actors";
            else
                page += "_episodes";
            break;
        }
        return page;
    }

    protected FrameLayout mainDescription;
    protected IconMenu currentMenu;
    protected IconMenu subCurrentMenu;
    protected IconMenu mainIconMenu;

    /**
     * Starts loading for the current content; ContentLoader receives this fragment as its target
     * and calls back the setters and show().
     */
    protected void load() {
        mMainView.requestFocus();

        // Posted 10 ms later so the button grid exists before it takes focus and the first menu is
        // focused.
        new Handler().postDelayed(() -> {
            if (buttonsList.getVerticalGridView() != null) {
                buttonsList.getVerticalGridView().requestFocus();
                if( !iconMenus.isEmpty() )
                    focusButtons(iconMenus.get(0));
            }
        }, 10);

        // The loader instance is kept in a field so hideSystem and onDetach can cancel it.
        contentLoader = ContentLoader .getInstance();
        contentLoader.load(this);
        action("hide_main_loader", 0);
    }

    /**
     * Start as empty arrays so length checks and loops work before loading has finished.
     */
    protected Content[] seasons = new Content[ 0 ];
    protected Content[] episodes = new Content[ 0 ];
    public void setSeasons(Content[] contents ) { seasons = contents;  }
    @Override
    public void setEpisodes(Content[] contents ) { episodes = contents;  }
    protected Presenter.ViewHolder currentItemViewHolder;
    protected Presenter.ViewHolder moreViewHolder;
    /**
     * Focus depth: 1 main buttons, 2 sub-menu or description, 3 detail list; metrics, focusRow,
     * focusLeft, focusRight and key handling all branch on it.
     */
    protected int state = 1;
    protected int buttonPosition = 0;
    /**
     * Current scroll line of the description text; scrollText multiplies it by the line height to
     * get the scroll offset.
     */
    private int LineNumber = 0;

    public ButtonsScrollList getButtonsList() {return buttonsList; }

    public void setState(int state) { this.state = state; }

    /**
     * Backing list for the main buttons, rebuilt by show(); subMenuIconMenus is rebuilt by every
     * selectButtons call.
     */
    protected final ArrayList<IconMenu> iconMenus = new ArrayList<>();
    protected final ArrayList<DataObject> subMenuIconMenus = new ArrayList<>();
    /**
     * Starts true so the first focusRow in state 1 places the border without animation; focusRow
     * clears it after that first use.
     */
    protected boolean noAnimation = true;
    /**
     * While false the selection listeners ignore items, focusButtons stops retrying, onEvent stops
     * after its first switch and dispatchKeyEvent forwards keys to the similar overlay instead.
     */
    protected boolean active = true;
    protected boolean playAfter = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_content, container, false);
        mMainView.requestFocus();
        init();
        buttonList      = mMainView.findViewById( R.id.buttonList       );

        // Places the focus border on the first main button: x 78, y 407, size 403 by 49 in scaled
        // units; 407 is the same base that focusRow uses in state 1.
        FocusPosition position = new FocusPosition( scaleVal(78), scaleVal(407), scaleVal(403), scaleVal(49) );
        position.noAnimation = true;
        action("focus_position_move", position.getId(), position );

        mainDescription = mMainView.findViewById( R.id.main_description );
        payInfo       = mMainView.findViewById( R.id.pay_info );
        textDescription = mMainView.findViewById( R.id.text_description );
        subMenuLayout   = mMainView.findViewById( R.id.sub_menu_layout );
        menuBorder      = mMainView.findViewById( R.id.menu_border );

        buttonsList     = (ButtonsScrollList)getChildFragmentManager()
                .findFragmentById(R.id.buttonList);

        moreList = (ButtonsList)getChildFragmentManager().findFragmentById(R.id.detailList);
        detail = mMainView.findViewById( R.id.detail );
        detailListFrame = mMainView.findViewById( R.id.detailListFrame );
        focus2 = mMainView.findViewById( R.id.focus2 );
        similarContainer = mMainView.findViewById( R.id.similar );
        menuContainer = mMainView.findViewById( R.id.menu_container );

        if( buttonsList != null ) {
            iconMenus.clear();
            // A single placeholder menu gives the grid one item to focus before show() replaces
            // the list with the real buttons.
            iconMenus.add( new IconMenu() );
            ((DataObjectAdapter) buttonsList.getAdapter()).setData( iconMenus.toArray(new IconMenu[0] ), false );
            // Selection records the menu and its adapter position, realigns the border and fills
            // the right-hand lists 1 s later; the posted lambda reads currentMenu when it runs, so
            // after fast scrolling it fills the lists for the latest menu.
            buttonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (active && item instanceof IconMenu) {
                    IconMenu menu = (IconMenu) item;
                    focusRow(false);
                    currentMenu = menu;
                    buttonPosition = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(menu.getId());

                    currentItemViewHolder = itemViewHolder;

                    if (content != null ) {
                        Log.i(TAG, "select IconMenu:" + menu.name + " row: " + content.getId());
                        new Handler().postDelayed(() -> selectButtons(currentMenu), 1000);

                    }
                }

            });
            // Click records position and view holder so restoreFocus and payment dismissal can
            // later refocus this button, then dispatches through clickMenu.
            buttonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                Log.i(TAG, "click IconMenu:" + item);
                if (item instanceof IconMenu) {
                    IconMenu menu = (IconMenu) item;
                    buttonPosition = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(menu.getId());
                    Log.i(TAG, "click IconMenu:" + menu.name);
                    currentItemViewHolder = itemViewHolder;
                    clickMenu(menu);
                }
            });
            // Focus is requested 50 ms later, after the child grid has been created.
            new Handler().postDelayed(() -> {
                if( buttonsList.getVerticalGridView() != null ) {
                    Log.i( TAG, "buttonsList.getVerticalGridView");
                    buttonsList.getVerticalGridView().requestFocus();
                }
            }, 50);
        }
        // setup runs before load so the sub and detail lists and their listeners exist when
        // loading results arrive.
        setup();
        if( content != null )
            load();
        return mMainView;
    }

    /**
     * Consumes Up and Down only in state 2 with the description menu open, so dispatchKeyEvent
     * skips its navigation. A direction reversal first sets dx to 0: after a Down (dx 1), the
     * first Up only refreshes the scrims and the second Up (dx -1) scrolls one line up.
     */
    protected boolean scrollText( KeyEvent event ) {
        boolean result = false;
            if( state == 2 && IconMenu.MenuType.getValue( mainIconMenu.getId() ) == IconMenu.MenuType.description ) {
                int k = event.getKeyCode();
                switch (k) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0) dx = 0;
                    else dx = -1;
                    scrollText(dx);
                    result = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0) dx = 0;
                    else dx = 1;
                    scrollText(dx);
                    result = true;
                    break;
                }
            }
        return result;
    }

    /**
     * Looks up the sub-menu list and configures its grid and listeners, then configures the detail
     * list.
     */
    protected void setup() {
        subButtonsList = (ButtonsList)getChildFragmentManager().findFragmentById(R.id.subButtonList);

        if( subButtonsList != null ) {
            VerticalGridView verticalGridView = subButtonsList.getVerticalGridView();
            if( verticalGridView != null ) {
                // Large scaled bottom padding with a zero alignment offset on the sub-menu grid.
                verticalGridView.setPadding(0, scaleVal(0), 0, scaleVal(720));
                verticalGridView.setWindowAlignmentOffset(scaleVal(0));
            }
            // Sub-menu selection moves the sub border only when the row really has focus; in state
            // 2 it also syncs the detail list and logs season or actor focus events.
            subButtonsList.setOnItemViewSelectedListener((holder, item, rowViewHolder, row) -> {
                if (active && item instanceof IconMenu) {
                    subCurrentMenu = (IconMenu) item;
                    Log.i(TAG, "IconMenu:" + subCurrentMenu.name);
                    if( holder != null && holder.view.isFocused() )
                        focusSubBorder(false);
                    if (state == 2) {
                        selectSubButtons(subCurrentMenu);

                        if( holder != null && holder.view.isFocused() ) {
                            if (currentMenu.getId() == IconMenu.MenuType.seasons.index())
                                Metrics.event("focus_season", ((IconMenu) item).getId());
                            if (currentMenu.getId() == IconMenu.MenuType.actors.index())
                                Metrics.event("focus_actors", ((IconMenu) item).getId());
                        }
                    }
                }
            });

            // Clicking a focused sub-menu row in state 2 logs the event and moves focus right into
            // the detail list (state 3).
            subButtonsList.setOnItemViewClickedListener((holder, item, rowViewHolder, row) -> {
                if( item instanceof IconMenu ) {
                    IconMenu menu = (IconMenu)item;
                    Log.i(TAG, "IconMenu:" + menu.name );

                    if (state == 2 && holder != null && holder.view.isFocused() ) {
                        if (currentMenu.getId() == IconMenu.MenuType.seasons.index())
                            Metrics.event("click_season", ((IconMenu) item).getId());

                        if (currentMenu.getId() == IconMenu.MenuType.actors.index())
                            Metrics.event("click_actors", ((IconMenu) item).getId());

                        focusRight();
                    }
                }
            });
        }

        setupMoreList();
   }

    /**
     * Last scroll direction chosen by the key handler; scrollText(int) also does nothing while
     * needScroll is above 5.
     */
    private int dx = 1;
    protected int needScroll = 0;

    /**
     * Scrolls the description by whole lines of 28 scaled pixels; dx 0 only refreshes the scrims.
     * Example at scale 1: LineNumber 3 and Down scroll to 4 * 28 = 112, but only while the current
     * scroll is below text height minus viewport height.
     */
    private void scrollText( int dx ){
        final ScrollView sc = (ScrollView)mMainView.findViewById( R.id.scrollContainer );
        if( needScroll > 5 ) return;
        Log.i(TAG, "dx: " + dx );
        int lineHeight = GlobalVar.scaleVal( 28 );
        if( dx > 0 ) {
            if (sc.getScrollY() < textDescription.getHeight() - sc.getHeight()) {
                sc.scrollTo(0, ++LineNumber * lineHeight);
            } else
                dx = 0;
        }
        if( dx < 0 ) {
            --LineNumber;
            // Clamped so repeated Up presses at the top keep the offset at 0.
            if( LineNumber < 0 ) LineNumber = 0;
            sc.scrollTo(0, LineNumber * lineHeight);
        }
        Log.i(TAG, ">dx: " + dx + " needScroll: "+
                needScroll + " LineNumber: "+ LineNumber +
                " textHeight: " + textDescription.getHeight() +
                " scroll: " + sc.getScrollY() + " height: " + sc.getHeight() );

        // The top scrim shows once any line is scrolled; the bottom one shows while the viewport
        // bottom is above the end of the text.
        mMainView.findViewById(R.id.scrim_up).setVisibility((LineNumber > 0) ?  View.VISIBLE : View.GONE);
        mMainView.findViewById(R.id.scrim_down) .setVisibility((sc.getScrollY() + sc.getHeight() < textDescription.getHeight()) ?  View.VISIBLE : View.GONE);
    }

    /**
     * Configures the detail list grid (spacing 14, bottom padding 700, alignment offset 168) and
     * its listeners; it is called again from selectButtons and clickContent, so each call replaces
     * the listeners.
     */
    protected void setupMoreList() {
        if( moreList != null && moreList.getVerticalGridView() != null ) {
            Log.i( TAG, "setupMoreList");
            moreList.getVerticalGridView().setVerticalSpacing(scaleVal(14));
            moreList.getVerticalGridView().setPadding(0, scaleVal(0), 0, scaleVal(700));
            moreList.getVerticalGridView().setWindowAlignmentOffset(scaleVal(168));
            // A bare Content item syncs the sub-menu to the card's own season; wrapped DataView
            // items sync to the episode's season or the person's role and log focus events only on
            // episode or actor pages.
            moreList.setOnItemViewSelectedListener((holder, item, rowViewHolder, row) -> {
                if (item instanceof Content)
                    focusSeason(this.content);
                if (item instanceof DataObjectAdapter.DataView) {
                    DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;
                    if (dataView.object instanceof Content) {
                        Content content = (Content) dataView.object;
                        if( "content_episodes".equals(Metrics.getCurrentPage()) || "content_similar_episodes".equals(Metrics.getCurrentPage()) )
                            Metrics.event("focus_episode", content.getId());
                        focusSeason(content);
                    }
                    if (dataView.object instanceof People) {
                        People content = (People) dataView.object;
                        if( "content_actors".equals(Metrics.getCurrentPage()) || "content_similar_actors".equals(Metrics.getCurrentPage()) )
                            Metrics.event("focus_people", content.getId());
                        focusPeople(content);
                    }
                }

            });
            // The clicked holder is kept so payment and restoreFocus flows can return focus to
            // this detail item; episodes go to clickContent and people to clickPeople.
            moreList.setOnItemViewClickedListener((holder, item, rowViewHolder, row) -> {
                this.moreViewHolder = holder;
                if( item instanceof DataObjectAdapter.DataView ) {
                    DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView)item;
                    if (dataView.object instanceof Content) {
                        Content content = (Content)dataView.object;
                        if( "content_episodes".equals(Metrics.getCurrentPage()) || "content_similar_episodes".equals(Metrics.getCurrentPage()) )
                            Metrics.event("click_episode", content.getId());
                        clickContent((Content) dataView.object);
                    }
                    if (dataView.object instanceof People) {
                        People content = (People)dataView.object;
                        if( "content_actors".equals(Metrics.getCurrentPage()) || "content_similar_actors".equals(Metrics.getCurrentPage()) )
                            Metrics.event("click_people", content.getId());
                        clickPeople((People) dataView.object);
                    }
                }
            });
        } else
            Log.i( TAG, "setupMoreList - skip");
    }

   /**
    * Opens the person's page by posting show_people with the person object.
    */
   protected void clickPeople( People people ) {
       action("show_people", people.getId(), people );
   }
       /**
        * Behavior depends on the main menu open on the right: similar items open their own card,
        * episodes under seasons load metadata and play or pay, and other menu types do nothing.
        */
       protected void clickContent( final Content contentItem ){
        IconMenu.MenuType menuType = IconMenu.MenuType.getValue( mainIconMenu.getId() );

        setupMoreList();

        switch ( menuType ){
            case season:
                break;
            case same:
                action("show_more", contentItem.getId(), contentItem);
                break;
            case seasons:
                if (!PlaybackManagerFragment.noPlay) {
                    // Keys are blocked while episode metadata loads; both callbacks unblock them
                    // before acting.
                    WinTools.blockKeyEvents(true);
                    contentItem.metadata( new Content.Metadata.Loader(){
                        @Override
                        public void onLoad(Content.Metadata result ) {
                            WinTools.blockKeyEvents(false);
                            if( result.isPurchased ) {
                                // The stream's content gets the episode's parent so playback keeps
                                // the series link.
                                if( result.streamUsing != null && result.streamUsing.content != null)
                                    result.streamUsing.content.setParent(contentItem.getParent());

                                // Purchased episodes play right away; others go to the pay flow
                                // with the fetched metadata.
                                playMetaData(result, contentItem);
                            } else {
                                pay(contentItem, result);
                            }
                        }

                        @Override
                        public void onError( int id, Message error ) {
                            WinTools.blockKeyEvents(false);
                            // Only reacts while the fragment is still attached; the alert shows
                            // the server message or a generic playback error and both buttons
                            // restore this page's metric.
                            if (getActivity() != null) {

                                Metrics.page("playback_content_error", contentItem.getId());
                                Activity activity = WinTools.CurrentActivity();
                                if (activity != null)
                                    BaseDialog.alert(contentItem.name,
                                        error==null?
                                                WinTools.getString(R.string.error_playback_url):( error.getMessage() ),
                                                    WinTools.getString(R.string.bt_close),
                                                    new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            Metrics.back(metrics());
                                        }

                                        @Override
                                        public void onCancel() {
                                            Metrics.back(metrics());
                                        }
                                    }).show();

                                // Also posts a global not-found error with code 4.
                                GlobalVar.GlobalVars().error(
                                    new Message( new Message.Error( getString( R.string.not_found )) ),
                                    4L);
                            }
                        }
                    });
               }
               break;
        }
    }

    /**
     * Selects in the sub-menu every People entry with the same role; the loop does not stop on a
     * match, so the last matching position wins. Example: matches at positions 1 and 3 end with
     * position 3 selected.
     */
    protected void focusPeople( People people ) {
        initDetail();

        int i = 0;
        for( DataObject obj: ((DataObjectAdapter)subButtonsList.getAdapter()).getData() ) {
            if (obj instanceof People) {
                if( (( People) obj).role.equals( people.role ) ) {
                    Log.i(TAG, "season:" + content.season + " id:" + content.getStringId() + " pos: " + i );
                    subButtonsList.setSelectedPosition( i );
                }
            }
            i++;
        }
    }

    /**
     * Only episodes with a season number above 0 are handled; the index in seasons of the first
     * match is used directly as the sub-menu position and the sub border moves there without
     * animation.
     */
    protected void focusSeason( Content contentItem) {
        if( contentItem.season > 0 ) {
            Log.i(TAG, "season:" + contentItem.season);
            int i = 0;
            for (Content obj : seasons) {
                if (obj.season == contentItem.season) {
                    Log.i(TAG, "season:" + contentItem.season + " id:" + contentItem.getStringId() + " pos: " + i );
                    subButtonsList.setSelectedPosition( i );
                    focusSubBorder(i, true);
                    return;
                }
                i++;
            }
        }
    }

   /**
    * Reacts to a sub-menu selection by syncing the detail list: similar items refill it, actors
    * select by role (state 2) or by profile (state 3), seasons jump to the first episode of that
    * season, and other menu types empty it.
    */
   protected void selectSubButtons( IconMenu item ) {
        IconMenu.MenuType menuType = IconMenu.MenuType.getValue( mainIconMenu.getId() );
        DataObjectAdapter adapter = (DataObjectAdapter)moreList.getAdapter();
        switch( menuType ) {
            case same:
                adapter.setData( similar );
               break;
            case actors:
                if( item.content instanceof People
                        && state == 2 ) {
                    focusPeoples((People)item.content);
                }
                if( item.content instanceof People
                        && state == 3 ) {
                    focusProfileType((People)item.content);
                }
               break;
           case seasons:
           case season:
               focusSeason(( (Content) item.content ).season);
               break;
           default:
               adapter.setData( new DataObject[0] );
               break;
        }
   }

    /**
     * Scans the detail list for the first person with the same role, skipping HeightEmpty spacers;
     * the adapter data must be a DataView array for the cast to hold.
     */
    protected void focusPeoples( People people ) {
        Log.i(TAG, "role: " + people.role );
        int cursor = 0;
        DataObjectAdapter.DataView[] contents = (DataObjectAdapter.DataView[]) ((DataObjectAdapter) moreList .getAdapter() ) .getData();
        for (DataObjectAdapter.DataView content: contents ) {
            if( !(content.object instanceof HeightEmpty)&&(( People) content.object ).role .equals( people.role )) {
                 moreList.getVerticalGridView().setSelectedPosition(cursor);
                Log.i( TAG, "position: "+ cursor +" name: " + people.role );
                break;
            }
            ++cursor;
        }
    }

    /**
     * Expects every detail entry to wrap an IconMenu whose content is a People object, and selects
     * the first one with the same role.
     */
    protected void focusProfileType( People people ) {
        Log.i(TAG, "season_id: " + people.role );
        int cursor=0;
        DataObjectAdapter.DataView[] contents = (DataObjectAdapter.DataView[]) ((DataObjectAdapter)moreList.getAdapter()).getData();
        for( DataObjectAdapter.DataView dataView: contents ) {
            if( (( People)( (IconMenu)dataView.object).content ).role .equals( people.role )) {
                 moreList.getVerticalGridView().setSelectedPosition(cursor);
                Log.i( TAG, "position: "+ cursor +" name: " + content.name );
                break;
            }
            ++cursor;
        }
    }

    /**
     * Selects the first detail entry whose Content season matches; non-Content entries such as the
     * leading spacer are skipped. Example: spacer at 0, eight season-1 episodes at 1 to 8, so
     * season 2 selects position 9.
     */
    protected void focusSeason( int season_id ) {
        Log.i(TAG, "season_id: " + season_id );
        int cursor=0;
        DataObjectAdapter.DataView[] contents = (DataObjectAdapter.DataView[]) ((DataObjectAdapter)moreList.getAdapter()).getData();
        for( DataObjectAdapter.DataView content: contents ) {
            if( content.object instanceof Content
                    && (( Content )content.object).season == season_id ) {
                 moreList.getVerticalGridView().setSelectedPosition(cursor);
                Log.i( TAG, "position: "+cursor+" name: " + (( Content )content.object).name );
                break;
            }
            ++cursor;
        }
    }

    /**
     * Entry point for focusing a main menu button, starting the retry counter at 0.
     */
    public void focusButtons( IconMenu item ) {
        focusButtons( item, 0 );
    }

    /**
     * Retries every 10 ms for up to 10 attempts until the grid has a view holder for the menu id
     * and it takes focus, then fills the lists; view holders are looked up by stable item id,
     * which must equal the menu id.
     */
    protected void focusButtons( final IconMenu item, final int cnt ) {
        try {
            if (cnt < 10 && active) {
                RecyclerView.ViewHolder menuView = buttonsList.getVerticalGridView().findViewHolderForItemId(item.getId());
                Log.i(TAG, "focus:" + item.getId() + " key:" + key + " viewHolder: " + menuView);
                if (menuView != null) {
                    if (!(menuView.itemView.isFocused() || menuView.itemView.requestFocus())) {
                        Log.i(TAG, "focus: noFocus");
                    } else {
                        Log.i(TAG, "focus: Ok");
                        selectButtons(item);
                        if (showSeason) {
                            showSeason = false;
                            new Handler().postDelayed(() -> clickMenu(item), 100);
                        }
                        return;
                    }
                }
                new Handler().postDelayed(() -> focusButtons(item, cnt + 1), 10);
            }
        } catch (java.lang.NullPointerException e) {
            Log.i(TAG, "NullPointerException", e);
        }
    }

    /**
     * Non-forced variant: skipped when another menu is already current.
     */
    protected void selectButtons( IconMenu item ) {
        selectButtons( item, false );
    }

    /**
     * Fills the sub-menu and detail lists for a main menu item. Unless forced, it returns when a
     * different menu is current, so late delayed calls for an old selection do nothing.
     */
    protected void selectButtons( IconMenu item, boolean forceSelect ) {
        Log.i( TAG, "selectButtons: " + item.getId() );
        if( !forceSelect
                &&(currentMenu != null) && (currentMenu.getId() != item.getId())) {
            return;
        }
        Log.i( TAG, "selectButtons: " + item.getId()+" start");
        IconMenu.MenuType menuType = IconMenu.MenuType.getValue( item.getId() );

        DataObjectAdapter adapter =(DataObjectAdapter)moreList.getAdapter();
        subMenuIconMenus.clear();
        // Width is reset to 468 on every fill because the actors branch narrows it to 382.
        moreList.getVerticalGridView().getLayoutParams().width = scaleVal(468);

        // A focus event is logged only when the main menu changes while in state 1 and the menu
        // type has a metrics name other than "none".
        if( mainIconMenu == null
                || (item.getId() != mainIconMenu.getId())) {
            if (!"none".equals(menuType.metrics()) && (state==1))
                Metrics.event("focus_" + menuType.metrics());
        }
        mainIconMenu = item;

        switch( menuType ) {
            case same:
                if( getContext() != null ) {
                    subMenuIconMenus.add(new IconMenu(IconMenu.MenuType.same.index(),
                            getContext().getString(R.string.icon_menu_title_some), R.drawable.menu_some));
                    if( similar != null && similar.length > 0 )
                        adapter.setDataIndex( similar );
                }
                break;
            case seasons:
                initDetail();
                Log.i(TAG, "episodes: "+ episodes.length );

                // A 120-high spacer goes first so the first episode sits at position 1, the
                // position seasons() selects.
                if ( episodes.length > 0 ) {
                    ArrayList<DataObject> list = new ArrayList<>();
                    list.add(new HeightEmpty( -1, scaleVal(120) ));
                    list.addAll(Arrays.asList(episodes));
                    adapter.setDataIndex(list.toArray(new DataObject[0]), false);
                } else
                    adapter.setDataIndex( episodes );

               // Only entries of type "season" become sub-menu items, labelled with their season
               // number; every other type, including unknown ones through default, is skipped.
               for (Content content : seasons) {
                   switch (content .content_type) {
                   default:
                   case "postchapter":
                   case "prechapter":
                   case "chapter":
                   case "tv":
                   case "promo":
                   case "tictactoe":
                   case "collection":
                   case "app_collection":
                   case "buttons":
                   case "about":
                   case "livestream":
                   case "searchqueries":
                   case "similar":
                   case "":
                   case "admins":
                       break;
                       case "episode":
                       break;
                       case "season":
                           if( getActivity() != null )
                               subMenuIconMenus.add(new IconMenu(content .getId(),
                               getString(R.string.season_n, content .season), content ));
                       break;
                   }
               }
               break;
            case actors:
                initDetail();
                // Three 54-high spacers with ids 0, -1 and -2 push the single actors item to
                // position 3, where the sub border moves 50 ms later: y = 262 + 3 * 54 = 424.
                subMenuIconMenus.add( new HeightEmpty( 0, 54 ));
                subMenuIconMenus.add( new HeightEmpty( -1, 54 ));
                subMenuIconMenus.add( new HeightEmpty( -2, 54 ));
                // Reads persons[0], so persons must be non-empty; show() adds the actors button
                // only when hasPersons is true.
                subMenuIconMenus.add( new IconMenu(IconMenu.MenuType.actors.index(),
                        WinTools.getString(R.string.icon_menu_actors), content.persons[0]) );
                People[] persons = content.persons;
                moreList.getVerticalGridView().getLayoutParams().width = scaleVal(382);

                ArrayList<DataObject> list = new ArrayList<>();
                // A 368-high spacer puts the first person at position 1, which actors() selects.
                list.add(new HeightEmpty( -1, scaleVal(368) ));
                list.addAll(Arrays.asList(persons));
                adapter.setDataIndex( list.toArray(new DataObject[0] ), false);
                new Handler().postDelayed(() ->
                                focusSubBorder(3, false), 50
                );
               break;
           case library:
           case schedule:
           case fav:
               adapter.setData( new DataObject[0], false );
               break;
           case description:
               // Uses the same three spacers, placing the description item at position 3.
               subMenuIconMenus.add( new HeightEmpty( 0, 54 ));
               subMenuIconMenus.add( new HeightEmpty( -1, 54 ));
               subMenuIconMenus.add( new HeightEmpty( -2, 54 ));
               subMenuIconMenus.add( new IconMenu(IconMenu.MenuType.description.index(),
                       WinTools.getContext().getString(R.string.icon_menu_title_description), content) );
               Log.i(TAG, "subObjects: "+ subMenuIconMenus .size() );

               // Posted so the sub-menu grid has the new data before its selection changes and the
               // scrims are refreshed.
               new Handler().postDelayed(() -> {
                   VerticalGridView v = subButtonsList.getVerticalGridView();
                   if( v != null ) {
                       v.setSelectedPosition( 4 );
                        scrollText(0);
                   }
               }, 10);
               break;
        }
        Log.i( TAG, "subMenuIconMenus: " + subMenuIconMenus.size() );
        ((DataObjectAdapter)subButtonsList.getAdapter()).setData(subMenuIconMenus.toArray(new DataObject[0]), false );
        VerticalGridView verticalGridView = subButtonsList.getVerticalGridView();
        if( verticalGridView != null ) {
            // A negative alignment offset combined with both-edge alignment is applied after each
            // refill.
            verticalGridView.setWindowAlignmentOffset( -scaleVal( 26 ) );
            verticalGridView.setWindowAlignment( BaseGridView.WINDOW_ALIGN_BOTH_EDGE );
        }
        setupMoreList();
        // Key events are unblocked at the end of every fill.
        WinTools.blockKeyEvents(false);
    }

    @Override
    public void setSimilar( Content[] similar ) {
        this.similar = similar;
    }

    /**
     * Deactivates the card so listeners and keys stop while the trailer plays, then posts
     * play_trailer.
     */
    protected void trailer() {
        if( playAllow && !PlaybackManagerFragment.noPlay ) {
             active = false;
            Metrics.pageIndex( "play" );
            action( "play_trailer", content.getId(), content );
        }
    }

    /**
     * Toggles the favorite: an existing favorite is deleted by its id, otherwise the content is
     * added. The delete path also flags an update via UpdateManager, and both successful paths
     * re-read the state through loadFavor.
     */
    protected void fav(){
        if( contentMetadata != null
                && contentMetadata.favorite != null ) {
            action("show_main_loader", 0);
            UpdateManager.setNeedUpdate( true );
            Users.favoritesDelete( contentMetadata .favorite .id,
                    new Content.LoaderOne() {
                        @Override
                        public void onLoad(Content result) {
                            loadFavor();
                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                        }

                        @Override
                        public void onError(int id, Message error) {
                            loadFavor();
                            GlobalVar.GlobalVars().error( error, 2L );
                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                        }
                    });
        } else
            if( content != null ) {
                action("show_main_loader", 0);
                Users.favorites(content, new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content result) {
                        loadFavor();
                    }
                    @Override
                    public void onError(int id, Message error) {
                        GlobalVar.GlobalVars().error( error, 2L );
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }
                });
            }
    }

    /**
     * Change menu button name and image
     */
    protected void showFav( ) {
        // The favorite button is found by its menu id, and name and icon follow
        // contentMetadata.favorite, so metadata must be loaded before this runs.
        DataObjectAdapter adapter = (DataObjectAdapter)buttonsList.getAdapter();
        if( adapter != null ) {
            int position = adapter .getPosition( IconMenu.MenuType.fav .index() );
            IconMenu item = (IconMenu)adapter .get( position );
            if( item != null ) {
                if( getContext() != null )
                    item .setName( getContext() .getString(
                            ( contentMetadata .favorite == null ?
                                    R.string.icon_menu_title_fav:
                                    R.string.icon_menu_title_fav_remove )) );
                if( contentMetadata .favorite == null ) {
                    item .setIcon( R.drawable.menu_fav );
                } else
                    item .setIcon( R.drawable.menu_fav_remove );
            }
            adapter .notifyChangedData();
        }
    }

    /**
     * Asks the server whether the content is a favorite; a null result means it is not. The answer
     * is stored in the metadata and the button refreshed only while the fragment is attached and
     * metadata exists.
     */
    protected void loadFavor() {
        if (content != null)
        content .isFavorite( new Favorite.LoaderOne() {
            @Override
            public void onLoad(Favorite result) {
                if (getActivity() != null) {
                    Log.i(TAG, "favorite: "+(result == null ? null: result .id));
                    if( contentMetadata != null ) {
                        contentMetadata .favorite = result;
                        Log.i(TAG, "favorite:"+( contentMetadata .favorite == null ));
                        showFav();
                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    }
                }
            }
            @Override
            public void onError(int id, Message error) {
                GlobalVar.GlobalVars().error( error, 2L );
            }
        });
    }

    /**
     * Start position comes from the metadata history, overridden by the item's own history seconds
     * when those are non-zero. Example: history 600 and item 0 start at 600; item 120 starts at
     * 120. A null result does nothing.
     */
    protected void playMetaData( Content.Metadata result, Content contentItem ){
        if( result != null ) {

            long start  = result .history == null ? 0l: result .history .seconds;
            long seconds = contentItem .getHistorySecond();
            if( seconds != 0 )
                start = seconds;
            if( playAllow ) {

                action( "show_main_loader", 0);
                Metrics.pageIndex( "play" );
                ScreenState.setWillFullScreen(true);
                // The first callback hides the loader, deactivates the card and shows the playback. The second clears
                // full-screen, hides the loader and restores this page's metric.
                PlaybackManager .getPlaybackManager()
                        .playbackMetadata( metrics(), start, result, contentItem, true,
                                ()->{
                                    action( "hide_main_loader", 0);
                                    active = false;
                                    action( "start_playback_content", contentItem.getId(), contentItem );
                                    ScreenState.setWillFullScreen(false);
                                },
                                ()->{
                                    ScreenState.setWillFullScreen(false);
                                    action( "hide_main_loader", 0);
                                    Metrics.back( metrics() );
                                });
            }
        }
    }

    /**
     * Dispatches a main menu click by menu type; the click metric is logged only from the main
     * button column (state 1).
     */
    protected void clickMenu( IconMenu item ) {
        Log.i(TAG, "clickMenu:"+item);
        if( state == 1 )
            Metrics.event("click_" + item.metrics());
        switch (IconMenu.MenuType.getValue(item.getId())) {
        case same:
            some();
            break;
        case library:
        case schedule:
            // Library and schedule buttons play the card's own metadata unless playback is
            // globally disabled.
            if( !PlaybackManagerFragment.noPlay )
                playMetaData( contentMetadata, content);
            break;
        case fav:
            // The focused view is captured before the favorite flow so the second callback can
            // return focus to it.
            View blockView = WinTools .getActivity().getActivity().getCurrentFocus();
            GuestFavControls .start( content, "content",
                    content .getId(), () -> fav(), () -> {
                        if( blockView != null )
                            blockView .requestFocus();
                    });
            break;
        case trailer:
            trailer();
            break;
        case pay:
            if( !PlaybackManagerFragment.noPlay )
                  pay();
            break;
        default:
            // Menu items built from metadata buttons act by buttonType: pay with options opens the
            // dialog, pay without options buys directly, play starts playback. Other items
            // force-fill the lists and move right.
            Object obj = item.content;
            if( obj instanceof Content.Metadata.Button ) {
                Content.Metadata.Button b = (Content.Metadata.Button)obj;
                switch ( b.buttonType ) {
                case "pay":
                    if( b.showOptions )
                        pay();
                    else {
                        playAfter = b.playAfter;
                        Log.i(TAG, "playAfter: "+ playAfter );
                        pay( b );
                    }
                    break;
                case "play":
                    if( !PlaybackManagerFragment.noPlay ) {
                        playMetaData(contentMetadata, content);
                    }
                    break;
                case "get":
                case "favorite":
                case "":
                    break;
                }
            } else {
                selectButtons( item, true );
                Log.i(TAG, "focusRight");
                focusRight();
            }
            break;
        }
    }

    protected void showEpisodes() {
        // The seasons button is looked up by its menu id in the main adapter.
        int position = ((DataObjectAdapter) buttonsList.getAdapter()).getPosition(IconMenu.MenuType.seasons.index());
        Log.i(TAG, "seasons position: " + position);
        if( position >= 0 ) {
            mainIconMenu = (IconMenu) buttonsList.getAdapter().get(position);
            buttonsList.getVerticalGridView().setSelectedPosition(position);
            new Handler().postDelayed(this::focusRight, 100);
        } else if( contentMetadata == null || content.contents != null && content.contents.length > 0 ) {
            // metadata is still loading, try again later
            new Handler().postDelayed(this::showEpisodes, 100);
        }
    }

    /**
     * Builds the play or purchase buttons: one per metadata button with ids counted from 2, or the
     * single playButton when there are none. Example: three buttons get ids 2, 3 and 4. Returns an
     * empty list until metadata is loaded and available.
     */
    protected ArrayList<IconMenu> playIconMenu( ) {
        ArrayList<IconMenu> objects = new ArrayList<>();
        if( contentMetadata != null && contentMetadata.isAvailable() ) {
            if (contentMetadata.buttons != null
                    && contentMetadata.buttons.length > 0) {
                int number = 2;
                for (Content.Metadata.Button b : contentMetadata.buttons ) {
                    objects.add(IconMenu.from(number, b));
                    ++number;
                }
            } else {
                IconMenu i = contentMetadata.playButton();
                if ( i != null ) objects.add( i );
            }
        }
        return objects;
    }

    @Override
    public void show() {
        ArrayList<IconMenu> objects  = playIconMenu();
        iconMenus.clear();
        if (objects != null)
            iconMenus.addAll(objects );

        Activity activity = WinTools.CurrentActivity();
        if( activity != null ) {
            textDescription.setText( content.description );
            // Resets the scrims for the new description text.
            scrollText(0);

            if ( content.hasEpisodes() )
                iconMenus.add(new IconMenu(IconMenu.MenuType.seasons.index(),
                        activity.getString(R.string.icon_menu_seasons), R.drawable.menu_seasons));
            if ( content.haveTrailers() )
                iconMenus.add(new IconMenu(IconMenu.MenuType.trailer.index(),
                        activity.getString(R.string.icon_menu_title_trailer), R.drawable.menu_trailer_play));
            if ( content.hasPersons() )
                iconMenus.add(new IconMenu(IconMenu.MenuType.actors.index(),
                        activity.getString(R.string.icon_menu_actors), R.drawable.menu_actors));
            iconMenus.add(new IconMenu(IconMenu.MenuType.description.index(),
                    activity.getString(R.string.icon_menu_title_description), R.drawable.menu_description));
            if( similar != null && similar.length > 0 )
                iconMenus .add( new IconMenu(IconMenu.MenuType.same.index(),
                        activity .getString(R.string.icon_menu_title_some), R.drawable.menu_some));

            if( contentMetadata!= null) {
                iconMenus.add(new IconMenu(IconMenu.MenuType.fav.index(),
                        activity.getString(contentMetadata .favorite==null?R.string.icon_menu_title_fav:R.string.icon_menu_title_fav_remove),
                        contentMetadata .favorite==null?R.drawable.menu_fav:R.drawable.menu_fav_remove));
            }
        }
        ((DataObjectAdapter)buttonsList.getAdapter()).setData(iconMenus.toArray(new IconMenu[0]), false);
        // Posted so the grid has the new items before it is focused and reset to the first button.
        new Handler().postDelayed(() -> {
            buttonsList.getVerticalGridView().requestFocus();
            buttonsList.setSelectedPosition(0);
        }, 10);
    }

    @Override
    public void restoreFocus( ) {
        Log.i(TAG, "restoreFocus "+" key: "+key );
        if( similarContainer != null
                && similarContainer.getVisibility()==View.VISIBLE ) {
            Log.i(TAG, "restoreFocus "+" key: "+key );
        } else {
            active = true;
            if (!Metrics.getCurrentPage().equals(metrics()))
                Metrics.back(metrics(), content .getId());

            focusRow(true);
            restoreFocus( 0 );
            action("show_back", 1);
        }
    }

    /**
     * Tries up to 100 times to put focus back. Deeper states focus the detail list and the last
     * clicked detail item; state 1 reselects the trailer button after a trailer, otherwise
     * re-announces the content and selects the first button.
     */
    protected void restoreFocus(int cnt ) {
        try {
            Log.i(TAG, "restoreFocus: "+state+" key: "+key );
            if (cnt > 100) return;
            if( state > 1 ) {
                if( moreList != null ) {
                    // requireView throws IllegalStateException once the child view is gone; it is
                    // caught below.
                    moreList.requireView() .requestFocus();
                    if( moreViewHolder != null)
                        moreViewHolder.view.requestFocus();
                }
            } else {
                Log.i(TAG, "restoreFocus: " + PlaybackObjectType.getPlaybackObjectType());
                switch (PlaybackObjectType.getPlaybackObjectType()) {

                    case trailer:
                        Log.i(TAG, "restoreFocus");
                        if (buttonsList != null) {
                            // The trailer button is located by its menu id so focus returns to
                            // where playback started.
                            int cursor = ((DataObjectAdapter) buttonsList.getAdapter())
                                    .getPosition(IconMenu.MenuType.trailer.index());
                            new Handler().postDelayed(() -> {
                                try {
                                    if (buttonsList != null) {
                                        buttonsList.setSelectedPosition(cursor);
                                        if (currentItemViewHolder != null)
                                            if (!currentItemViewHolder.view.requestFocus()) {
                                                restoreFocus(cnt + 1);
                                            }
                                    }
                                } catch (java.lang.NullPointerException e) {
                                    Log.i(TAG, "NullPointerException", e);
                                }
                            }, 0);
                        }
                        break;
                    default:
                        Log.i(TAG, "restoreFocus");
                        action("pre_select_object", content.getId(), content);
                        action("description_visible", descriptionVisible);
                        if (buttonsList != null)
                                 new Handler().postDelayed(() -> {
                                    try {
                                        if (buttonsList != null
                                                && buttonsList.getVerticalGridView() != null) {
                                            buttonsList.setSelectedPosition(0);
                                            if (currentItemViewHolder != null
                                                    && currentItemViewHolder.view != null)
                                                if (!currentItemViewHolder.view.requestFocus()) {
                                                    restoreFocus(cnt + 1);
                                                }
                                        }
                                    } catch (java.lang.NullPointerException e) {
                                        Log.i(TAG, "NullPointerException", e);
                                    }
                                }, 0);
                            break;
                    }
                }

        } catch (IllegalStateException e ) {
            Log.i(TAG, "IllegalStateException | NullPointerException", e);
        } catch (NullPointerException e ) {
            Log.i(TAG, "IllegalStateException | NullPointerException", e);
         }
    }

    /**
     * Uses the sub-menu grid's current selection as the row.
     */
    protected void focusSubBorder( boolean noAnimation ) {
        focusSubBorder( subButtonsList.getVerticalGridView().getSelectedPosition(), noAnimation );
    }

    /**
     * Row offset is capped at 7 rows of 54 units from y 262. Example: position 3 gives 424;
     * position 10 is capped to 7 and gives 640. The focus border moves only in state 2, while
     * focus2 is always translated.
     */
    protected void focusSubBorder( int pos, boolean argNoAnimation ) {
        int size = subButtonsList.getAdapter().size();
        int scroll = (pos < 7 ? pos: 7 );
        Log.i( TAG, "scroll: "+ scroll + " pos: "+pos+ " size: " + size
                + " argNoAnimation: " + argNoAnimation );
        int focusY = 262 + scroll*54;
        if( state == 2 ) {
            FocusPosition position = new FocusPosition(scaleVal(78), scaleVal(focusY), scaleVal(403), scaleVal(49));
            position.noAnimation = argNoAnimation;
            action("focus_position_move", position.getId(), position);
        }
           focus2.setTranslationY( scaleVal( scroll * 54 ));
   }

    /**
     * Saved playback state passed back with return_playback when the card closes after being
     * opened from playback.
     */
    protected SaveState saveState;

    public void setSaveState(SaveState saveState) {
        this.saveState = saveState;
    }

    /**
     * Adjusts the detail grid for the open main menu (offset 236 for actors, 168 for season,
     * spacing 14); does nothing before any menu has been selected.
     */
    void initDetail() {
        if( currentMenu != null ) {
            switch (IconMenu.MenuType.getValue(mainIconMenu.getId())) {
                case actors:
                    moreList.getVerticalGridView().setWindowAlignmentOffset(scaleVal(236));
                    moreList.getVerticalGridView().setVerticalSpacing(scaleVal(14));
                    break;
                case season:
                    moreList.getVerticalGridView().setWindowAlignmentOffset(scaleVal(168));
                    moreList.getVerticalGridView().setVerticalSpacing(scaleVal(14));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places the focus border for the current state, only while active.
     */
    protected void focusRow( boolean noAnimation ) {
        if( active ) {
            switch (state) {
                case 1:
                    if( focus2 != null )
                        focus2.setVisibility(View.GONE);
                    if( buttonsList != null ) {
                        int selectedPosition = buttonsList.getVerticalGridView().getSelectedPosition();
                        // In state 1 the border sits at 407 + position * 54. With more than 5
                        // buttons the list scrolls: the offset is min(position, 2) rows, or
                        // position + 5 - size near the end. Example with 8 buttons: position 4
                        // gives 515, position 6 gives 569, position 7 gives 623.
                        float offset = selectedPosition * 54f;
                        float top = offset + 407f;
                        int size = buttonsList.getAdapter().size();
                        // long menus scroll, so the border stays within the visible rows
                        if( size > 5 ) {
                            int scroll = Math.min(selectedPosition, 2);
                            if( selectedPosition + 2 >= size )
                                scroll = selectedPosition + 5 - size;
                            offset = scroll * 54f;
                            top = offset + 407f;
                            Log.i(TAG, "scroll: " + scroll + " pos: " + selectedPosition);
                        }
                        menuBorder.setTranslationY(scaleVal(offset));
                        FocusPosition position = new FocusPosition(scaleVal(78), scaleVal(top), scaleVal(403), scaleVal(49));
                        // Either the one-time initial flag or the caller can suppress animation,
                        // and the flag is cleared after its first use.
                        position.noAnimation = this.noAnimation || noAnimation;
                        this.noAnimation = false;
                        action("focus_position_move", position.getId(), position);
                    }
                    action("description_visible", descriptionVisible);
                    action("logo_state", 1);
                    break;
                case 2:
                    focus2.setVisibility(View.GONE);
                    focusSubBorder(noAnimation);
                    break;
                case 3:
                    focus2.setVisibility(View.VISIBLE);
                    initDetail();
                    FocusPosition position;
                    // State 3 uses fixed frames: a taller narrow box for actors, a wide box
                    // otherwise with left edge 644 for seasons and 652 for other menus.
                    if( currentMenu.getId() == IconMenu.MenuType.actors.index() ) {
                        position = new FocusPosition(scaleVal(733), scaleVal(103), scaleVal(391), scaleVal(118));
                    } else {
                        position = new FocusPosition(scaleVal(644), scaleVal(25), scaleVal(552), scaleVal(146));
                        if( currentMenu.getId() == IconMenu.MenuType.seasons.index() )
                            position.left = scaleVal(644);
                        else
                            position.left = scaleVal(652);
                    }
                    position.noAnimation = noAnimation;
                    action("focus_position", position.getId(), position);
                    action("description_visible_quick", 0);
                    action("logo_state", 0);
                    new Handler().postDelayed(() -> action("focus_show", 1), 100);
                    break;
            }
            // focus_show is also posted after any animated move, so in state 3 it can be posted
            // twice.
            if( !noAnimation )
                new Handler().postDelayed(() -> action("focus_show", 1), 100);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        action("show_back", 1);
    }

   @Override
   protected void onEvent(String key, long pos, Intent data) {
       super.onEvent(key, pos, data);
       switch ( key ) {
           case "coll_back_second":
               action("description_visible_quick", 0);
               action("select_object_simple", content.getId(), content);
               break;
           case "hide_similar":
               // Only the card on top of the stack reacts, so stacked cards do not all close their
               // similar overlays.
               if( this == BaseActivity.getStackManager().getCurrentFragment()) {
                   if( content != null )
                       action("pre_select_object", content .getId(), content);
                   active = true;
                   hideSimilar();
               }
               break;
           case "show_similar":
               some();
               break;
           case "hide_playback":
               // Playback other than a trailer is stopped when the player hides.
               if( PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.trailer )
                   action( "stop_play", 0 );
               break;
           case "show_episodes":
               showEpisodes();
               break;
           default: break;
       }

       if( !active )
           return;

       switch ( key ) {
           case "full_screen":
               // Leaving full screen (pos 0) refreshes metadata and focus.
               if (pos == 0)
                   updateContent();
               break;
           case "hide_content_system":
               if( showMore ) {
                   if(allowHideCard)
                        hide();
                   else
                       restoreFocus();
                   }
               break;
           // Back handling by origin: keys are unblocked first, and nothing more happens while the
           // similar overlay is visible.
           case "coll_back":
               Log.i(TAG, "coll_back: "+fromState);
               WinTools.blockKeyEvents(false, true);
               if( similarContainer.getVisibility() != View.VISIBLE) {
                   switch (fromState) {
                       case none:
                           mMainView.animate().alpha(0f).setDuration(500).start();
                           break;
                       case more:
                           active = false;
                           WinTools.blockKeyEvents(true);
                           new Handler().postDelayed(() -> {
                               WinTools.blockKeyEvents(false);
                           }, 1000);
                           mMainView.animate().alpha(0f).setDuration(500).start();
                           hideSystem();
                           action("hide_more", 0);
                           break;
                       // Deeplink returns before fromState is reset, so every later back goes
                       // through hideDeeplink again.
                       case deeplink:
                           hideDeeplink();
                           return;
                       case playback:
                           active = false;
                           WinTools.blockKeyEvents(true);
                           new Handler().postDelayed(() -> {
                               WinTools.blockKeyEvents(false);
                           }, 2000);
                           PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                           mMainView.animate().alpha(0f).setDuration(500).start();
                           action("hide_controls", 0);
                           action("return_playback", 0, saveState);
                           break;
                       case epg:
                           hideSystem();
                           action("return_epg", 0 );
                           break;
                       // Promotion clears the preview and then falls through to the default hide.
                       case promotion:
                           action("clear_preview", 0);
                       default:
                           if( allowHideCard
                                   || ( !showMore ) ) {
                               active = false;
                               hide();
                           }
                           break;
                   }
                   // Resetting to none makes later back events only fade the view, and
                   // dispatchKeyEvent stops handling keys for this card.
                   fromState = FromState.none;
               }
               break;

       }

   }

    /**
     * Created once on the first opening of the similar overlay and reused afterwards.
     */
    SimilarFragment similarFragment;
    protected Content[] similar;
    /**
     * Opens the similar overlay. On the first call the card is deactivated while similar items
     * load, and the callback calls some() again with the list filled. The second path selects the
     * similar button, fades in the border, adds SimilarFragment once and fades the container in.
     */
    protected void some( ) {
        if( allowSimilar && active && this.content != null ) {
            if (similar == null) {
                active = false;
                this.content .similar( new Content.Loader() {
                    @Override
                    public void onLoad(Content[] result) {
                        similar = result;
                        ContentFragment.this.active = true;
                        some();
                    }

                    @Override
                    public void onError(int id, Message error) {
                        ContentFragment.this.active = true;
                        GlobalVar.GlobalVars().error(error, 4L);
                    }
                });
            } else {

                int position = ((DataObjectAdapter) buttonsList.getAdapter())
                        .getPosition(IconMenu.MenuType.same.index());
                Log.i(TAG, "position: " + position);
                buttonsList.getVerticalGridView().setSelectedPosition(position);
                active = false;
                menuBorder.setAlpha(0);
                menuBorder.setVisibility(View.VISIBLE);
                menuBorder.animate().alpha(1f).setDuration(300).start();

                Metrics.page("similar", content .getId());
                if (similarFragment == null) {
                    try {
                    // Added with commitAllowingStateLoss so the transaction does not throw after
                    // the activity state has been saved.
                    similarFragment = new SimilarFragment();
                    similarFragment.setContents(similar);
                        getChildFragmentManager()
                                .beginTransaction()
                                .add(R.id.similar, similarFragment)
                                .commitAllowingStateLoss();
                    } catch (IllegalArgumentException e) {
                        Log.i(TAG, "IllegalArgumentException", e);
                    }

                }
                action("logo_state", 0);
                action("hide_preview_image", 0);

                // The fragment is shown 400 ms later, after the container fade has started.
                new Handler().postDelayed(() -> {
                    if (similarFragment != null)
                        similarFragment.show();
                }, 400);
                similarContainer.setAlpha(0);
                similarContainer.setVisibility(View.VISIBLE);
                similarContainer.animate().alpha(1f).setDuration(300).translationY(0).start();
            }
        }
    }

    /**
     * Slides the overlay down by 720 while fading it; 300 ms later, when the animation ends, it
     * hides the container, restores the metric and returns focus to the similar button.
     */
    protected void hideSimilar( ) {
        similarContainer.animate().alpha(0f).setDuration(300).translationY(scaleVal(720)).start();
        new Handler().postDelayed(() -> {
            similarContainer.setVisibility(View.GONE);
            if( !(metrics().equals( Metrics.getCurrentPage() )) && content != null )
                Metrics.back(metrics(), content .getId());
            buttonsList.getVerticalGridView().requestFocus();
            RecyclerView.ViewHolder sameButton =
                    buttonsList.getVerticalGridView().findViewHolderForItemId( IconMenu.MenuType.same.index() );
            menuBorder.setAlpha(0f);

            if( sameButton != null )
                try {
                    sameButton.itemView.requestFocus();
                } catch(java.lang.NullPointerException e) {
                    Log.i(TAG, "NullPointerException", e);
                }

            focusRow(true);
         }, 300);

    }

    /**
     * Reloads metadata by id and library, then opens the pay flow with returnButton true so focus
     * goes back to the main buttons rather than a detail item.
     */
    protected void pay( ) {
        Content.Metadata.load(content.getStringId(), content .library_id, new Content.Metadata.Loader() {
            @Override
            public void onLoad(Content.Metadata result) {
                pay(content, result, true);
            }
            @Override
            public void onError(int id, Message error) {}
        });
    }

    /**
     * Pay flow that returns focus to the last detail item.
     */
    protected void pay( Content contentItem, Content.Metadata result ) {
        pay( contentItem, result, false  );
    }

    /**
     * Shows the purchase dialog for an item. On dismiss it restores the metric, re-enables the
     * buttons, refocuses the previously focused view or runs restoreFocus and realigns the border.
     */
    protected void payContent( Content contentItem, boolean returnButton ) {
        View blockView = WinTools .getActivity().getActivity().getCurrentFocus();
        PayDialog dialog = new PayDialog( WinTools.getActivity() );
        dialog.setContent( contentItem );
        dialog.setShowContent( true );
        dialog.setOnDismissListener(di -> {
            if( !metrics().equals( Metrics.getCurrentPage() ) )
                Metrics.back( metrics(), contentItem .getId() );
            buttonList.setEnabled(true);
            if( blockView != null ) {
                new Handler().postDelayed(blockView::requestFocus, 100);
            } else
                restoreFocus( );
            focusRow(true);
            // On cancel focus goes back to the detail item; on success metadata is reloaded, the
            // menu rebuilt and playback started, optionally after the success message.
            if (dialog.isCancel()) {
                if( !returnButton && moreViewHolder != null )
                    moreViewHolder .view .requestFocus();
            } else {
                Runnable runnable = () -> {
                    updateMenuContent( ()-> {
                        playMetaData( contentMetadata, contentItem );
                    });
                    action( "all_property_visible", 1 );
                    action( "focus_show", 1);
                };

                Log.i(TAG, "getMustShowSuccessText: "+ PurchaseOffer.getMustShowSuccessText());
                if( PurchaseOffer.getMustShowSuccessText() ) {
                    dialog.getOfferStatus().showSuccess(contentItem.name, runnable);
                } else {
                    runnable.run();
                }
            }
        });
        dialog.show();

    }

    /**
     * Buys a metadata button's offer directly. On success, metadata is reloaded and then playback
     * starts or focus returns to the main column; on failure it always returns to the column.
     */
    protected void pay( Content.Metadata.Button button ) {
        Billing.getInstance().offerMap(button .buttonData,
            new Billing.OfferResult() {
                @Override
                public void onSuccess() {
                    Runnable runnable = () -> updateMenuContent(
                            ()-> {
                                if( button.isPlayAfter() ) {
                                    Log.i( TAG, "updateMenuContent - pay" );
                                    playMetaData( contentMetadata, content );
                                } else {
                                    // state is set to 2 first so focusLeft takes its branch back
                                    // to the main button column.
                                    state = 2;
                                    focusLeft();
                                    Log.i( TAG, "updateMenuContent - focus" );
                                }
                            }
                    );
                    runnable.run();
                }

                @Override
                public void onFail() {
                    updateMenuContent(
                            ()-> {
                                state = 2;
                                focusLeft();
                            }
                    );
                }
        });
    }

    /**
     * Pay flow for an item: keys are blocked for 50 ms and the focus border hidden. With no
     * metadata buttons the purchase dialog opens; otherwise the first pay button in result decides
     * between the dialog and a direct offer, and the loop returns after it.
     */
    protected void pay( final Content contentItem, Content.Metadata result, boolean returnButton) {
        if( payAllow
                && WinTools.getActivity() != null ) {
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
            action("focus_show", 0);
            if( contentMetadata.buttons == null
                    || contentMetadata.buttons.length == 0 )
                payContent( contentItem, returnButton );
            else
                for (Content.Metadata.Button b : result.buttons) {
                    switch (b.buttonType) {
                    case "pay":
                        playAfter = b.isPlayAfter();
                        Log.i(TAG, "playAfter: " + playAfter );
                        if( b.showOptions )
                            payContent( contentItem, returnButton );
                        else {
                            Billing.getInstance().offerMap(b.buttonData,
                                new Billing.OfferResult() {
                                    @Override
                                    public void onSuccess() {
                                        Runnable runnable = () -> updateMenuContent( ()-> {
                                            if( b.isPlayAfter() ) {
                                                // After a direct purchase with play-after,
                                                // clickContent runs again and this time finds the
                                                // item purchased.
                                                clickContent(contentItem);
                                            } else
                                            if( !returnButton
                                                && moreViewHolder != null )
                                                moreViewHolder.view.requestFocus();
                                        });
                                        if( PurchaseOffer.getMustShowSuccessText() ) {
                                            PurchaseOffer.getLastOfferStatus().showSuccess(contentItem.name, runnable);
                                        } else
                                            runnable.run();
                                    }

                                    @Override
                                    public void onFail() {
                                        buttonList.setEnabled(true);
                                        updateMenuContent( ()-> {
                                            action("all_property_visible", 1);
                                            action("focus_show", 1);
                                            if( !returnButton
                                                    && moreViewHolder != null )
                                                moreViewHolder.view.requestFocus();
                                                });
                                    }
                                });
                        }
                        return;
                    case "":
                    case "get":
                    case "favorite:":
                    case "play":
                        break;
                }
            }
        }
    }

    public void prepareRestore() {
    }

    /**
     * Origin of the card, read by coll_back; defaults to home.
     */
    protected FromState fromState = FromState.home;
    public void setFromState(FromState fromState){ this.fromState =fromState; }
    public boolean getActive(){ return active; }

    @Override
    public void setActive( boolean active ){
        setActive( active, 0 );
    }

    /**
     * Activating while the similar overlay is up but its fragment is not yet created retries every
     * 10 ms up to 100 times; once it exists, focus goes to the overlay and this.active is left
     * unchanged.
     */
    public void setActive( final boolean active, final int count ){
        action("hide_preview_content", 0);

        if( similarContainer.getVisibility() == View.VISIBLE  ) {
            if( similarFragment == null ){
                if( count < 100 )
                    new Handler().postDelayed(() -> setActive(active, count+1), 10);
            } else {
                if( active ) {
                    action( "logo_state", 0 );
                    Metrics.back( metrics(), content .getId() );
                    similarFragment.restoreFocus();
                }
            }
        } else {
            if( active )
                Metrics.back(metrics(), content.getId());
            this.active = active;
            if( active ) {
                // Reactivation refreshes metadata, focuses the detail grid, re-announces the
                // content and realigns the border after 100 ms.
                updateContent();
                moreList.getVerticalGridView().requestFocus();
                new Handler().postDelayed(() -> {
                    action("select_object", content .getId(), content);
                    action("pre_select_object", content .getId(), content);

                    new Handler().postDelayed(()-> action("description_visible", 0), 10);
                }, 10);
                new Handler().postDelayed(()-> focusRow(false), 100);
            }
        }
    }

    /**
     * Reloads metadata, rebuilds the main buttons, then runs the callback; the callback does not
     * run when content is null or loading fails.
     */
    protected void updateMenuContent( Runnable runnable ) {
        if( content != null )
            content.metadata( new Content.Metadata.Loader() {
                @Override
                public void onLoad(Content.Metadata meta) {
                    setContentMetadata( meta );
                    show();
                    runnable.run();
                }

                @Override
                public void onError(int id, Message error) {}
            });
        }

    /**
     * Restores focus, then reloads metadata and renames the existing play buttons in place by id
     * instead of rebuilding the list. Example: the button with id 2 gets its new name and only
     * position i is notified.
     */
    public void updateContent() {
    if( content != null ) {
        restoreFocus();
        content .metadata( new Content.Metadata.Loader() {
            @Override
            public void onLoad( Content.Metadata result ) {
                setContentMetadata( result );
                ArrayList<IconMenu> objects  = playIconMenu();
                if( objects != null
                        && !objects.isEmpty()
                        && buttonsList != null ) {
                    DataObjectAdapter adapter = (DataObjectAdapter) buttonsList.getAdapter();
                    for( IconMenu io: objects ) {
                        int i = adapter .getPosition( io .getId() );
                        DataObject data =(DataObject) adapter .get(i);
                        if( data instanceof IconMenu ) {
                            (( IconMenu) data).name = io.name;
                            adapter.notifyItemRangeChanged(i, 1);
                        }
                    }
                }
            }
            @Override
            public void onError(int id, Message error) {}
        });
    }
    }

/**
 * Leaving a card opened from a deeplink either quits the app or asks via a dialog; cancelling the
 * dialog restores focus.
 */
protected void hideDeeplink( ) {
        if (WinTools.getActivity() != null && allowHideCard ) {
            if( DeepLinkManger.exitAppQuit ) {
                WinTools.exitApp();
            } else {
                DeeplinkExitDialog dialog = new DeeplinkExitDialog(WinTools.getActivity());
                dialog.show();
                dialog.setOnCancelListener(dialog1 ->
                        restoreFocus()
                );
            }
        }
    }

/**
 * Fades the card out, cancels loading and clears errors with code 2 after 1 s.
 */
protected void hideSystem() {
        mMainView.animate().alpha(0f).setDuration(500).start();
        if( contentLoader != null )
            contentLoader .cancel();
        new Handler().postDelayed(() -> GlobalVar.GlobalVars().hideError(2L), 1000);
        mMainView.animate().alpha(0f).setDuration(1000).start();
    }

    /**
     * hide_content is posted after 500 ms, once the fade-out has run.
     */
    protected void hide() {
        hideSystem() ;
        new Handler().postDelayed(() -> action("hide_content", 0), 500);
    }

    private ContentLoader contentLoader;

    /**
     * The shared loader is cancelled before detaching.
     */
    @Override
    public void onDetach() {
        if( contentLoader != null )
            contentLoader.cancel();
        super.onDetach();
    }

    /** Навигация Вверх
     * @return Функция отработала.
     */
    protected boolean focusUP(){
        // Acts only while the similar overlay is absent or gone.
        if( similarContainer == null
                || similarContainer.getVisibility() == View.GONE )
        switch (state) {
            case 2:
                if ( subButtonsList != null ) {
                    Log.i(TAG, "CurrentSelectPosition: " + subButtonsList.getVerticalGridView().getSelectedPosition());
                    // In the actors sub-menu the single item consumes Up; otherwise the selection
                    // moves up one row and the border follows, and at the top the key is not
                    // consumed.
                    if (currentMenu.getId() == IconMenu.MenuType.actors.index())
                        return true;
                    if (subButtonsList.getVerticalGridView().getSelectedPosition() > 0) {
                        subButtonsList.getVerticalGridView().setSelectedPosition(subButtonsList.getVerticalGridView().getSelectedPosition() - 1);
                        focusRow(false);
                        return true;
                    }
                }
            break;
            case 3:
                if( moreList != null ) {
                    Log.i(TAG, "CurrentSelectPosition: " + moreList.getVerticalGridView().getSelectedPosition());
                    // The detail list never goes above position 1 because position 0 holds the
                    // spacer; presses less than 10 ms apart are dropped, and Up is consumed even
                    // at the top.
                    if( moreList.getVerticalGridView().getSelectedPosition() > 1 ){
                        long diffTime = System.currentTimeMillis() - upTime;
                        Log.i( TAG, "diff:" + diffTime );
                        if( diffTime < 10 )
                            return true;
                        upTime = System.currentTimeMillis();
                        int pos = moreList.getVerticalGridView().getSelectedPosition() - 1;
                        moreList.getVerticalGridView().setSelectedPositionSmooth( pos );
                        Log.i( TAG, "pos to:" + pos );
                        return true;
                    }
                    return true;
                }
                break;
            case 1:
                if( buttonsList != null) {
                    VerticalGridView grid = buttonsList.getVerticalGridView();
                    if (grid != null) {
                            int pos = grid.getSelectedPosition();
                            // At the first button Up is not consumed and reaches default handling.
                            if (pos > 0) {
                                grid.smoothScrollToPosition(--pos);
                                return true;
                            }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Time of the last detail-list move, shared by focusUP and focusDown for the 10 ms debounce.
     */
    private long upTime = 0;

    /**
     * Down is consumed in the actors sub-menu and always in the detail list; elsewhere it returns
     * false so default focus handling moves.
     */
    protected boolean focusDown(){

        if( similarContainer == null
                || similarContainer.getVisibility() != View.VISIBLE )
            switch (state) {
                case 2:
                    if (currentMenu.getId() == IconMenu.MenuType.actors.index())
                        return true;
                    break;
                case 3:
                    if( moreList != null ) {
                        Log.i(TAG, "CurrentSelectPosition: " + moreList.getVerticalGridView().getSelectedPosition() + " count: " + moreList.getAdapter().size());
                        long diffTime = System.currentTimeMillis() - upTime;
                        Log.i( TAG, "diff:" + diffTime );
                        if( diffTime < 10 )
                            return true;
                        upTime = System.currentTimeMillis();

                        int pos = moreList.getVerticalGridView().getSelectedPosition() + 1;
                        // Moves only while a next item exists, yet consumes the key at the end
                        // too.
                        if( pos < moreList.getAdapter().size() ) {
                            moreList.getVerticalGridView().setSelectedPositionSmooth(pos);
                            Log.i( TAG, "pos to:" + pos );
                        }
                        return true;
                    }
                    break;
                case 1:
                    if( buttonsList != null
                            && buttonsList.getVerticalGridView() != null
                            && buttonsList.getVerticalGridView().getSelectedPosition() == 1 )
                        buttonsList.getVerticalGridView().smoothScrollToPosition(1);
                    break;
            }
        return false;
    }

    /**
     * Opens the description level (state 2): fades the detail panel in and the menu out over 300
     * ms, then 400 ms later selects detail position 1 and realigns.
     */
    protected void description() {
        state = 2;

        Metrics.page(metrics() , content.getId());
        action("focus_show", 0);
        action("description_visible", 0);

        detail.setAlpha(0f);
        detail.animate().alpha(1f).translationX( 0 ).setDuration(300).setListener(null).start();
        menuContainer.animate().alpha(0f).setDuration(300).start();
        new Handler().postDelayed(() -> {
            try {
                VerticalGridView verticalGridView = moreList.getVerticalGridView();
                if (verticalGridView != null ) {
                    verticalGridView .setSelectedPosition( 1 );
                    verticalGridView .requestFocus();
                }
                focusRow(true);
            } catch (java.lang.NullPointerException e) {
                Log.i(TAG, "NullPointerException", e);
            }

        }
, 400);
    }

    /**
     * Opens the actors detail list (state 3); position 1 is the first person after the spacer.
     */
    protected void actors() {
        state = 3;
        Metrics.page( metrics(), content.getId());

        action("focus_show", 0);
        action("description_visible", 0);

        detail.setAlpha(0f);
        detail.animate().alpha(1f).translationX( 0 ).setDuration(300).setListener(null).start();
        menuContainer.animate().alpha(0f).setDuration(300).start();

        focusSubBorder(true);
        new Handler().postDelayed(() -> {
            try {
                VerticalGridView verticalGridView = moreList .getVerticalGridView();
                if (verticalGridView != null) { // main actor
                    Metrics.event("focus_actors");

                    verticalGridView .setSelectedPosition( 1 );
                    verticalGridView .requestFocus();
                }
                focusRow(true);
            } catch (java.lang.NullPointerException e) {
                Log.i(TAG, "NullPointerException", e);
            }
        }
, 400);

    }

       /**
        * Opens the episodes detail list (state 3); position 1 is the first episode after the
        * 120-high spacer.
        */
       protected void seasons() {
        state = 3;
        Metrics.page( metrics(), content.getId() );

        action("focus_show", 0);
        action("description_visible", 0);

        detail.setAlpha(0f);
        detail.animate().alpha(1f).translationX( 0 ).setDuration(300).setListener(null).start();
        menuContainer.animate().alpha(0f).setDuration(300).start();
        new Handler().postDelayed(() -> {
            try {
                VerticalGridView verticalGridView = moreList.getVerticalGridView();
                if (verticalGridView != null ) { // main first episode
                    verticalGridView .setSelectedPosition( 1 );
                    verticalGridView .requestFocus();
                }
                focusRow(true);
                action("focus_show", 1);
            } catch (java.lang.NullPointerException e) {
                Log.i(TAG, "NullPointerException", e);
            }
        }
, 400);

    }

    /**
     * Moves one level deeper. In state 1 the open main menu decides which panel opens and the key
     * is always consumed; seasons open only when episodes are present.
     */
    protected boolean focusRight( ) {

        if( !allowMore )
            return true;

        if( similarContainer != null
                && similarContainer.getVisibility() == View.VISIBLE)
            return false;

        action("logo_state", 0);
        Log.i(TAG, "state: "+ state );
        switch (state) {
            case 1:
                if (mainIconMenu != null ) {
                    IconMenu.MenuType menus = IconMenu.MenuType.getValue(mainIconMenu.getId());
                    Log.i( TAG, "menuType: " + menus + "count: " + moreList.getAdapter().size() );
                    switch (menus) {
                        case seasons:
                            initDetail();
                            Metrics.event("click_seasons", content.getId());
                            if (moreList.getAdapter().size() > 0) {
                                seasons();
                            }
                            break;
                        case actors:
                            initDetail();
                            Metrics.event("click_person", content.getId());
                            Log.i( TAG, "moreSize: " + moreList.getAdapter().size() );
                                actors();
                            break;
                        case description:
                            Metrics.event("click_description", content.getId());
                            mainDescription.animate().alpha(1f).setDuration(300).start();
                            description();
                            break;
                        case same:
                            some();
                            break;
                        default:
                            break;
                    }
                }
                return true;

            case 2:
                if( mainIconMenu != null
                        && IconMenu.MenuType.getValue( mainIconMenu.getId() ) == IconMenu.MenuType.description )
                    return true;
                // An empty sub-menu returns false instead of entering the detail list.
                if( subButtonsList.getAdapter().size()==0)
                    break;
                state = 3;
                Metrics.back(metrics(), content.getId());
                moreList.getVerticalGridView().requestFocus();
                focusRow(true);
                return true;
            case 3:
                return true;
        }
        return false;
    }

    /**
     * Moves one level back; returns false in state 1 and while the similar overlay is up, which
     * dispatchKeyEvent treats as leaving the card.
     */
    protected boolean focusLeft( ) {
        if( mainDescription != null )
            mainDescription.animate().alpha(0f).setDuration(300).start();
        if( similarContainer != null && similarContainer.getVisibility() == View.VISIBLE)
            return false;

        action("focus_show", 0);
        switch (state) {
        case 1:
            Log.i(TAG, "focusLeft one");
            return false;
        case 2:
            state = 1;
            Metrics.back(metrics(), content.getId());
            action("logo_state", 1);
            // The border is realigned after 320 ms, once the 300 ms slide-out has finished.
            new Handler().postDelayed(() -> focusRow(true), 320);
            action("description_visible", descriptionVisible);
            menuContainer.animate().alpha(1f).setDuration(300).start();
            detail.animate().alpha(0f).translationX( scaleVal( 160 )).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            buttonsList.getVerticalGridView().requestFocus();
                   action("pre_select_object", content.getId(),
                                    new DataObjectAdapter.DataView(0, 0, content, null) );
                            // The listener is cleared so later animations on the detail panel do
                            // not run this again.
                            detail.animate().setListener(null);
                        }
                    });
            break;
        case 3:
            subButtonsList.getVerticalGridView().requestFocus();
            state = 2;
            // Returning to the seasons or actor_direct sub-menu re-logs the page.
            if( "seasons".equals(mainIconMenu.metrics()) )
                Metrics.page(metrics(), content.getId() );
            if( "actor_direct".equals(mainIconMenu.metrics()) )
                Metrics.page(metrics(), content.getId() );
            new Handler().postDelayed(() -> focusRow(true), 50);
            break;
        }
        return true;
    }

    /**
     * Hides the border, blocks keys and posts coll_back 200 ms later; the coll_back handler
     * unblocks the keys.
     */
    private void exit( ) {
        action( "focus_show", 0 );
        WinTools.blockKeyEvents(true );
        new Handler().postDelayed(()-> action("coll_back", 0), 200);
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
    boolean eventHandler = false;
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            if( active ) {
                if( scrollText(event) ) {
                    Log.i(TAG, "scrollText skip");
                    return true;
                }
                Log.i(TAG, "keyCode: " + event.getKeyCode());
                if (fromState != FromState.none) {
                    Log.i(TAG, "keyCode: " + event.getKeyCode());
                    if (GlobalVar.isBack(event)) {
                        if( similarContainer != null && similarContainer.getVisibility() == View.VISIBLE) {
                            new Handler().postDelayed(() -> {
                                if( similarFragment != null )
                                    similarFragment.hide();
                                new Handler().postDelayed(()-> WinTools.blockKeyEvents(false), 100);
                            }, 10);
                            WinTools.blockKeyEvents( true );
                            return true;
                        } else if (state > 1)
                        {
                            // From the detail list back jumps straight to the main buttons: state
                            // becomes 2 and focusLeft then moves it to 1.
                            state = 2;
                            focusLeft();
                        } else {
                            // Back on the main buttons closes the card when hiding is allowed or
                            // the card is not in more mode.
                            if( allowHideCard
                                    || ( !showMore) )
                                exit( );
                        }
                        eventHandler = true;
                    }

                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if( similarContainer != null && similarContainer.getVisibility()==View.VISIBLE)
                            break;
                            // Left from the main buttons closes the card, because focusLeft
                            // returns false in state 1.
                            if( !focusLeft() ) {
                            exit( );
                        }
                        eventHandler = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        eventHandler = focusRight();
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        eventHandler = focusUP();
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        eventHandler = focusDown();
                        break;
                    }
                }
            } else {
                if( similarContainer != null && similarContainer.getVisibility() == View.VISIBLE
                        && similarFragment != null ) {
                    eventHandler = similarFragment.dispatchKeyEvent( event );
                }
            }
        }
    // Unhandled events fall through to the base fragment.
    return eventHandler || super.dispatchKeyEvent(event);

    }

}

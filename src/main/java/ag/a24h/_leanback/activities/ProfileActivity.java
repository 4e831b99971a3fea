/*
 * Hosts the profile-selection screen. onCreate inflates the layout, hides the splash, puts a
 * ProfilesFragment into MainView and shows network version info; if inflation fails or memory runs
 * out, it retries itself a second later. Key events go first to focused Common views that have no
 * GONE ancestor, then to Base24hFragment fragments, then to the base activity. Actions received
 * through call start the app, reopen the profile list or close the screen, and activity results
 * can close or relaunch it. The public static flag start gates startApplication.
 */
package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h._leanback.activities.system.ProfilesFragment;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

public class ProfileActivity extends InitAppActivity {
    protected final static String TAG = "ProfileActivity";

    /**
     * Guards super.onCreate so that the delayed retry after an OutOfMemoryError or
     * InflateException does not run the base onCreate a second time.
     */
    private boolean isCreate = false;
    public static boolean startApp;
    public static boolean start = true;

    @Override
    public void onResume() {
        super.onResume();
        // Finishes when WinTools holds a different activity as current; the next line still
        // registers this instance.
        if( WinTools.CurrentActivity() != this ) finish();
        WinTools.setActivity( this );
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pending global loads are cancelled whenever the screen leaves the foreground.
        GlobalDataLoader.getInstance().cancel();
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        try {
            if( ! isCreate ) super.onCreate( savedInstanceState );
            isCreate = true;
            startApp = true;
            // With no settings dialog this counts as a fresh page view; otherwise it is recorded
            // as a return to the page.
            if( ProfilesFragment.settingsDialog == null ) Metrics.pageIndex("profile");
            else Metrics.back("profile");
            setContentView( R.layout.activity_profile );
            loadInfo = (TextView)findViewById(R.id.loadInfo);
            splash = findViewById(R.id.splash);
            splash.setVisibility( View.GONE );
            startProfile();

            if( Users.network != null )
                showVersion( Users.network.remote
                        , Users.network.provider == null ? "" : Users.network.provider.name );
            ScreenState.setFullScreen( false );
        } catch( OutOfMemoryError | InflateException e  ) {
            freeMemory();
            // freeMemory runs first, then onCreate is retried after 1000 ms with the same saved
            // state.
            new Handler().postDelayed( () -> onCreate( savedInstanceState ), 1000 );
        }
    }

    private void startProfile() {
        try {
            initActively( false );
            ProfilesFragment fragment = new ProfilesFragment();
            // commitAllowingStateLoss lets the replacement go through even after state has been
            // saved, for example when the call comes from the ExitCreateProfile action.
            getSupportFragmentManager().beginTransaction().replace( R.id.MainView, fragment ).commitAllowingStateLoss();
        } catch( ArrayIndexOutOfBoundsException e ) {
            Log.i( TAG, "ArrayIndexOutOfBoundsException", e );
        }
    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        do {
            // Enter keys break out of the do-while(false) and go straight to
            // super.dispatchKeyEvent at the end.
            if( GlobalVar.isEnter( event ) ) break;
            Log.i( TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() );
            // While DataMain is loading, every other key is consumed and dropped.
            if( DataMain.isLoading() ) return true;

            boolean ok = false;
            View v = getCurrentFocus();
            while( v != null ) {
                // Walks up from the focused view and offers the event to each Common ancestor in
                // turn, stopping at the first one that returns true.
                if( v instanceof Common ) {
                    // skip views that sit inside a hidden container
                    View visible = v;
                    boolean isSubFocus = false;
                    // Checks every parent up the chain for GONE and stops when the next parent is
                    // not a View, such as the view root.
                    do {
                        visible = (View) visible.getParent();
                        if( visible == null ) break;
                        if( visible.getVisibility() == View.GONE ) {
                            isSubFocus = true;
                            break;
                        }
                    } while( visible.getParent() instanceof View );

                    if( ! isSubFocus ) {
                        ok = v.dispatchKeyEvent( event );
                        if( ok ) break;
                    }
                }

                if( v.getParent() instanceof View )
                    v = (View) v.getParent();
                else
                    break;
            }

            List<Fragment> fr = getSupportFragmentManager().getFragments();
            for( Fragment f : fr )
                if( f instanceof Base24hFragment ) {
                    // Fragments are tried only if no view consumed the event, and the loop stops
                    // once one has; the cast expects each Base24hFragment to implement Common.
                    if( ! ok )
                        ok = ( (Common) f ).dispatchKeyEvent( event );
                    else break;
                }

            // If neither views nor fragments handled the key, the result comes from the base
            // activity; otherwise the key counts as consumed.
            if( ! ok && ! super.dispatchKeyEvent( event ) ) return false;
            return true;
        } while( false );
        return super.dispatchKeyEvent( event );
    }

    @Override
    public void call( final String action, long val, final JObject dataParams ) {
        super.call( action, val, dataParams );

        switch( action ) {
            case "start":
                start();
                break;
              case "startApplication":
                  // startApp is cleared before startApplication, which proceeds only while start
                  // is true.
                  startApp = false;
                startApplication();
                break;
            case "ExitCreateProfile":
                GlobalVar.GlobalVars().hideError(4);
                startProfile();
                break;
            case "exitApp":
                finish();
                break;
        }
    }

    @Override
    protected void startApplication() {
        if( start ) super.startApplication();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        Metrics.back("profile");
        super.onActivityResult( requestCode, resultCode, data );
        final ActivityResult exit = ActivityResult.getValue( resultCode );
        // Handlers registered for activity_result are notified before the result code is acted on.
        action( "activity_result", 0 );

        switch( exit ) {
            case exit_app:
                finish();
                break;
            case update_language:
                // On a language change the activity relaunches itself with the settings extra
                // under request code 1, then filter runs.
                Intent intent = new Intent( this, this.getClass() );
                intent.putExtra( "settings", true );
                startActivityForResult( intent, 1 );
                filter();
                break;
        }
    }

}

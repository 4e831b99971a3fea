/*
 * Lets the user pick an avatar from a grid fragment embedded in the dialog layout. onCreate starts
 * loading the avatar list; when it arrives, setup binds the grid listeners and the data is filled
 * in. Moving onto an item records it as the current avatar. Clicking an item or pressing Next runs
 * change(), which saves the choice for a profile or simply closes the dialog. On close, dismiss
 * detaches the grid fragment from the activity.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Avatar;
import ag.a24h.common.EventsActivity;
import ag.a24h.widgets.HorizontalGrid;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

public class AvatarDialog extends AbstractDialog {
    private static final String TAG = "AvatarDialog";

    protected HorizontalGrid AvatarList;
    public FrameLayout frameLayout;

    protected Profiles profile;
    /**
     * Last avatar focused or clicked in the grid. It is null until the user reaches an item, and
     * change() then does nothing.
     */
    protected Avatar currentAvatar;

    public void setProfile(Profiles profile) {
        this.profile = profile;
    }

    public AvatarDialog(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_avatar);

        setupDialog();

        findViewById(R.id.btnExit).setOnClickListener(view -> {
            cancel();
        });
        findViewById(R.id.btnNext).setOnClickListener(view -> {
            change();
        });
        // The grid listeners are bound only once the list has loaded. On a load error nothing is
        // bound and the dialog stays open with no avatars.
        Avatar.load(new Avatar.Loader() {
            @Override
            public void onLoad(Avatar[] results) {
                setup();
                if (results != null) {
                    AvatarList.getDataAdapter().setData(results);
                }
            }

            @Override
            public void onError(int code, Message error) {

            }
        });

    }

    /**
     * With a profile, the chosen avatar is saved and the dialog closes only on success; a failure
     * leaves it open. Without a profile it just closes, and the caller reads getCurrentAvatar.
     */
    protected void change() {
        if (profile != null) {
            if (currentAvatar == null)
                return;
            profile.changeAvatarIcon(currentAvatar.id, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles results) {
                    dismiss();
                }

                @Override
                public void onError(int code, Message error) {

                }
            });
        } else {
            dismiss();
        }
    }

    public Avatar getCurrentAvatar() {
        return currentAvatar;
    }

    protected void setup() {
        if (getActivity() != null) {
            FragmentManager fragmentManager = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.avatarList);
            if (fragment instanceof HorizontalGrid) {
                AvatarList = (HorizontalGrid) fragment;
                // Moving focus onto an avatar only records it, while clicking one records it and
                // saves immediately through change().
                AvatarList.setOnItemViewSelectedListener((OnItemViewSelectedListener)
                        (Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                            if (item instanceof Avatar) {
                                currentAvatar = (Avatar) item;
                            }
                        });
                AvatarList.setOnItemViewClickedListenerCustom((OnItemViewClickedListener)
                        (Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                            if (item instanceof Avatar) {
                                currentAvatar = (Avatar) item;
                                change();
                            }
                        });
            }
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // DPAD down presses always jump to the Next button and are consumed, so the grid never
        // sees them. Every other event goes through normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                findViewById(R.id.btnNext).requestFocus();
                return true;
            } else if (super.dispatchKeyEvent(event)) {
                return true;
            }
        } else if (super.dispatchKeyEvent(event)) {
            return true;
        }
        return false;
    }


    @Override
    public void dismiss() {
        if (getActivity() != null) {
            // The avatar list fragment belongs to the activity and would otherwise stay attached
            // after the dialog closes, so the next avatar dialog could not inflate its layout.
            FragmentManager fragmentManager = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.avatarList);
            if (fragment != null)
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        super.dismiss();
    }
}

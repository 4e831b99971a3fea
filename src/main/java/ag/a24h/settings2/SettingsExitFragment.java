/*
 * Settings exit screen with two actions: signing out and opening the device list. Sign-out clears
 * the stored token, device id and phone at once; when Device.getDevice() returns a device it also
 * deletes that device on the server, otherwise it just returns exit_app and finishes. A long press
 * on the device button checks for an app update and, if the check succeeds, opens the self-update
 * screen.
 */
package ag.a24h.settings2;

import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.a24h.SelfUpdateActivity;
import ag.a24h.a24hApplication;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SettingsExitFragment extends Base24hFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_exit, container, false);
        init();

        mMainView.findViewById(R.id.exit_button).setOnClickListener(view -> logout());
        // Started from the host activity with request code 1, so the result reaches
        // Settings2Activity.onActivityResult and its result mapping.
        mMainView.findViewById(R.id.disconnect_device).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), DeviceActivity.class);
            intent.putExtra("settings", true);
            if (getActivity() != null)
                getActivity().startActivityForResult(intent, 1);
        });
        mMainView.findViewById(R.id.exit_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.disconnect_device).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        // Returning true consumes the long press, so the update check runs in place of a regular
        // click.
        mMainView.findViewById(R.id.disconnect_device).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selfUpdate();
                return true;
            }
        });

        return mMainView;
    }

    private void logout() {
        try {
            // The device is read before the stored credentials are cleared below, which happens
            // before the server call and so applies whether the deletion later succeeds or fails.
            DeviceList device = Device.getDevice();
            if (a24hApplication.getSelf() != null)
                a24hApplication.getSelf().applicationLogout();
            Metrics.eventGlobal("logout");
            HTTPTransport.setToken(null);
            GlobalVar.GlobalVars().setPrefStr("token", "");
            GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
            GlobalVar.GlobalVars().setPrefStr("phone24h", "");
            // With no device there is no server call and no application restart; only the exit_app
            // result is set and the activity finishes.
            if (null == device) {
                if (getActivity() != null) {
                    getActivity().setResult(ActivityResult.exit_app.index());
                    getActivity().finish();
                }
            } else {
                // Success and failure both end with onExitApp, an exit_app result and a restart from the launcher
                // (the sign-in screen). Only success
                // clears the credentials again, updates the application state and shows a toast.
                device.delete(new DeviceList.loadDevice() {
                    @Override
                    public void onLoad(DeviceList dev) {
                        Auth.setCurrentToken(null);
                        Log.i(TAG, "logout: " + dev.id);
                        Log.i(TAG, "A24hWidget update:");
                        HTTPTransport.setToken(null);
                        GlobalVar.GlobalVars().setPrefStr("token", "");
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                        GlobalVar.GlobalVars().setPrefStr("phone24h", "");
                        GlobalVar.GlobalVars().app().updateApplication();
                        if (getActivity() != null) {
                            Toasty.info(getActivity(), getResources().getString(R.string.device_logout), Toast.LENGTH_LONG).show();
                            getActivity().setResult(ActivityResult.exit_app.index());
                            getActivity().finish();
                        }
                        GlobalVar.GlobalVars().app().onExitApp();
                        GlobalVar.GlobalVars().app().restartApplication();
                    }

                    @Override
                    public void onError(int code, Message mess) {
                        Auth.setCurrentToken(null);
                        Log.i(TAG, "delete:" + code);
                        GlobalVar.GlobalVars().app().onExitApp();
                        if (getActivity() != null) {
                            getActivity().setResult(ActivityResult.exit_app.index());
                            getActivity().finish();
                        }
                        GlobalVar.GlobalVars().app().restartApplication();
                    }
                });
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void selfUpdateStart() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SelfUpdateActivity.class);
            // Started from this fragment with request code 1, unlike the device screen above,
            // which is started from the activity.
            startActivityForResult(intent, 1);
        }
    }

    private void selfUpdate() {
        // Errors from the update check are ignored; on success the update screen opens only while
        // the fragment is still attached to an activity.
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app) {
                if (getActivity() == null) return;
                selfUpdateStart();
            }

            @Override
            public void onError(int code, ag.a24h.api.Message mess) {
            }
        });
    }
}

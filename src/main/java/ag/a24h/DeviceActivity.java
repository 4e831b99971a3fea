/*
 * Builds a scrolling list of the account's devices in code, with one remove button per device, and
 * finishes with a result code once a removal succeeds. onCreate reads the "settings" extra into
 * fromSettings, which picks the metrics page name, the title and the result. load fetches the list
 * and show rebuilds the views from it. remove deletes one device and, in its callback, chooses the
 * result by comparing that device with Device.getDevice(). Load and remove errors are reported
 * through GlobalVar and leave the screen open.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The account's devices (users/self/devices). Opened when the device limit stops this device's
 * registration: removing one returns start_app_device so sign-in goes on. From the settings
 * (extra "settings") removing one just returns; removing this device there signs out (exit_app).
 */
public class DeviceActivity extends EventsActivity {
    protected LinearLayout list;
    /**
     * Set once in onCreate before load runs; show and remove both read it.
     */
    protected boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromSettings = getIntent().getBooleanExtra("settings", false);
        Metrics.pageIndex(fromSettings ? "settings_devices" : "device_limit");
        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(false);   // the device buttons take the focus, not their container
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.CENTER_HORIZONTAL);
        list.setBackgroundColor(Color.BLACK);
        scroll.addView(list);
        setContentView(scroll);
        load();
    }

    protected void load() {
        DeviceList.list(new DeviceList.loadDevices() {
            @Override
            public void onLoad(DeviceList[] devices) {
                // A null list is shown as empty: only the title (plus the limit message), no
                // buttons and nothing focused.
                show(devices == null ? new DeviceList[0] : devices);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    protected void show(DeviceList[] devices) {
        // Clearing first lets show run again without adding a second set of rows.
        list.removeAllViews();
        TextView title = new TextView(this);
        title.setId(R.id.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setText(fromSettings ? getString(R.string.settings_title_exit) : getString(R.string.device_list_title));
        list.addView(title);
        if (!fromSettings) {
            TextView text = new TextView(this);
            text.setTextColor(Color.WHITE);
            text.setText(R.string.device_list_message);
            list.addView(text);
        }
        Button first = null;
        for (DeviceList d : devices) {
            Button b = new Button(this);
            b.setText(getString(R.string.device_remove) + ": " + d.name + (d.model == null ? "" : " (" + d.model + ")"));
            // The lambda captures d, so each button removes its own device.
            b.setOnClickListener(v -> remove(d));
            list.addView(b);
            if (first == null) first = b;
        }
        // The first device button takes the focus so D-pad navigation starts on a device; with no
        // devices the focus is left unchanged.
        if (first != null) first.requestFocus();
    }

    protected void remove(DeviceList device) {
        device.delete(new DeviceList.loadDevice() {
            @Override
            public void onLoad(DeviceList removed) {
                Metrics.event("device_remove", removed.getId());
                // self is true only when both ids are known and equal. A null current device or
                // null id counts as another device, so from settings the result is none, not
                // exit_app.
                boolean self = Device.getDevice() != null && device.id != null && device.id.equals(Device.getDevice().id);
                if (fromSettings)
                    setResult(self ? ActivityResult.exit_app.index() : ActivityResult.none.index());
                else
                    setResult(ActivityResult.start_app_device.index());
                finish();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }
}

package ag.a24h._leanback.dialog.impl;

import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;

import android.content.DialogInterface;

/**
 * The "buy access" dialog as the ad screen uses it.
 */
public interface PayDialogImplement {
    void setChannelList(ChannelList channelList, long state);

    void setContent(Content content);

    void setShowContent(boolean showContent);

    void show();

    void setOnDismissListener(DialogInterface.OnDismissListener listener);

    boolean isCancel();
}

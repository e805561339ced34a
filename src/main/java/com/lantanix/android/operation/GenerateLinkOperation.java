/*
 * Asks the server for a link to one file and passes the link or the server error to an optional
 * callback; start sends the request with this object as the reply handler.
 */
package com.lantanix.android.operation;

import android.app.Fragment;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

public class GenerateLinkOperation implements MobCom.MCFileLinkCB {
    private GenerateLinkCB cb;
    private long fileId;
    private Fragment sourceFragment;

    public GenerateLinkOperation(long fileId, GenerateLinkCB cb) {
        this.fileId = fileId;
        this.cb = cb;
        this.sourceFragment = sourceFragment;
    }

    public void start() {
        MobCom comLib = MobComHolder.getMobComInst();
        comLib.getLinkForFile(fileId, this);
    }

    @Override
    public void onMCFileLinkCB(String fileLink, int mcErrorCode, String mcErrorString, String mcErrorTitle) {
        Log.i("GenerateLinkOperation", "link=" + fileLink);
        // Code 0 passes the received link to onSuccess; any other code becomes an
        // HTServerException carrying the code, message and title.
        if (mcErrorCode == 0) {
            if (cb != null) {
            	cb.onSuccess(fileLink);
            }
        } else {
        	if (cb != null) {
        		cb.onFailure(new HTServerException(mcErrorCode, mcErrorString, mcErrorTitle));
            }
        }
    }

    public static interface GenerateLinkCB {
        public abstract void onSuccess(String fileLink);

        public abstract void onFailure(HTServerException ex);
    }
}

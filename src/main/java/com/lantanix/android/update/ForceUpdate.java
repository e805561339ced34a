/*
 * Decides whether the installed app is older than the last version the server marked as forced,
 * and if so shows a dialog that cannot be dismissed and that either opens the store or closes the
 * activity. checkForUpdates asks MobCom for update info; on success the forced version is saved to
 * preferences and the cached decision is recomputed. cachedShouldUpdate is shared static state:
 * when it is null, both checkForUpdates and showDialogIfNeedToUpdate fill it from the saved
 * preference, so a decision exists even if the fetch fails or has not answered yet.
 */
package com.lantanix.android.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.R;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.ui.HTDialogFragment;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Util;

public class ForceUpdate {

    /**
     * Null means not yet computed; once set it is reused until a successful fetch replaces it.
     */
    private static Boolean cachedShouldUpdate = null;

    
    public static void checkForUpdates()
    {
        (new FetchSystemUpdateInfoOperation(new FetchSystemUpdateInfoOperation.InfoCB()
        {
            @Override
            public void onSuccess(MobCom.SystemUpdateInfo info)
            {
                // A response without a forced version leaves both the preference and the cached
                // decision unchanged.
                if(info.lastForcedVersion != null)
                {
                    Common.setPrefLastForcedVersion(HTApplication.getAppContext(), info.lastForcedVersion);
                    cachedShouldUpdate = shouldForceUpdate(info.lastForcedVersion);
                }
            }

            // Failures are ignored; the decision then rests on the version saved by an earlier
            // successful fetch.
            @Override
            public void onFailure(HTServerException ex)
            {
            }
        })).start();

        // Falls back to the stored value; if onSuccess has already run, the cache is set and this
        // step is skipped.
        if (cachedShouldUpdate == null)
        {
            String lastForcedVersion = Common.getPrefLastForcedVersion(HTApplication.getAppContext());
            cachedShouldUpdate = shouldForceUpdate(lastForcedVersion);
        }
    }

    public static void showDialogIfNeedToUpdate(final Activity activity)
    {
        if (cachedShouldUpdate == null)
        {
            String lastForcedVersion = Common.getPrefLastForcedVersion(activity);
            cachedShouldUpdate = shouldForceUpdate(lastForcedVersion);
        }

        // The block above assigns a value whenever the cache was null, so unboxing here never
        // meets null.
        if (cachedShouldUpdate)
        {
            (new Dialog()).show(activity.getFragmentManager(), "forceUpdate");
        }
    }

    public static boolean shouldForceUpdate(String lastForcedVersion)
    {
        boolean ret = false;
        
        // The installed version is read from the package info. The literal is only used if that fails.
        String installedVersion = "3.1.0.1.902";
        try
        {
            String versionName = HTApplication.getAppContext().getPackageManager()
                    .getPackageInfo(HTApplication.getAppContext().getPackageName(), 0).versionName;
            // A null versionName also keeps the literal.
            if (versionName != null)
            {
                installedVersion = versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Keep the literal.
        }
        // A null argument falls back to the version saved in preferences.
        String forcedVersion = lastForcedVersion == null ? Common.getPrefLastForcedVersion(HTApplication.getAppContext()) : lastForcedVersion;

        try
        {
            int compareRet = Util.compareVersionStrings(installedVersion, forcedVersion);
            // Only a negative result from Util.compareVersionStrings(installed, forced) forces the
            // update; zero or positive leaves it false.
            if (compareRet < 0)
            {
                ret = true;
            }
        }
        catch (IllegalArgumentException e)
        {
            // A version string that Util.compareVersionStrings rejects never forces an update.
            ret = false;
        }

        return ret;
    }

    public static class Dialog extends HTDialogFragment
    {
        @Override
        public void onSetupDialog(android.app.Dialog dialog, Bundle savedInstanceState)
        {
            // Not cancelable, so the back key or a tap outside cannot dismiss it; the user must
            // pick one of the two buttons, and both finish the activity.
            setCancelable(false);
            setTitle(R.string.force_update_dialog_title);
            
            TextView textContent = (TextView) dialog.getLayoutInflater().inflate(R.layout.dialog_generic_message, null);
            textContent.setText(R.string.force_update_dialog_message);
            setView(textContent);

            setButton(DialogInterface.BUTTON_POSITIVE, R.string.force_update_dialog_button_upgrade, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int i)
                {
                    Activity activity = Dialog.this.getActivity();
                    launchUpgradeIntent(Dialog.this.getActivity());
                    // The activity is read before the store is launched and is finished
                    // afterwards, so the app screen closes once the store opens.
                    activity.finish();
                }
            });

            setButton(DialogInterface.BUTTON_NEGATIVE, R.string.force_update_dialog_button_exit, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int i)
                {
                    Dialog.this.getActivity().finish();
                }
            });
        }

        public static void launchUpgradeIntent(final Activity activity)
        {
            String appPackageName = activity.getPackageName();
            try
            {
                // Tries the store app's market scheme first; the catch opens the same package page
                // on the web when no app handles that scheme.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            }
            catch (ActivityNotFoundException anfe)
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * Adapts MobCom's single completion callback into the success and failure pair of InfoCB.
     */
    public static class FetchSystemUpdateInfoOperation implements MobCom.MCSystemUpdateInfoCB
    {
        private InfoCB cb;

        public FetchSystemUpdateInfoOperation(InfoCB callback)
        {
            cb = callback;
        }

        public void start()
        {
            MobComHolder.getMobComInst().getSystemUpdateInfo(this);
        }

        @Override
        public void onMCSystemUpdateInfoComplete(MobCom.SystemUpdateInfo systemUpdateInfo, int errorCode, String errorMessage, String errorTitle)
        {
            // A non-zero error code is a failure even when info was returned; zero with null info
            // is a failure too, and a null cb makes every branch do nothing.
            if (errorCode != 0)
            {
                if (cb != null)
                {
                    cb.onFailure(new HTServerException(errorCode, errorMessage, errorTitle));
                }
            }
            else if(systemUpdateInfo == null)
            {
                if (cb != null)
                {
                    // The error code here is zero, so HTServerException keeps the given message
                    // instead of looking one up.
                    cb.onFailure(new HTServerException(errorCode, "no system info parsed"));
                }
            }
            else
            {
                if (cb != null)
                {
                    cb.onSuccess(systemUpdateInfo);
                }
            }
        }

        public static interface InfoCB
        {
            public void onSuccess(MobCom.SystemUpdateInfo systemUpdateInfo);
            public void onFailure(HTServerException ex);
        }
    }
}

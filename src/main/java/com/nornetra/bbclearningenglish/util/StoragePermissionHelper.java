/*
 * Finds the Activity behind a context and either explains or requests the external-storage write
 * permission through it. requestStoragePermission relies on getActivity to unwrap the context, so
 * the context must be an Activity or wrap one.
 */
package com.nornetra.bbclearningenglish.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.List;

public class StoragePermissionHelper
{
    private static final List<String> storagePermissions = Arrays.asList
            (
		Manifest.permission.WRITE_EXTERNAL_STORAGE
            );

    /**
     * Follows the chain of base contexts until an Activity appears. Returns null for a null
     * context, or when the chain ends in a context that is neither an Activity nor a wrapper.
     */
    private static Activity getActivity(Context context)
	{
        if (context == null)
		{
            return null;
        }
        else if (context instanceof Activity)
		{
            return (Activity) context;
        }
        else if (context instanceof ContextWrapper)
		{
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    public static void requestStoragePermission(Context context, String message)
	{
        // When the system says a rationale should be shown, only a toast appears and no request is
        // made. Otherwise the request is sent with code 1, and the answer arrives in that
        // activity's onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(context),
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
            Toast.makeText(getActivity(context), "Write External Storage permission allows us to do store audio. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        }
        else
		{
            ActivityCompat.requestPermissions(getActivity(context),
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }
}

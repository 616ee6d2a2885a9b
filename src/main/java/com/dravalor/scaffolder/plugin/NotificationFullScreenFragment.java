/*
 * Shows a full-screen dialog with a caller's name, number and avatar initial, taken from the
 * fragment arguments, and wakes the device so the dialog appears over the lock screen. onCreate
 * applies the style, onCreateDialog drops the title and stretches the window, and onCreateView
 * fills the layout, hides the system bars and calls turnScreenOn. onDestroy undoes both steps,
 * restoring the saved system UI flags and clearing the wake flags.
 */
package com.dravalor.scaffolder.plugin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixroto.omni.mobile.R;
import com.github.abdularis.civ.AvatarImageView;

public final class NotificationFullScreenFragment extends DialogFragment implements PluginConstants
{
    private static final String TAG           = "FullScreenFragment";
    /**
     * Holds the flags read from the inflated view before the bars are hidden; it stays 0 if no
     * view was inflated.
     */
    private int                 systemUiVisibility = 0;
    /**
     * One combined mask, so turnScreenOn adds and onDestroy clears exactly the same set.
     */
    private static final int    WAKE_FLAGS    = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.e(TAG, String.format("onCreate :: Hello I am %s", this.toString()));
        super.onCreate(savedInstanceState);
        // The style has to be set here, before onCreateDialog builds the dialog, or the dialog
        // would not use it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NotificationFragmentStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Log.e(TAG, String.format("onCreateDialog :: Hello I am %s", this.toString()));
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.requestWindowFeature(Window.FEATURE_PROGRESS);
        // Ensures the Fragment is displayed full screen
        Window window = dialog.getWindow();
        if (window != null)
        {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.e(TAG, String.format("onCreateView :: Hello I am %s", this.toString()));
        // getArguments() must not be null, so the fragment has to be created with a Bundle; a
        // missing key yields null and an empty TextView.
        String callerName = getArguments().getString("fcm.notification.callerName");
        String callerNumber = getArguments().getString("fcm.notification.callerNumber");
        View view = inflater.inflate(R.layout.notification_full_screen, container, false);
        if (view != null)
        {
            // Hide Android Topbar
            systemUiVisibility = view.getSystemUiVisibility();
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            TextView toSetCallerName = view.findViewById(R.id.textViewCallerName);
            toSetCallerName.setText(callerName);
            toSetCallerName.setSelected(true);

            TextView toSetCallerNumber = view.findViewById(R.id.textViewCallerNumber);
            toSetCallerNumber.setText(callerNumber);
            toSetCallerNumber.setSelected(true);

            // The avatar shows the first character of the name, e.g. "Bo" gives "B"; a null or
            // empty name leaves the avatar unset.
            if(callerName != null && callerName.length() > 0){
                ((AvatarImageView)view.findViewById(R.id.circleTextImageView)).setText(callerName.substring(0,1));

            }
        }
        // Runs even when inflation returned null; it calls getActivity(), so the fragment must be
        // attached at this point.
        turnScreenOn();
        return view;
    }

    @Override
    public void onDestroy()
    {
        Log.e(TAG, "Kansas is going bye-bye ! " + this.toString());
        super.onDestroy();
        // Restores the flags saved in onCreateView, applying them to the activity's decor view, and
        // clears the wake-up flags that turnScreenOn set.
        Window window = getActivity().getWindow();
        if (window != null)
        {
            // getActivity() must still be non-null here, after super.onDestroy(), or this throws
            // before the flags are restored.
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
            window.clearFlags(WAKE_FLAGS);
        }

    }

    /**
     * Set the window flags that wake the screen and show the window over the
     * lock screen.
     */
    public void turnScreenOn()
    {
        Log.e(TAG, String.format("turnScreenOn :: Hello I am %s", this.toString()));
        Window window = getActivity().getWindow();
        if (window != null)
        {
            // These flags stay on the activity window until onDestroy clears them.
            window.addFlags(WAKE_FLAGS);
        }
    }
}

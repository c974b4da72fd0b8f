/*
 * Wraps a window's existing Window.Callback and forwards every callback to it with the same
 * arguments, returning the delegate's result. The only added behavior is in dispatchTouchEvent,
 * which first hands each touch to SdkInfo's activity tracker, when one exists, and then passes it
 * on. The touch is recorded before the window processes it, so a touch is recorded whether or not
 * a view later consumes it.
 */
package com.uxcam.activity;

import android.annotation.SuppressLint;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.uxcam.SdkInfo;

public final class WindowCallbackWrapper implements Window.Callback
{
    /**
     * The wrapped callback. It is package-visible and not final, so code in the same package can
     * replace it. No method checks it for null, so a null delegate makes every callback throw
     * NullPointerException.
     */
    android.view.Window.Callback delegate;

    /**
     * Stores the given callback as is, without checking or copying it.
     */
    public WindowCallbackWrapper( Window.Callback delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public final boolean dispatchKeyEvent( KeyEvent event)
    {
        return this.delegate.dispatchKeyEvent( event);
    }

    /**
     * The NewApi suppression only silences lint's API-level check; it adds no runtime guard around
     * the call.
     */
    @SuppressLint({"NewApi"})
    @Override
    public final boolean dispatchKeyShortcutEvent( KeyEvent event)
    {
        return this.delegate.dispatchKeyShortcutEvent( event);
    }

    @Override
    public final boolean dispatchTouchEvent( MotionEvent event)
    {
        // The tracker is fetched twice, once to test and once to record. Recording is skipped
        // while no tracker exists, and the touch is passed on whether or not it was recorded.
        if( SdkInfo.getActivityTracker() != null ){
            SdkInfo.getActivityTracker().recordTouch( event);
        }

        // The result comes only from the delegate, so recording never changes whether the touch
        // counts as consumed.
        return this.delegate.dispatchTouchEvent(event);
    }

    @Override
    public final boolean dispatchTrackballEvent( MotionEvent event)
    {
        return this.delegate.dispatchTrackballEvent( event);
    }

    @SuppressLint({"NewApi"})
    @Override
    public final boolean dispatchGenericMotionEvent( MotionEvent event)
    {
        return this.delegate.dispatchGenericMotionEvent( event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent( AccessibilityEvent event)
    {
        return this.delegate.dispatchPopulateAccessibilityEvent( event);
    }

    @Override
    public final View onCreatePanelView( int featureId)
    {
        return this.delegate.onCreatePanelView( featureId);
    }

    @Override
    public final boolean onCreatePanelMenu( int featureId, Menu menu)
    {
        return this.delegate.onCreatePanelMenu( featureId, menu);
    }

    @Override
    public final boolean onPreparePanel( int featureId, View v, Menu menu)
    {
        return this.delegate.onPreparePanel( featureId, v, menu);
    }

    @Override
    public final boolean onMenuOpened( int featureId, Menu menu)
    {
        return this.delegate.onMenuOpened( featureId, menu);
    }

    @Override
    public final boolean onMenuItemSelected( int featureId, MenuItem item)
    {
        return this.delegate.onMenuItemSelected( featureId, item);
    }

    @Override
    public final void onWindowAttributesChanged( WindowManager.LayoutParams attrs)
    {
        this.delegate.onWindowAttributesChanged( attrs);
    }

    @Override
    public final void onContentChanged()
    {
        this.delegate.onContentChanged();
    }

    @Override
    public final void onWindowFocusChanged( boolean hasFocus)
    {
        this.delegate.onWindowFocusChanged( hasFocus);
    }

    @Override
    public final void onAttachedToWindow()
    {
        this.delegate.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow()
    {
        this.delegate.onDetachedFromWindow();
    }

    @Override
    public final void onPanelClosed( int featureId, Menu menu)
    {
        this.delegate.onPanelClosed( featureId, menu);
    }

    @Override
    public final boolean onSearchRequested()
    {
        return this.delegate.onSearchRequested();
    }

    @SuppressLint({"NewApi"})
    @Override
    public final ActionMode onWindowStartingActionMode( ActionMode.Callback actionMode)
    {
        return this.delegate.onWindowStartingActionMode( actionMode);
    }

    @SuppressLint({"NewApi"})
    @Override
    public final void onActionModeStarted( ActionMode mode)
    {
        this.delegate.onActionModeStarted( mode);
    }

    @SuppressLint({"NewApi"})
    @Override
    public final void onActionModeFinished( ActionMode mode)
    {
        this.delegate.onActionModeFinished( mode);
    }

    /**
     * These overloads take an extra SearchEvent or an action-mode type, and both forward those
     * extra arguments unchanged.
     */
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }
}

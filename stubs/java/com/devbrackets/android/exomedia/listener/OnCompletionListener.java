// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia) OnCompletionListener.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}

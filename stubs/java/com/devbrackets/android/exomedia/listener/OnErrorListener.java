// Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia) OnErrorListener.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}

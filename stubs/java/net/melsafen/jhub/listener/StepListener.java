// Stand-in for the billing SDK's StepListener: only the type CharkhoneSdkApp keeps.
package net.melsafen.jhub.listener;

public interface StepListener {
}

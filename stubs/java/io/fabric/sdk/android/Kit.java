// Stand-in for Fabric's Kit (io.fabric.sdk.android): the type of the kits given to Fabric.Builder.
package io.fabric.sdk.android;

public abstract class Kit {
}

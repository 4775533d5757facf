// Stand-in for the unserved Fabric SDK: a kit that Fabric.with starts; here it does nothing.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}

// Stand-in for the RxPermissions library's Permission (com.tbruyelle.rxpermissions2), which is not
// served here: a small working replacement with the fields this app reads.
package com.tbruyelle.rxpermissions2;

/** Android's answer for one permission. */
public class Permission {
    public final String name;
    public final boolean granted;
    /** True when it was refused and Android would still ask again (no "never ask again"). */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}

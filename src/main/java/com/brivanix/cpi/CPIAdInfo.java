package com.brivanix.cpi;

/**
 * The ad that a download came from.
 */
public class CPIAdInfo {

    public String mAdId;
    public String mPkgName;
}

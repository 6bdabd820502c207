/*
 * One cpi_ad row as CPIDatabase reads it: an ad id and its package.
 */
package com.brivanix.cpi;

public class CPIAdInfo {

    public String mAdId;
    public String mPkgName;
}

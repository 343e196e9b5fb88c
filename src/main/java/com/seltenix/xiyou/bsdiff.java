/*
 * Declares a native method taking old-APK, new-APK and patch paths and returning an int.
 */
package com.seltenix.xiyou;

public class bsdiff {

	public native   int   applyPatchToOldApk(String  oldApkPath  ,String  newApkPath,String  patchPath);//我们定义的native方法  
}

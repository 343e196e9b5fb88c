/*
 * Native entry points through which Java code signals copy, login and payment events to native
 * code.
 */
package com.seltenix.xiyou;

//copy后回调结果给游戏
public class CopyResCall        
{		
	public CopyResCall(){
	}
	public native void copyCompleteCall(int type);
	public native void copySingleFileCall(); 
	public native void loginSuccCall(); 
	public native void payFinishSuccCall();
	public native void getPayInfos();
}

/*
 * Forwards each payFinish call to native payFinishSuccCall, ignoring the string argument.
 */
package com.seltenix.xiyou;

import wxd.util.OperateGame;

public class MyPay  implements OperateGame {
	public void payFinish(String s){
		CopyResCall crc = new CopyResCall();
		crc.payFinishSuccCall();
	}

}

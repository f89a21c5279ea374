/*
 * No-argument tag angle change callback; implementers must fetch the new angle themselves.
 */
package com.ixsavik.toolbox.utils;

/**
 * TagAngle变化的回调方法
 */
public interface OnTagAngleChangedLitener {

	void onTagAngleChanged();

}
